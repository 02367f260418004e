package net.brinovan.stacks.core.shared.dto.udp;

/**
 * Posted when some other site/peer/stack is seeking data from a particular data source.
 * 
 */
public class DataSourceRequestMessage extends UdpMessage {
   /** Serial version unique id */
   private static final long serialVersionUID = 1L;

   /** The uri of the data source being requested */
   public String uri;
}
