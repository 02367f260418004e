package net.brinovan.stacks.core.net.udp;

import net.brinovan.stacks.core.shared.dto.udp.UdpMessage;

/**
 * Handles high level processing of UDP messages.
 */
public interface UdpHandler {

    /**
     * Handle the message if appropriate.
     * 
     * @param msg The UDP message.
     * @param isMe true if coming from this peer.
     */
    public void handle(UdpMessage msg, boolean isMe);

}
