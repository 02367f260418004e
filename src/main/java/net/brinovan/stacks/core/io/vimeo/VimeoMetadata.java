/*
 * Plain holder for a Vimeo video's id, title, description and two image links.
 */
package net.brinovan.stacks.core.io.vimeo;

public class VimeoMetadata {

	public String vimeoId;
	public String title;
	public String description;
	public String thumbnail;
	public String image;

}
