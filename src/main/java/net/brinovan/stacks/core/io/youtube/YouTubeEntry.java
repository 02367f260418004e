/*
 * Binds the "entry" object of a YouTube JSON feed reply, keeping only its title and media group.
 */
package net.brinovan.stacks.core.io.youtube;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class YouTubeEntry {

	// {"entry":{"title":{"$t":"..."}, "media$group":{...}}}
	
	YouTubeMediaGroup media$group;
	YouTubeTitle title;
	
}
