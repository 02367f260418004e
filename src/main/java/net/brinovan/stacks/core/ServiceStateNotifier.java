package net.brinovan.stacks.core;

import net.brinovan.stacks.core.shared.dto.Peer;

/**
 * Shows a running-service notification for a peer, or removes all.
 */
public interface ServiceStateNotifier {
	void showServiceRunningNotification(Peer peer);
	void removeAll();
}
