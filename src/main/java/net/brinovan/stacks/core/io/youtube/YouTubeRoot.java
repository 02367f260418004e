/*
 * Top-level binding of a YouTube JSON reply, keeping only its "entry" object.
 */
package net.brinovan.stacks.core.io.youtube;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class YouTubeRoot {

	public YouTubeEntry entry;
	
}
