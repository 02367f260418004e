package net.brinovan.stacks.core.shared.dto.udp;

import java.io.Serializable;

import net.brinovan.stacks.core.shared.dto.Peer;
import net.brinovan.stacks.core.shared.dto.PeerGroup;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * The basis UDP message that can be passed between stacks.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(
         include = JsonTypeInfo.As.PROPERTY,
         property = "@class",
         use = JsonTypeInfo.Id.MINIMAL_CLASS)
public class UdpMessage implements Serializable {

   /** Serial version unique id */
   private static final long serialVersionUID = 1L;

   /** The peer that broadcast the message */
   public Peer sender;

   /** The peer group */
   public PeerGroup peerGroup;

   /** The server time when the message was published */
   public long serverTime;

   /** The local server time when the message was received */
   public long recieveTime;
}
