package net.brinovan.stacks.core.shared.gwt;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;
import java.util.Map;

import net.brinovan.stacks.core.shared.dto.Composite;
import net.brinovan.stacks.core.shared.dto.DataSource;
import net.brinovan.stacks.core.shared.dto.InterfaceConfig;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.PeerGroup;
import net.brinovan.stacks.core.shared.dto.Screen;
import net.brinovan.stacks.core.shared.dto.Sequence;
import net.brinovan.stacks.core.shared.dto.SequenceMetadata;
import net.brinovan.stacks.core.shared.dto.engine.DisplayableSequence;
import net.brinovan.stacks.core.shared.dto.engine.EvaluatedSequence;

/**
 * Asynchronous counterpart of {@link GwtStacks}.
 */
public interface GwtStacksAsync {

   /**
    * Build an evaluated sequence given a sequence id and parameters
    * 
    * @param sequenceId
    *           the id of the sequence to build
    * @param parameters
    *           the parameters to apply to the sequence
    * @param callback
    *           the callback to handle the response
    */
   void evaluate(String sequenceId, Map<String, String> parameters, AsyncCallback<EvaluatedSequence> callback);


   /**
    * @param callback
    *           the callback handler
    */
   void getActiveAndErrored(AsyncCallback<List<DataSource>> callback);


   /**
    * A basic service for retrieving RSS composites
    * 
    * @param id
    *           the id of the composite
    * @param callback
    *           the callback to handle the response
    */
   void getComposite(String id, AsyncCallback<Composite> callback);


   /**
    * A basic service for retrieving RSS composites
    * 
    * @param callback
    *           the callback to handle the response
    */
   void getComposites(AsyncCallback<List<Composite>> callback);


   /**
    * Return the InterfaceConfig that specifies how input should be interpreted
    * 
    * @param callback
    *           the callback to handle the response
    */
   void getInterfaceConfig(AsyncCallback<InterfaceConfig> callback);


   /**
    * A basic service for retrieving media
    * 
    * @param callback
    *           the callback to handle the response
    */
   void getMedia(AsyncCallback<List<Media>> callback);


   /**
    * A basic service for retrieving media
    * 
    * @param id
    *           the id of the media
    * @param callback
    *           the callback to handle the response
    */
   void getMedia(String id, AsyncCallback<Media> callback);


   /**
    * Return the peer group that specifies how nodes communicate
    * 
    * @param callback
    *           the callback to handle the response
    */
   void getPeerGroup(AsyncCallback<PeerGroup> callback);


   /**
    * A basic service for retrieving screens
    * 
    * @param id
    *           the id of the screen to retrieve
    * @param callback
    *           the callback to handle the response
    */
   void getScreen(String id, AsyncCallback<Screen> callback);


   /**
    * A basic service for retrieving screens
    * 
    * @param callback
    *           the callback to handle the response
    */
   void getScreens(AsyncCallback<List<Screen>> callback);


   /**
    * A basic service for retrieving sequences
    * 
    * @param id
    *           the id of the sequence
    * @param callback
    *           the callback to handle the response
    */
   void getSequence(String id, AsyncCallback<Sequence> callback);


   /**
    * A basic service for retrieving sequence metadata
    * 
    * @param callback
    *           the callback to handle the response
    */
   void getSequences(AsyncCallback<List<SequenceMetadata>> callback);


   /**
    * Build an evaluated displayable sequence
    * 
    * @param id
    *           the id of the sequence to build
    * @param parameters
    *           the parameters to apply to the sequence
    * @param callback
    *           the callback to handle the response
    */
   void play(String id, Map<String, String> parameters, AsyncCallback<DisplayableSequence> callback);


   /**
    * Delete a composite
    * 
    * @param id
    *           the id of the composite to remove
    * @param signatureHash
    *           the signature to sign the object
    * @param callback
    *           the callback to handle the response
    */
   void removeComposite(String id, String signatureHash, AsyncCallback<Composite> callback);


   /**
    * Delete media
    * 
    * @param id
    *           the id of the media to remove
    * @param signatureHash
    *           the signature to sign the object
    * @param callback
    *           the callback to handle the response
    */
   void removeMedia(String id, String signatureHash, AsyncCallback<Media> callback);


   /**
    * Delete a screen
    * 
    * @param id
    *           the id of the screen to remove
    * @param signatureHash
    *           the signature to sign the object
    * @param callback
    *           the callback to handle the response
    */
   void removeScreen(String id, String signatureHash, AsyncCallback<Screen> callback);


   /**
    * Delete a sequence
    * 
    * @param id
    *           the id of the sequence to remove
    * @param signatureHash
    *           the signature to sign the object
    * @param callback
    *           the callback to handle the response
    */
   void removeSequence(String id, String signatureHash, AsyncCallback<Sequence> callback);


   /**
    * Create or Update an RSS feed composite
    * 
    * @param composite
    *           the composite to set/update
    * @param signatureHash
    *           the signature to sign the object
    * @param callback
    *           the callback to handle the response
    */
   void setComposite(Composite composite, String signatureHash, AsyncCallback<Composite> callback);


   /**
    * Create or Update media
    * 
    * @param media
    *           the media to set/update
    * @param signatureHash
    *           the signature to sign the object
    * @param callback
    *           the callback to handle the response
    */
   void setMedia(Media media, String signatureHash, AsyncCallback<Media> callback);


   /**
    * Create or Update a screen
    * 
    * @param screen
    *           the screen to set/update
    * @param signatureHash
    *           the signature to sign the object
    * @param callback
    *           the callback to handle the response
    */
   void setScreen(Screen screen, String signatureHash, AsyncCallback<Screen> callback);


   /**
    * Create or Update a sequence
    * 
    * @param sequence
    *           the sequence to set/update
    * @param signatureHash
    *           the signature to sign the object
    * @param callback
    *           the callback to handle the response
    */
   void setSequence(Sequence sequence, String signatureHash, AsyncCallback<Sequence> callback);


   /**
    * Create or Update the peer group
    * 
    * @param peerGroup
    *           the peerGroup to set/update
    * @param signatureHash
    *           the signature to sign the secret access key
    * @param callback
    *           the callback to handle the response
    */
   void updatePeerGroup(PeerGroup peerGroup, String signatureHash, AsyncCallback<PeerGroup> callback);

}
