/*
 * Serializable record of one transfer; size and code are boxed, so they can be left null.
 */
package net.brinovan.stacks.core.shared.dto;

import java.io.Serializable;

public class TransferLogEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	public long time;
	public String mac;
	public String uri;
	public String url;
	public String type;
	public Long size;
	public Integer code;
}
