/*
 * Holds one video's fields as bound from a Vimeo JSON reply; JSON properties not declared here are
 * skipped instead of failing the parse.
 */
package net.brinovan.stacks.core.io.vimeo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VimeoEntry {

	public String title;
	public String description;
	public String thumbnail_small;
	public String thumbnail_medium;
	public String thumbnail_large;	
	public String id;
	
}
