package net.brinovan.stacks.core.shared.gwt;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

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
import net.brinovan.stacks.core.shared.dto.ex.EvaluationException;
import net.brinovan.stacks.core.shared.dto.ex.ObjectNotFoundException;
import net.brinovan.stacks.core.shared.dto.ex.SignatureException;

/**
 * GWT RPC services for retrieving and manipulating the stored objects.
 */
@RemoteServiceRelativePath("rpc")
public interface GwtStacks extends RemoteService {
   /**
    * Build an evaluated sequence given a sequence id and parameters
    * 
    * @param sequenceId
    *           the id of the sequence to build
    * @param parameters
    *           the parameters to apply to the sequence
    * @return the evaluation
    * @throws ObjectNotFoundException
    *            if the sequence could not be found
    * @throws EvaluationException
    *            if one of the items in the sequence could not be evaluated
    */
   EvaluatedSequence evaluate(String sequenceId, Map<String, String> parameters) throws ObjectNotFoundException, EvaluationException;


   /**
    * @return List of active and errored data sources
    */
   List<DataSource> getActiveAndErrored();


   /**
    * A basic service for retrieving RSS composites
    * 
    * @param id
    *           the id of the composite
    * @return the Composite
    * @throws ObjectNotFoundException
    *            if the requested composite was not found
    */
   Composite getComposite(String id) throws ObjectNotFoundException;


   /**
    * A basic service for retrieving RSS composites
    * 
    * @return the list of RSS composites
    */
   List<Composite> getComposites();


   /**
    * Return the InterfaceConfig that specifies how input should be interpreted
    * 
    * @return the interface configuration
    * @throws ObjectNotFoundException
    *            if the interface configuration is not defined
    */
   InterfaceConfig getInterfaceConfig() throws ObjectNotFoundException;


   /**
    * A basic service for retrieving media
    * 
    * @return the list of media objects
    */
   List<Media> getMedia();


   /**
    * A basic service for retrieving media
    * 
    * @param id
    *           the id of the media
    * @return the Media
    * @throws ObjectNotFoundException
    *            if the requested media was not found
    */
   Media getMedia(String id) throws ObjectNotFoundException;


   /**
    * Return the peer group that specifies how nodes communicate
    * 
    * @return the peer group
    */
   PeerGroup getPeerGroup();


   /**
    * A basic service for retrieving screens
    * 
    * @param id
    *           the id of the screen to retrieve
    * @return the Screen
    * @throws ObjectNotFoundException
    *            if the requested screen was not found
    */
   Screen getScreen(String id) throws ObjectNotFoundException;


   /**
    * A basic service for retrieving screens
    * 
    * @return the list of screens
    */
   List<Screen> getScreens();


   /**
    * A basic service for retrieving sequences
    * 
    * @param id
    *           the id of the sequence
    * @return the Sequence
    * @throws ObjectNotFoundException
    *            if the requested sequence was not found
    */
   Sequence getSequence(String id) throws ObjectNotFoundException;


   /**
    * A basic service for retrieving sequence metadata
    * 
    * @return the list of sequences
    */
   List<SequenceMetadata> getSequences();


   /**
    * Build an evaluated displayable sequence
    * 
    * @param id
    *           the id of the sequence to build
    * @param parameters
    *           the parameters to apply to the sequence
    * @return the evaluated displayable sequence
    * @throws ObjectNotFoundException
    *            if the sequence could not be found
    * @throws EvaluationException
    *            if one of the items in the sequence could not be evaluated
    */
   DisplayableSequence play(String id, Map<String, String> parameters) throws ObjectNotFoundException, EvaluationException;


   /**
    * Delete a composite
    * 
    * @param id
    *           the id of the composite to remove
    * @param signatureHash
    *           the signature to sign the object
    * @return the removed Composite
    * @throws SignatureException
    *            if the signature hash could not unlock the storable
    * @throws ObjectNotFoundException
    *            if the object was not in the storage
    */
   Composite removeComposite(String id, String signatureHash) throws SignatureException, ObjectNotFoundException;


   /**
    * Delete media
    * 
    * @param id
    *           the id of the media to remove
    * @param signatureHash
    *           the signature to sign the object
    * @return the removed Media
    * @throws SignatureException
    *            if the signature hash could not unlock the storable
    * @throws ObjectNotFoundException
    *            if the object was not in the storage
    */
   Media removeMedia(String id, String signatureHash) throws SignatureException, ObjectNotFoundException;


   /**
    * Delete a screen
    * 
    * @param id
    *           the id of the screen to remove
    * @param signatureHash
    *           the signature to sign the object
    * @return the removed Screen
    * @throws SignatureException
    *            if the signature hash could not unlock the storable
    * @throws ObjectNotFoundException
    *            if the object was not in the storage
    */
   Screen removeScreen(String id, String signatureHash) throws SignatureException, ObjectNotFoundException;


   /**
    * Delete a sequence
    * 
    * @param id
    *           the id of the sequence to remove
    * @param signatureHash
    *           the signature to sign the object
    * @return the removed Sequence
    * @throws SignatureException
    *            if the signature hash could not unlock the storable
    * @throws ObjectNotFoundException
    *            if the object was not in the storage
    */
   Sequence removeSequence(String id, String signatureHash) throws SignatureException, ObjectNotFoundException;


   /**
    * Create or Update an RSS feed composite
    * 
    * @param composite
    *           the composite to set/update
    * @param signatureHash
    *           the signature to sign the object
    * @return the re-retrieved Composite
    * @throws SignatureException
    *            if the signature hash could not unlock the storable
    */
   Composite setComposite(Composite composite, String signatureHash) throws SignatureException;


   /**
    * Create or Update media
    * 
    * @param media
    *           the media to set/update
    * @param signatureHash
    *           the signature to sign the object
    * @return the re-retrieved Media
    * @throws SignatureException
    *            if the signature hash could not unlock the storable
    */
   Media setMedia(Media media, String signatureHash) throws SignatureException;


   /**
    * Create or Update a screen
    * 
    * @param screen
    *           the screen to set/update
    * @param signatureHash
    *           the signature to sign the object
    * @return the re-retrieved Screen
    * @throws SignatureException
    *            if the signature hash could not unlock the storable
    */
   Screen setScreen(Screen screen, String signatureHash) throws SignatureException;


   /**
    * Create or Update a sequence
    * 
    * @param sequence
    *           the sequence to set/update
    * @param signatureHash
    *           the signature to sign the object
    * @return the re-retrieved Sequence
    * @throws SignatureException
    *            if the signature hash could not unlock the storable
    */
   Sequence setSequence(Sequence sequence, String signatureHash) throws SignatureException;


   /**
    * Create or Update the peer group
    * 
    * @param peerGroup
    *           the peerGroup to set/update
    * @param signatureHash
    *           the signature to sign the secret access key
    * @return the re-retrieved PeerGroup
    * @throws SignatureException
    *            if the signature hash could not unlock the storable
    */
   PeerGroup updatePeerGroup(PeerGroup peerGroup, String signatureHash) throws SignatureException;

}
