package net.brinovan.stacks.core.shared.dto.udp;

/**
 * Posted by a new node when it wants to find the other members
 * 
 */
public class QueryGroupRequestMessage extends UdpMessage {

   /** Serial version unique id */
   private static final long serialVersionUID = 1L;

}
