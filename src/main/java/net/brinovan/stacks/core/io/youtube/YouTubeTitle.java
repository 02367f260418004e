/*
 * Binds a title object, keeping only its "$t" text value.
 */
package net.brinovan.stacks.core.io.youtube;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class YouTubeTitle {

	// "title":{"$t":"..."}
	
	String $t;
	
}
