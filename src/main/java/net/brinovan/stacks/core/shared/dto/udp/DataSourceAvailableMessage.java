package net.brinovan.stacks.core.shared.dto.udp;

import net.brinovan.stacks.core.shared.dto.DataSource;

/**
 * Posted when some other site/peer/stack adds a new data source
 * 
 */
public class DataSourceAvailableMessage extends UdpMessage {
   /** Serial version unique id */
   private static final long serialVersionUID = 1L;

   /** The active data source */
   public DataSource ds;
}
