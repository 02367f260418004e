package net.brinovan.stacks.core.shared.dto.udp;

import java.io.Serializable;

import net.brinovan.stacks.core.shared.dto.RemovedStorable;
import net.brinovan.stacks.core.shared.dto.Storable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * A message sent to a peer with new Storable or Deletion information.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateMessage extends UdpMessage implements Serializable {
   /** Serial version unique id */
   private static final long serialVersionUID = 1L;

   /** Data to be removed from the database */
   public RemovedStorable remove;

   /** Data to be added or updated in the database */
   @JsonTypeInfo(
            include = JsonTypeInfo.As.PROPERTY,
            property = "@class",
            use = JsonTypeInfo.Id.MINIMAL_CLASS)
   public Storable update;
}
