/*
 * Binds a Vimeo JSON reply, which is a top-level array, as a linked list of entries.
 */
package net.brinovan.stacks.core.io.vimeo;

import java.util.LinkedList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VimeoRoot extends LinkedList<VimeoEntry> {

	private static final long serialVersionUID = 1L;

}
