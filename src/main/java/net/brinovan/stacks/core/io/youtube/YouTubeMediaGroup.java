/*
 * Binds the "media$group" object, keeping its description and its list of thumbnails while
 * ignoring any other keys.
 */
package net.brinovan.stacks.core.io.youtube;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class YouTubeMediaGroup {

	// "media$group":{
	// "media$description":{"$t":"...","type":"plain"},
	// "media$thumbnail":[{"yt$name":"default","url":"...","height":90,"width":120}, ...]
	
	YouTubeMediaDescription media$description;
	/**
	 * Every listed thumbnail size is kept; the metadata reader picks both the thumbnail and the
	 * image from this list.
	 */
	List<YouTubeMediaThumbnail> media$thumbnail;
	
}
