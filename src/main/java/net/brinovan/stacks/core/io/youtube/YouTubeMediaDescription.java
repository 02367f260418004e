/*
 * Binds a description object, keeping only its "$t" text and ignoring other keys such as "type".
 */
package net.brinovan.stacks.core.io.youtube;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class YouTubeMediaDescription {

	// "media$description":{"$t":"...","type":"plain"}
	
	String $t;
	
}
