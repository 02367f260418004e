/*
 * A Storable describing a screen: display id, licence key, last activity time, a pending command,
 * an ordered settings map and the owning Peer. The map and the Peer are both created on first
 * access. copyTo gives the clone its own Peer copy and its own map with the same entries.
 * fingerPrint covers only displayId and settings after the superclass part.
 */
package net.brinovan.stacks.core.shared.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The comprehensive representation of the current {@code Screen}.
 */

public class Screen extends Storable {

	private static final long serialVersionUID = 1L;

	/**
	 * Settings stored as a key, value pair structure.
	 */
	private Map<String, String> settings;

	public String displayId;
	public String licenceKey;
	public Long lastActive;
	public String command;

	/**
	 * Owning Peer details.
	 */
	private Peer me;

	public Screen() {
	}

	/**
	 * A LinkedHashMap is created on first use, so settings keep their insertion order, and copyTo
	 * preserves that order.
	 */
	public Map<String, String> getSettings() {
		if (settings == null) {
			settings = new LinkedHashMap<String, String>();
		}
		return settings;
	}

	/**
	 * Never returns null; a blank Peer is created and kept on the first call.
	 */
	public Peer getMe() {
		if (me == null) {
			me = new Peer();
		}
		return me;
	}

	@Override
	public Screen copy() {
		return copyTo(new Screen());
	}

	protected Screen copyTo(Screen clone) {
		super.copyTo(clone);
		clone.displayId = displayId;
		clone.licenceKey = licenceKey;
		clone.lastActive = lastActive;
		clone.command = command;
		if (me != null) {
			clone.me = me.copy();
		}
		if (settings != null) {
			for (Map.Entry<String, String> e : settings.entrySet()) {
				clone.getSettings().put(e.getKey(), e.getValue());
			}
		}
		return clone;
	}

	@Override
	public void fingerPrint(StringBuilder sb) {
		super.fingerPrint(sb);
		simpleFingerPrint(sb, displayId, settings);
	}

}
