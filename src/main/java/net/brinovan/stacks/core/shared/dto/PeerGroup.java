/*
 * Settings shared by a group of peers: port, multicast group and TTL, inception time, label, a
 * pending passphrase and the expression evaluator to use. Fields start at the defaults below.
 * copyTo carries every field except newPassphrase, which stays null on a clone from copy(), while
 * fingerPrint does include newPassphrase.
 */
package net.brinovan.stacks.core.shared.dto;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class PeerGroup implements Serializable, HasFingerPrint {

	private static final long serialVersionUID = 1L;
	private static final int DEFAULT_PORT = 9089;
	private static final int DEFAULT_MULTICAST_TTL = 1;
	private static final int DEFAULT_EVALUATOR = 0;

	/**
	 * Allowed values for evaluator; the default is EVALUATOR_JEXL.
	 */
	public static final int EVALUATOR_JEXL = 0;
	public static final int EVALUATOR_CUSTOM = 1;

	public int port = DEFAULT_PORT;

	public String multicastGroup;
	/**
	 * A multicast TTL of 1 keeps packets from being forwarded past the local network segment.
	 */
	public int multicastTtl = DEFAULT_MULTICAST_TTL;
	public long inception;
	public String label;

	public String newPassphrase;

	public int evaluator = DEFAULT_EVALUATOR;

	public PeerGroup() {
	}

	public PeerGroup copy() {
		return copyTo(new PeerGroup());
	}

	public PeerGroup copyTo(PeerGroup clone) {
		clone.multicastGroup = multicastGroup;
		clone.port = port;
		clone.multicastTtl = multicastTtl;
		clone.inception = inception;
		clone.evaluator = evaluator;
		clone.label = label;
		return clone;
	}

	@Override
	public void fingerPrint(StringBuilder sb) {
		Storable.simpleFingerPrint(sb, label, port, multicastGroup, multicastTtl, inception, newPassphrase, evaluator);
	}

}
