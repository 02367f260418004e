/*
 * Plain holder for descriptive fields of a remote video; it is not Serializable.
 */
package net.brinovan.stacks.core.shared.dto;

public class RemoteVideoMetadata {

	public String type;
	public String id;
	public String title;
	public String description;
	public String thumbnail;
	public String image;

	public RemoteVideoMetadata() {
	}

}
