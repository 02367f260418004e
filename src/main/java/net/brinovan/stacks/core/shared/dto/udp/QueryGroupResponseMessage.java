package net.brinovan.stacks.core.shared.dto.udp;

/**
 * Posted in response to a query for the group members.
 * 
 */
public class QueryGroupResponseMessage extends UdpMessage {

   /** Serial version unique id */
   private static final long serialVersionUID = 1L;

}
