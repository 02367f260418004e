/*
 * GWT RPC service behind the web interface. It reads and writes media, composites, sequences,
 * screens and the peer group through the configuration's data access layer, and runs sequences
 * through a simulator. Every write or removal first checks the caller's signature with the key
 * manager, which throws SignatureException before any data is touched. It also adjusts the RPC
 * plumbing: it times each call, turns response compression off when a one-time GZIP self-test
 * fails, reports failures as plain-text 500 responses, and looks up serialization policies under
 * the context path.
 */
package net.brinovan.stacks.core.servlet;

import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.Server;
import net.brinovan.stacks.core.dao.DataSourceDao;
import net.brinovan.stacks.core.engine.Simulator;
import net.brinovan.stacks.core.shared.dto.Composite;
import net.brinovan.stacks.core.shared.dto.DataSource;
import net.brinovan.stacks.core.shared.dto.HasFingerPrint;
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
import net.brinovan.stacks.core.shared.gwt.GwtStacks;

import uk.co.alrotro.wtm.http.handler.HttpError;
import uk.co.alrotro.wtm.http.handler.servlet.HttpServletResponseImpl;

@SuppressWarnings("serial")
public class GwtStacksImpl extends RemoteServiceServlet implements GwtStacks {

	private static final Logger log = Logger.getLogger(GwtStacksImpl.class.getName());

	/**
	 * Optional; when set, it is notified each time the interface configuration is fetched.
	 */
	private GwtStacksMonitor monitor;
	/**
	 * Together with gzipProblem, makes the GZIP self-test in shouldCompressResponse run once per
	 * servlet instance; once gzipProblem is set, compression stays off for that instance.
	 */
	private boolean gzipTested = false;
	private boolean gzipProblem = false;
	private Configuration config;
	
	@Deprecated
	public GwtStacksImpl() {
		// Reads the server's main instance, which must already be configured when this runs.
		this(Server.getMain().getConfig());
	}

	public GwtStacksImpl(Configuration config) {
		this.config = config;
	}

