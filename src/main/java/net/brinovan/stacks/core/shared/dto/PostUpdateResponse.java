/*
 * Reply to an update post, carrying the server time and the last update time.
 */
package net.brinovan.stacks.core.shared.dto;

import java.io.Serializable;

public class PostUpdateResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	public long serverTime;
	public long lastUpdateTime;

	public PostUpdateResponse() {
	}

}
