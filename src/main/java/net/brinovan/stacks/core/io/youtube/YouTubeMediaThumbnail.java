/*
 * Binds one thumbnail from the media group: its name, URL and pixel size.
 */
package net.brinovan.stacks.core.io.youtube;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class YouTubeMediaThumbnail {

	String yt$name;
	String url;
	int height;
	int width;
	
}