	public void setGwtStacksMonitor(GwtStacksMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public InterfaceConfig getInterfaceConfig()
			throws ObjectNotFoundException {
		
		InterfaceConfig ifaceConfig = new InterfaceConfig();
		
		ifaceConfig.serverTime = System.currentTimeMillis();
		
		ifaceConfig.localScreen = config.getLocalScreen();
		ifaceConfig.screenSettingDictionary = config.getScreenSettingDictionary();
		ifaceConfig.interfaceSettingDictionary = config.getInterfaceSettingDictionary();
		
		// Populate the language strings found at app level
		ifaceConfig.languageStrings = new HashMap<String, String>();
		// Copies each string property, including any inherited defaults, into a new HashMap.
		// Entries with non-string keys or values are left out by stringPropertyNames.
		Set<String> names = config.getLanguageStrings().stringPropertyNames();
		for (String name : names) {
			String value = config.getLanguageStrings().getProperty(name);
			ifaceConfig.languageStrings.put(name, value);
		}
		
		// The monitor is told only after the configuration is fully built.
		if (monitor != null) {
			monitor.interfaceLoaded();
		}
	
		return ifaceConfig;
	}

	@Override
	public List<Media> getMedia() {
		return config.getDataAccess().getMediaDao().list();
	}
	
	/**
	 * Returns at most one entry per media ID. First come the active or errored data sources,
	 * keeping the first one seen for each media ID and dropping those with no media ID. Then a
	 * synthetic errored source is added for each media item whose local files have no data source.
	 * Example: sources for media A, A and null, plus media B whose local data URI has no source,
	 * give two entries: the first A source and a new B entry.
	 */
	@Override
	public List<DataSource> getActiveAndErrored() {
		DataSourceDao sources = config.getDataAccess().getDataSourceDao();
		
		List<DataSource> list = new LinkedList<DataSource>();
		Set<String> mediaIds = new HashSet<String>();
		
		// Start with active and errored sources
		for (DataSource ds :  sources.getActiveAndErrored()) {
			// Record media IDs in case some no longer available as sources
			if (ds.mediaId != null && !mediaIds.contains(ds.mediaId) ) {
				list.add(ds);
				mediaIds.add(ds.mediaId);
			}
		}
		
		// Pick local media no longer supported by a datasource
		for (Media m : getMedia()) {
			
			// Media already covered by a source are skipped, which keeps each media ID to a single
			// entry.
			if (!mediaIds.contains(m.id)) {
				DataSource missing = searchMissingDataSource(m);
				if (missing != null) {
					list.add(missing);
					mediaIds.add(m.id);
				}
			}
		}
		
		log.info(list.size() + " active, errored and missing data sources.");
		return list;
	}

	/** Search the media's local URIs for one that has no data source */
	private DataSource searchMissingDataSource(Media m) {
		// Checks dataUrl, then imageUrl, then thumbUrl, and stops at the first local URI with no
		// data source, so each media item yields at most one synthetic entry.
		DataSource missing = null;
		
		if (missing == null) {
			missing = searchMissingDataSource(m, m.dataUrl);
		}
		
		if (missing == null) {
			missing = searchMissingDataSource(m, m.imageUrl);
		}
		
		if (missing == null) {
			missing = searchMissingDataSource(m, m.thumbUrl);
		}
		
		return missing;
	}

	private DataSource searchMissingDataSource(Media m, String uri) {

		// Only URIs starting with /media/ are checked; null or other URIs never produce a missing
		// entry.
		DataSource ds = null;

		// Don't warn on remote URIs
		if (uri != null && uri.startsWith("/media/")) {
			DataSourceDao sources = config.getDataAccess().getDataSourceDao();

			// A local URI with nothing registered under it becomes a new, unsaved DataSource that
			// carries the error text to the client.
			if (sources.get(uri) == null) {
				ds = new DataSource();
				ds.uri = uri;
				ds.mediaId = m.id;
				ds.error = "Media data missing";
			}
		}

		return ds;
	}

	
	@Override
	public Media getMedia(String id)
			throws ObjectNotFoundException {

		return config.getDataAccess().getMediaDao().get(id);
	}

	@Override
	public Media setMedia(Media media, String signature)
			throws SignatureException {
	
		// The signature must match the item's fingerprint signed with the server passphrase; a
		// mismatch throws before the DAO is reached.
		checkSignature(media, signature);
		
		return config.getDataAccess().getMediaDao().set(media);
	}
	
	@Override
	public Media removeMedia(String id, String signature)
			throws ObjectNotFoundException, SignatureException {

		// Removals are signed over the bare ID string rather than an object fingerprint.
		checkSignature(id, signature);
		
		return config.getDataAccess().getMediaDao().remove(id);
	}	

	@Override
	public List<Composite> getComposites() {
		return config.getDataAccess().getCompositeDao().list();
	}

	@Override
	public Composite getComposite(String id)
			throws ObjectNotFoundException {

		return config.getDataAccess().getCompositeDao().get(id);
	}

	@Override
	public Composite setComposite(Composite composite, String signature)
			throws SignatureException {
		
		checkSignature(composite, signature);
		
		return config.getDataAccess().getCompositeDao().set(composite);
	}	
	
	@Override
	public Composite removeComposite(String id, String signature)
			throws ObjectNotFoundException, SignatureException {

		checkSignature(id, signature);
		
		return config.getDataAccess().getCompositeDao().remove(id);
	}	
	
	@Override
	public List<SequenceMetadata> getSequences() {
		return config.getDataAccess().getSequenceDao().listMetadata();
	}

	@Override
	public Sequence getSequence(String id)
			throws ObjectNotFoundException {

		return config.getDataAccess().getSequenceDao().get(id);
	}

	@Override
	public Sequence setSequence(Sequence sequence, String signature)
			throws SignatureException {
		
		checkSignature(sequence, signature);
		
		return config.getDataAccess().getSequenceDao().set(sequence);
	}

	
	@Override
	public Sequence removeSequence(String id, String signature)
			throws ObjectNotFoundException, SignatureException {

		checkSignature(id, signature);
		
		return config.getDataAccess().getSequenceDao().remove(id);
	}

	@Override
	public List<Screen> getScreens() {
		return config.getDataAccess().getScreenDao().list();
	}

	@Override
	public Screen getScreen(String id)
			throws ObjectNotFoundException {

		return config.getDataAccess().getScreenDao().get(id);
	}

	@Override
	public Screen setScreen(Screen screen, String signature)
			throws SignatureException {
		
		checkSignature(screen, signature);
		
		return config.getDataAccess().getScreenDao().set(screen);
	}	
	
	@Override
	public Screen removeScreen(String id, String signature)
			throws ObjectNotFoundException, SignatureException {

		checkSignature(id, signature);
		
		return config.getDataAccess().getScreenDao().remove(id);
	}

	@Override
	public EvaluatedSequence evaluate(String sequenceId, Map<String, String> data)
			throws ObjectNotFoundException, EvaluationException {

		// Evaluation uses the strict engine, while play uses the regular one. A new simulator is
		// built per call, so requests share no simulator instance.
		Simulator strictSimulator = new Simulator(config, config.getStrictEngine());
		
		return strictSimulator.getEvaluatedSequence(sequenceId, data);
	}
	
	@Override
	public DisplayableSequence play(String sequenceId, Map<String, String> data)
			throws ObjectNotFoundException, EvaluationException {
		
		// Same setup as evaluate, but it runs the configured engine and returns a displayable
		// media sequence.
		Simulator simulator = new Simulator(config, config.getEngine());
		return simulator.getMediaSequence(sequenceId, data);
	}

	@Override
	public PeerGroup getPeerGroup() {
		return config.getDataAccess().getPeerGroup();
	}

	@Override
	public PeerGroup updatePeerGroup(PeerGroup peerGroup, String signature)
			throws SignatureException {
		
		checkSignature(peerGroup, signature);

		// Stores the group through data access first, then installs it in the running
		// configuration, before echoing it back.
		config.getDataAccess().updatePeerGroup(peerGroup);
		config.setPeerGroup(peerGroup, false);
		
		return peerGroup;
	}
	
	/**
	 * Both overloads delegate to the key manager, whose check ignores letter case.
	 */
	private void checkSignature(HasFingerPrint item, String signature)
		throws SignatureException
	{
		config.getKeyManager().checkSignature(item, signature);
	}	
	
	private void checkSignature(String id, String signature)
		throws SignatureException
	{
		config.getKeyManager().checkSignature(id, signature);
	}

	@Override
	public String processCall(String payload) throws SerializationException {
		long startTime = System.nanoTime();
		
		// Standard GWT decoding and dispatch; this override only adds the elapsed-time log.
		String response = super.processCall(payload);
		
		// Integer division by 10000 turns nanoseconds into truncated hundredths of a millisecond,
		// and dividing by 100f gives milliseconds with two decimals. For example, 12345678 ns
		// becomes 1234 and then 12.34 ms.
		float printableMs = (System.nanoTime() - startTime) / 10000 / 100f;
		log.finer("GWT RPC was processed in " + printableMs + "ms");
		
		return response;
	}

	@Override
	protected boolean shouldCompressResponse(HttpServletRequest request,
			HttpServletResponse response, String responsePayload) 
	{
		// The self-test compresses the first payload offered here. If writing, finishing or
		// flushing the GZIP stream throws, compression is refused for every later response;
		// otherwise the superclass decides each time.
		if (!gzipTested) {
			GZIPOutputStream gzipOutputStream = null;
			try {
				// Test if there is a problem with the platform flush() implementation
				byte[] responseBytes = responsePayload.getBytes();
				ByteArrayOutputStream output = new ByteArrayOutputStream(responseBytes.length);
				gzipOutputStream = new GZIPOutputStream(output);
				gzipOutputStream.write(responseBytes);
				gzipOutputStream.finish();
				gzipOutputStream.flush();
			} catch (Exception e) {
				log.log(Level.WARNING, "Platform has GZIPOutputStream flush() problem!", e);
				gzipProblem = true;
			} finally {
				if (gzipOutputStream != null) {
					try {
						gzipOutputStream.close();
					} catch (Exception ex) {
					}
				}
				// Set in finally, so the test is not repeated even after a failure.
				gzipTested = true;
			}	
		}
		
		return gzipProblem ? false :  super.shouldCompressResponse(request,	response, responsePayload);
	}

	@Override
	protected void doUnexpectedFailure(Throwable e) {
		// Replaces the default failure handling with a plain-text 500 response whose body is the
		// exception message, or the exception's class name when the message is null.
		log.log(Level.SEVERE, "Unexpected failure during GWT comms", e);
		
		HttpServletResponse response = getThreadLocalResponse();
		
		// When the response is an HttpServletResponseImpl, the pretty-printed stack trace is also
		// attached to the underlying response's debug field.
		if (response instanceof HttpServletResponseImpl) {
			HttpServletResponseImpl res = (HttpServletResponseImpl)getThreadLocalResponse();
			res.getResponse().debug = HttpError.prettyPrintStackTrace(e);
		}
		
		try {
			String message = e.getMessage();
			if (message == null) {
				message = e.getClass().getSimpleName();
			}
	
			response.setContentType("text/plain");
			response.setStatus(500);   // Force internal failure
			
			response.getOutputStream().write(message.getBytes("UTF-8"));
		} catch (Exception e1) {
			// Errors while writing the failure response are only logged, so an Exception raised
			// here never leaves this handler.
			log.log(Level.WARNING, "Failed to notify client of unexpected GWT failure", e);
		}
	}
	
	@Override
	protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest req, String moduleBaseURL, String strongName) {
		/* Append the context path (if specified) to the module base URL so the serialization policy is looked up under it. */
		return super.doGetSerializationPolicy(
				req, 
				req.getContextPath().length() > 0 ? moduleBaseURL + req.getContextPath().substring(1) + "/" : moduleBaseURL, strongName);
	}	
}
