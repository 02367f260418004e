/*
 * Identifies a node by mac, host and port, with an optional label and a last sync time. The URL
 * and name getters fall back to defaults when fields are unset, and copy duplicates every field.
 */
package net.brinovan.stacks.core.shared.dto;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Peer implements Serializable {

	private static final long serialVersionUID = 1L;

	public String mac;
	public String host;
	public int port;
	public String label;

	public long lastSyncTime;

	public Peer() {
	}

	/**
	 * Needs both a host and a non-zero port; otherwise the fixed loopback address on port 9080 is
	 * returned.
	 */
	public String getAdminUrl() {
		return host != null && port != 0 ? "http://" + host + ":" + port + "/" : "http://127.0.0.1:9080/";
	}

	public String getDisplayName() {
		return label != null ? label : mac;
	}

	public Peer copy() {
		return copyTo(new Peer());
	}

	public Peer copyTo(Peer clone) {
		clone.mac = mac;
		clone.host = host;
		clone.port = port;
		clone.label = label;
		clone.lastSyncTime = lastSyncTime;
		return clone;
	}

	@Override
	public String toString() {
		// Example: mac "m1", host "h", port 80 and label "L" give "m1-h:80 (L)"; without a label
		// the bracketed part is dropped.
		return mac + "-" + host + ":" + port + (label != null ? " (" + label + ")" : "");
	}

}
