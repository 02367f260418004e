/*
 * Serves a REST-style API under an "api" path segment for media, composites, sequences, screens,
 * data sources, updates, transfer logs and peers, plus sequence evaluation, playback and a zip
 * export. Each HTTP method first turns the URI and headers into a Request subclass through
 * parseRequest, then dispatches on that subclass to thin data-access helpers that all go through
 * the shared Configuration. Results are written by writeObjectResponse as JSON, or as EGJ from the
 * encrypted serialiser. HTML and RSS play output and the export zip are written by separate paths.
 * Changes are checked by signature only when the key manager reports a passphrase, and failures
 * become an ErrorResponse with status 500.
 */
package net.brinovan.stacks.core.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.Server;
import net.brinovan.stacks.core.dao.Synchroniser;
import net.brinovan.stacks.core.engine.Simulator;
import net.brinovan.stacks.core.io.ImportExport;
import net.brinovan.stacks.core.io.Serialiser;
import net.brinovan.stacks.core.io.StreamUtil;
import net.brinovan.stacks.core.io.rss.RssWriter;
import net.brinovan.stacks.core.shared.dto.Composite;
import net.brinovan.stacks.core.shared.dto.DataSource;
import net.brinovan.stacks.core.shared.dto.HasFingerPrint;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.PostUpdateResponse;
import net.brinovan.stacks.core.shared.dto.Screen;
import net.brinovan.stacks.core.shared.dto.Sequence;
import net.brinovan.stacks.core.shared.dto.TransferLog;
import net.brinovan.stacks.core.shared.dto.Updates;
import net.brinovan.stacks.core.shared.dto.ex.ErrorResponse;
import net.brinovan.stacks.core.shared.dto.ex.ObjectNotFoundException;
import net.brinovan.stacks.core.shared.dto.ex.SignatureException;
import net.brinovan.stacks.core.shared.dto.rss.RssFeed;

/**
 * Holds one Configuration and a lazily loaded player template; all other state lives in the
 * Request object built for each call.
 */
public class StacksApiServlet extends HttpServlet {

	/**
	 * Matched exactly against the request Content-Type to choose encrypted input, but only as a
	 * substring of Accept to choose encrypted output.
	 */
	public static final String CONTENT_TYPE_EGJ = "application/targetr-egj";
	public static final String CONTENT_TYPE_JSON = "application/json; charset=UTF-8";

	private static final Logger log = Logger.getLogger(StacksApiServlet.class.getName());

	private static final long serialVersionUID = 1L;
	/**
	 * Query parameter carrying the signature; getSentParameterData leaves it out, so it never
	 * becomes part of the signed or stored data.
	 */
	private static final String SIGNATURE_PARAMETER = "signature";
	/**
	 * JSON bodies larger than this many bytes are gzipped when the client accepts gzip: a
	 * 2048-byte body is sent as is, a 2049-byte one compressed.
	 */
	private static final int JSON_GZIP_THRESHOLD = 2048;

	/* Represents the incoming request, the response type and parameters */
	abstract class Request {
		/**
		 * Taken from Content-Type: JSON unless it equals CONTENT_TYPE_EGJ.
		 */
		Type inboundType;
		/**
		 * Taken from the URI suffix and overridden to EGJ by the Accept header; left null for data
		 * and peers requests, which writeObjectResponse then answers through the plain serialiser.
		 */
		Type outboundType;
	}

	class DataSourceRequest extends Request {
	}

	class MediaRequest extends Request {
		String id;
	}

	class SequenceRequest extends Request {
		String id;
	}

	class CompositeRequest extends Request {
		String id;
	}

	class ScreenRequest extends Request {
		String mac;
	}

	class UpdatesRequest extends Request {
		/**
		 * Numeric path segment after "updates"; stays 0 when the segment is absent.
		 */
		long since;
	}

	class TransferLogRequest extends Request {
		long since;
	}

	class PeersRequest extends Request {
	}

	/**
	 * Built from query parameters rather than the body; the prefix of id picks which store is
	 * updated.
	 */
	class DataPostRequest extends Request {
		String id;
		Map<String,String> data;
		public String signature;
	}

	class EvalRequest extends Request {
		String id;
	}

	class PlayRequest extends Request {
		String id;
	}

	class ExportRequest extends Request {
		String type;
	}
	
	/**
	 * Return type response classes
	 */
	interface Response {}
	
	class JsonResponse {
		Object obj;
	}
	
	class HtmlResponse {
		String obj;
	}
	
	private Configuration config;

	/**
	 * writeObjectResponse sends every type except EGJ through the plain serialiser as JSON; HTML
	 * and RSS change the output only for play requests.
	 */
	enum Type {
		JSON, EGJ, HTML, RSS
	}

	/**
	 * The list, get, set and remove helpers from here through setScreen each forward one call to a
	 * DAO reached through config, so exceptions such as ObjectNotFoundException reach the callers'
	 * catch blocks unchanged.
	 */
	private List<Media> getMedia() {
		return config.getDataAccess().getMediaDao().list();
	}

	private Media setMedia(Media m) {
		return config.getDataAccess().getMediaDao().set(m);
	}

	private Media getMedia(String id) throws ObjectNotFoundException {
		return config.getDataAccess().getMediaDao().get(id);
	}

	private Media removeMedia(String id) throws ObjectNotFoundException {
		return config.getDataAccess().getMediaDao().remove(id);
	}

	private List<DataSource> getDataSources() {
		return config.getDataAccess().getDataSourceDao().list();
	}

	private List<Composite> getComposites() throws ObjectNotFoundException {
		return config.getDataAccess().getCompositeDao().list();
	}

	private Composite getComposite(String id) throws ObjectNotFoundException {
		return config.getDataAccess().getCompositeDao().get(id);
	}

	private Composite setComposite(Composite composite) {
		return config.getDataAccess().getCompositeDao().set(composite);
	}

	private Composite removeComposite(String id) throws ObjectNotFoundException {
		return config.getDataAccess().getCompositeDao().remove(id);
	}

	private List<Sequence> getSequences() {
		return config.getDataAccess().getSequenceDao().list();
	}

	private Sequence getSequence(String sequenceId)
			throws ObjectNotFoundException {
		return config.getDataAccess().getSequenceDao().get(sequenceId);
	}

	private Sequence setSequence(Sequence sequence) {
		return config.getDataAccess().getSequenceDao().set(sequence);
	}

	private Sequence removeSequence(String sequenceId)
			throws ObjectNotFoundException {
		return config.getDataAccess().getSequenceDao().remove(sequenceId);
	}

	private List<Screen> getScreens() throws ObjectNotFoundException {
		return config.getDataAccess().getScreenDao().list();
	}

	private Screen getScreen(String mac) throws ObjectNotFoundException {
		return config.getDataAccess().getScreenDao().get(mac);
	}

	private Screen removeScreen(String mac) throws ObjectNotFoundException {
		return config.getDataAccess().getScreenDao().remove(mac);
	}

	private Screen setScreen(Screen screen) {
		return config.getDataAccess().getScreenDao().set(screen);
	}

	private Updates getUpdates(long since) {
		return config.getDataAccess().getUpdates(since);
	}

	/**
	 * Transfer logs come from the data source manager, not from the data access layer used by the
	 * other helpers.
	 */
	private TransferLog getTransferLog(long since) {
		return config.getDataSourceManager().getTransferLog().getLog(since);
	}

	@Deprecated
	public StacksApiServlet() {
		// Looks up the configuration of the main Server instance instead of taking it as an
		// argument.
		this(Server.getMain().getConfig());
	}
	
	public StacksApiServlet(Configuration config) {
		this.config = config;
	}

	/**
	 * Filled from player.html on the first HTML play request and reused by every later one.
	 */
	private String playHtmlTemplate;
	
	public void service(HttpServletRequest httpReq, HttpServletResponse httpRes)
			throws ServletException, IOException {
		long startTime = System.nanoTime();
		super.service(httpReq, httpRes);
		// Nanoseconds cut to hundredths of a millisecond: 12,345,678 ns / 10000 = 1234 by integer
		// division, then / 100f = 12.34 ms.
		float printableMs = (System.nanoTime() - startTime) / 10000 / 100f;
		log.finer("API call was processed in " + printableMs + "ms");
	}

	@Override
	protected void doOptions(HttpServletRequest r, HttpServletResponse response)
			throws ServletException, IOException {
		// Preflight handling is delegated to a new CorsOptionsServlet on each call.
		CorsOptionsServlet opts = new CorsOptionsServlet();
		opts.doOptions(r, response);
	}

	@Override
	public void doGet(HttpServletRequest httpReq, HttpServletResponse httpRes)
			throws IOException {
		
		// A null result from parseRequest matches no branch and leaves response null, and
		// writeObjectResponse then answers 400.
		Request req = parseRequest(httpReq);
		Object response = null;
		
		try {
			if ( req instanceof UpdatesRequest) {
				UpdatesRequest r = (UpdatesRequest) req;
				Updates updates = getUpdates(r.since);
				int count = updates.getUpdates().size();
				log.info("Sending " + count + " storables");
				response = updates;
			} else
			if ( req instanceof TransferLogRequest) {
				TransferLogRequest r = (TransferLogRequest) req;
				TransferLog log = getTransferLog(r.since);
				log.serverTime = config.getTime();
				response = log;
			} else 
			if ( req instanceof PeersRequest) {
				response = config.getDataAccess().getPeerSet();
			} else
			if ( req instanceof DataPostRequest) {
				DataPostRequest r = (DataPostRequest) req;
				// The signed string is built from the sorted parameter names, so the order the
				// parameters arrive in does not change it.
				checkSignature(r.data, r.signature);

				String id = r.id;
				// The id prefix picks the store: "sequence-" and "media-" ids go to those DAOs,
				// and any other id is looked up as a screen MAC. Only the merged data map is
				// returned, not the whole object.
				if ( id.startsWith("sequence-")) {
					Sequence seq = getSequence(id);
					updateData(seq.getData(), r.data);
					setSequence(seq);
					response = seq.getData();
				} else
				if ( id.startsWith("media-") ) {
					Media displayable = getMedia(id);
					updateData(displayable.getData(),r.data);
					setMedia(displayable);
					response = displayable.getData();
				} else {
					Screen screen = getScreen(id);
					updateData(screen.getData(), r.data);
					setScreen(screen);
					response = screen.getData();
				}
			} else 
			if ( req instanceof MediaRequest) {
				MediaRequest request = (MediaRequest) req;
				// Without an id segment the whole media list is returned; the composite, sequence
				// and screen branches below follow the same rule.
				if ( request.id != null ) {
					response = getMedia(request.id);
				} else {
					response = getMedia();
				}
			} else
			if ( req instanceof DataSourceRequest ) {
				response = getDataSources();
			} else
			if ( req instanceof CompositeRequest) {
				CompositeRequest r = (CompositeRequest) req;
				if ( r.id != null ) {
					response = getComposite(r.id);
				} else {
					response = getComposites();
				}
			} else
			if ( req instanceof SequenceRequest) {
				SequenceRequest r = (SequenceRequest) req;
				if ( r.id != null ) {
					response = getSequence(r.id);
				} else {
					response =  getSequences();
				}
			} else
			if ( req instanceof ScreenRequest) {
				ScreenRequest request = (ScreenRequest) req;
				if ( request.mac != null ) {
					response = getScreen(request.mac);
				} else {
					response = getScreens();
				}
			} else
			if ( req instanceof EvalRequest ) {
				EvalRequest request = (EvalRequest) req;

				// Every query parameter except the signature is passed to the simulator as data.
				Map<String,String> data = getSentParameterData(httpReq);

				// Evaluation uses the strict engine, whereas the play branches below use
				// config.getEngine().
				Simulator sim = new Simulator(config, config.getStrictEngine());
				response = sim.getEvaluatedSequence(request.id, data);
			} else
			if ( req instanceof PlayRequest ) {
				PlayRequest request = (PlayRequest) req;
				Map<String,String> data = getSentParameterData(httpReq);
				
				// The feed is serialised to bytes here, and the byte array sends it through
				// writeRssResponse at the end; its link is the same request URL with ".rss"
				// swapped for ".html", the HTML player for the same id.
				if ( request.outboundType == Type.RSS) {
					Simulator sim = new Simulator(config, config.getEngine());
					RssFeed feed = sim.getRssFeed(request.id, data);
					feed.description = "TargetR Display Stacks auto generated feed.";
					feed.link = httpReq.getRequestURL().toString().replace(".rss", ".html");
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					RssWriter writer = new RssWriter(bos);
					writer.write(feed);
					response = bos.toByteArray();
				} else
				if ( request.outboundType == Type.HTML) {
					// Loaded only once; later HTML plays reuse the cached text.
					if ( playHtmlTemplate == null ) {
						playHtmlTemplate = loadTemplate("player.html");
					}
					String urlEncodedMap = urlEncodeMap(data);
					// Both placeholders receive URL-encoded text: an id of "a b" becomes "a+b",
					// and data {x: "1", y: "2"} becomes "x=1&y=2".
					String populatedTemplate = playHtmlTemplate.replace("${id}", urlEncode(request.id));
					populatedTemplate = populatedTemplate.replace("${data}", urlEncodedMap);
					response = populatedTemplate;
				} else {
					// JSON and EGJ play requests return the media sequence object for normal
					// serialisation.
					Simulator sim = new Simulator(config, config.getEngine());
					response = sim.getMediaSequence(request.id, data);
				}
			} else
			if ( req instanceof ExportRequest ) {
				/* Special case, we are doing file download, so break out here */
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
				
				// The zip is streamed straight to the output stream and the method returns without
				// reaching the shared writers, so all headers must be set before porter writes;
				// the filename carries the current time as yyyyMMddHHmm.
				httpRes.setHeader("Pragma", "no-cache");
				httpRes.setHeader("Cache-Control","no-cache");
				httpRes.setContentType("application/zip");
				httpRes.setDateHeader("Expires", 0);
				httpRes.setHeader("Content-Disposition","attachment; filename=targetr-backup-" + sdf.format(new Date()) + ".zip");

				ImportExport porter = new ImportExport(config);
				porter.doExport(httpRes.getOutputStream());
				return;
			}
		} catch (Throwable t) {
			// Any failure, including a missing object, is logged, answered with status 500, and
			// its ErrorResponse is serialised like a normal result.
			log.log(Level.WARNING, "Failed to serve API request", t);
			response = new ErrorResponse(t);
			httpRes.setStatus(500);
		}

		// Strings come only from the HTML play branch and byte arrays only from the RSS branch;
		// everything else, errors and null included, goes to writeObjectResponse.
		if ( response instanceof String ) {
			writeHtmlResponse((String) response, httpRes);
		} else
		if ( response instanceof byte[]) {
			writeRssResponse((byte[]) response, httpRes);
		} else {
			writeObjectResponse(httpReq, req, response, httpRes);
		}
	}

	@Override
	public void doPost(HttpServletRequest httpReq, HttpServletResponse httpRes)
			throws IOException {

		Request req = parseRequest(httpReq);
		// The body is read before the try block, so a read failure propagates as IOException
		// instead of becoming an ErrorResponse.
		byte[] payload = readPayload(httpReq);
		Object o = null;

		try {
			if ( req instanceof UpdatesRequest ) {
				/* Receiving data from other systems, make sure it is protected */
				if ( req.inboundType != Type.EGJ ) {
					throw new SecurityException("Updates must be encrypted");
				}
				
				Synchroniser syncher = config.getSynchroniser();
				Serialiser serialiser = getSerialiser(req.inboundType);
				// The same EGJ type that passed the check above selects the encrypted serialiser
				// for decoding.
				Updates remoteUpdates = serialiser.fromBytes(payload, Updates.class);

				log.fine("Received " + remoteUpdates.getUpdates().size()
						+ " storables");

				/* Capture peer */
				config.getDataAccess().getPeerSet().updatePeer(remoteUpdates.source);
				// The peer is recorded and stamped with the current time before its updates are
				// imported, so it stays registered even if the import throws.
				config.getDataAccess().getPeerSet().setPeerSyncTime(remoteUpdates.source, config.getTime());

				/* Received updates */
				syncher.importUpdates(remoteUpdates);

				// The reply gives the sender this server's clock and its last update time.
				PostUpdateResponse pur = new PostUpdateResponse();
				pur.serverTime = config.getTime();
				pur.lastUpdateTime = config.getDataAccess().getLastUpdateTime();

				o = pur;
			} else
			if ( req instanceof DataPostRequest) {
				DataPostRequest r = (DataPostRequest) req;
				checkSignature(r.data, r.signature);
			
				String id = r.id;
	
				if ( id.startsWith("sequence-")) {
					Sequence seq = getSequence(id);
					updateData(seq.getData(), r.data);
					setSequence(seq);
					o = seq.getData();
				} else
				if ( id.startsWith("media-") ) {
					Media displayable = getMedia(id);
					updateData(displayable.getData(),r.data);
					setMedia(displayable);
					o = displayable.getData();
				} else {
					Screen screen = getScreen(id);
					updateData(screen.getData(), r.data);
					setScreen(screen);
					o = screen.getData();
				}
			} else 
			if ( req instanceof MediaRequest ) {
				// Object posts decode the body with the serialiser matching the Content-Type,
				// verify the signature against the decoded object, then store it and return
				// whatever the DAO's set returned.
				Media media = getSerialiser(req.inboundType).fromBytes(payload, Media.class);
				checkSignature(media, httpReq.getParameter(SIGNATURE_PARAMETER));
				o = setMedia(media);
			} else
			if ( req instanceof CompositeRequest ) {
				Composite com = getSerialiser(req.inboundType).fromBytes(payload, Composite.class);
				checkSignature(com, httpReq.getParameter(SIGNATURE_PARAMETER));
				o = setComposite(com);
			} else
			if ( req instanceof SequenceRequest ) {
				Sequence seq = getSerialiser(req.inboundType).fromBytes(payload, Sequence.class);
				checkSignature(seq, httpReq.getParameter(SIGNATURE_PARAMETER));
				o = setSequence(seq);
			} else
			if ( req instanceof ScreenRequest ) {
				Screen screen = getSerialiser(req.inboundType).fromBytes(payload, Screen.class);
				checkSignature(screen, httpReq.getParameter(SIGNATURE_PARAMETER));
				o = setScreen(screen);
			}
		} catch (Throwable t) {
			// Unlike doGet, errors here are printed to standard error rather than to the logger.
			t.printStackTrace();
			o = new ErrorResponse(t);
			httpRes.setStatus(500);
		}

		writeObjectResponse(httpReq, req, o, httpRes);
	}

	/**
	 * All three overloads do nothing when no passphrase is configured, so signatures are enforced
	 * only once one is set.
	 */
	private void checkSignature(HasFingerPrint s, String signature) throws SignatureException {
		if ( config.getKeyManager().passphraseConfigured() ) {
			config.getKeyManager().checkSignature(s, signature);
		}
	}
	
	/**
	 * Used by deletes, where the signed value is only the id or MAC from the path.
	 */
	private void checkSignature(String id, String signature) throws SignatureException {
		if ( config.getKeyManager().passphraseConfigured() ) {
			config.getKeyManager().checkSignature(id, signature);
		}
	}
	
	/**
	 * Builds a canonical string of name=value pairs sorted by name and joined by "&", with values
	 * URL-encoded and names left as they are: {b: "x y", a: "1"} gives "a=1&b=x+y", and a null
	 * value gives "name=".
	 */
	private void checkSignature(Map<String,String> map, String signature) throws SignatureException {
		if ( config.getKeyManager().passphraseConfigured() ) {
			List<String> names = new LinkedList<String>(map.keySet());
			Collections.sort(names);
			
			StringBuilder sb = new StringBuilder();
			for ( String name : names ) {
				if ( sb.length() > 0 ) {
					sb.append("&");
				}
				sb.append(name).append("=");
				String value = map.get(name);
				if ( value != null) {
					sb.append(urlEncode(value));	
				}
			}
			
			config.getKeyManager().checkSignature(sb.toString(), signature);
		}
	}

	private Serialiser getSerialiser(Type type) {
		// EGJ uses the encrypted serialiser; JSON, HTML, RSS and a null type all get the plain
		// one.
		return type == Type.EGJ ? config.getEncryptedSerialiser() : config.getPlainSerialiser();
	}

	/**
	 * Each delete branch checks the signature over the id or MAC before removing it and returns
	 * the removed object; request types without a branch leave o null, which is answered with 204.
	 */
	public void doDelete(HttpServletRequest httpReq, HttpServletResponse httpRes)
			throws IOException {

		Request req = parseRequest(httpReq);
		Object o = null;

		try {
			if (req instanceof MediaRequest) {
				MediaRequest r = (MediaRequest) req;
				checkSignature(r.id, httpReq.getParameter(SIGNATURE_PARAMETER));
				o = removeMedia(r.id);
			} else
			if ( req instanceof CompositeRequest ) {
				CompositeRequest r = (CompositeRequest) req;
				checkSignature(r.id, httpReq.getParameter(SIGNATURE_PARAMETER));
				o = removeComposite(r.id);
			} else
			if ( req instanceof SequenceRequest ) {
				SequenceRequest r = (SequenceRequest) req;
				checkSignature(r.id, httpReq.getParameter(SIGNATURE_PARAMETER));
				o = removeSequence(r.id);
			} else
			if ( req instanceof ScreenRequest) {
				ScreenRequest r = (ScreenRequest) req;
				checkSignature(r.mac, httpReq.getParameter(SIGNATURE_PARAMETER));
				o = removeScreen(r.mac);
			}
		} catch (Throwable t) {
			o = new ErrorResponse(t);
			httpRes.setStatus(500);
		}

		writeObjectResponse(httpReq, req, o, httpRes);
	}

	/**
	 * Example: a GET of /ctx/api/media/media-42.html sets outboundType to HTML, strips the suffix,
	 * skips tokens up to "api", and returns a MediaRequest with id "media-42"; an Accept header
	 * containing the EGJ type would turn HTML into EGJ.
	 */
	private Request parseRequest(HttpServletRequest httpReq) {

		/* get inbound type (content type) */
		Type inboundType = Type.JSON;

		String contentType = httpReq.getContentType();
		if (contentType != null && contentType.equals(CONTENT_TYPE_EGJ)) {
			inboundType = Type.EGJ;
		}

		/* get outbound type from uri */
		String uri = httpReq.getRequestURI();
		Type outboundType = Type.JSON;
		// The suffix is cut from the whole URI, so it is also removed from the trailing id token.
		if (uri.endsWith(".html")) {
			outboundType = Type.HTML;
			uri = uri.substring(0, uri.length() - 5);
		} else if (uri.endsWith(".rss")) {
			outboundType = Type.RSS;
			uri = uri.substring(0, uri.length() - 4);
		} else if (uri.endsWith(".json")) {
			outboundType = Type.JSON;
			uri = uri.substring(0, uri.length() - 5);
		} else if (uri.endsWith(".egj")) {
			outboundType = Type.EGJ;
			uri = uri.substring(0, uri.length() - 4);
		}

		/* get outbound type from accept header */
		String accept = httpReq.getHeader("Accept");
		if (accept != null && accept.contains(CONTENT_TYPE_EGJ)) {
			outboundType = Type.EGJ;
		}

		// /api/screens/<screen.mac>
		boolean start = false;
		// Tokens before the first "api" are ignored; after it, unknown tokens are skipped, the
		// first known one fixes the request type, and at most one more token is read as its
		// argument. Without an "api" token or a known token after it the result is null.
		StringTokenizer izer = new StringTokenizer(uri, "/");
		Request request = null;
		while (izer.hasMoreElements()) {
			String token = izer.nextToken();

			if (!start) {
				if (token.equals("api")) {
					start = true;
				}
			} else {

				if (token.equals("updates")) {
					request = new UpdatesRequest();
					request.inboundType = inboundType;
					request.outboundType = outboundType;

					if (izer.hasMoreElements()) {
						((UpdatesRequest) request).since = Long.parseLong(izer
								.nextToken());
					}
					break;

				} else if (token.equals("transfers")) {
					request = new TransferLogRequest();
					request.inboundType = inboundType;
					request.outboundType = outboundType;

					if (izer.hasMoreElements()) {
						((TransferLogRequest) request).since = Long
								.parseLong(izer.nextToken());
					}
					break;

				} else if (token.equals("peers")) {
					// Left without inbound and outbound types, so the peer set is answered through
					// the plain serialiser as JSON.
					request = new PeersRequest();
					break;

				} else if (token.equals("media")) {
					request = new MediaRequest();
					request.inboundType = inboundType;
					request.outboundType = outboundType;

					if (izer.hasMoreElements()) {
						((MediaRequest) request).id = izer.nextToken();
					}
					break;

				} else if (token.equals("datasources")) {
					request = new DataSourceRequest();
					request.inboundType = inboundType;
					request.outboundType = outboundType;
					break;

				} else if (token.equals("composites")) {
					request = new CompositeRequest();
					request.inboundType = inboundType;
					request.outboundType = outboundType;

					if (izer.hasMoreElements()) {
						((CompositeRequest) request).id = izer.nextToken();
					}
					break;

				} else if (token.equals("sequences")) {
					request = new SequenceRequest();
					request.inboundType = inboundType;
					request.outboundType = outboundType;

					if (izer.hasMoreElements()) {
						((SequenceRequest) request).id = izer.nextToken();
					}
					break;

				} else if (token.equals("screens")) {
					request = new ScreenRequest();
					request.inboundType = inboundType;
					request.outboundType = outboundType;

					if (izer.hasMoreElements()) {
						((ScreenRequest) request).mac = izer.nextToken();
					}
					break;

				} else if (token.equals("data")) {
					// Parameters and signature are captured while parsing; the types are left
					// null, so the answer is JSON.
					request = new DataPostRequest();

					if (izer.hasMoreElements()) {
						((DataPostRequest) request).id = izer.nextToken();
					}
					
					((DataPostRequest)request).data = getSentParameterData(httpReq);
					((DataPostRequest)request).signature = httpReq.getParameter(SIGNATURE_PARAMETER);
					
					break;

				} else if (token.equals("eval")) {
					request = new EvalRequest();
					request.inboundType = inboundType;
					request.outboundType = outboundType;

					if (izer.hasMoreElements()) {
						((EvalRequest) request).id = izer.nextToken();
					}
					break;
					
				} else if (token.equals("play")) {
					request = new PlayRequest();
					request.inboundType = inboundType;
					request.outboundType = outboundType;

					if (izer.hasMoreElements()) {
						((PlayRequest) request).id = izer.nextToken();
					}
					break;
				} else if (token.equals("export")) {
					request = new ExportRequest();
					request.inboundType = inboundType;
					request.outboundType = outboundType;

					if (izer.hasMoreElements()) {
						((ExportRequest) request).type = izer.nextToken();
					}
					break;
				}
			}
		}

		return request;
	}

	private byte[] readPayload(HttpServletRequest httpReq) throws IOException {
		return StreamUtil.readAll(httpReq.getInputStream());
	}

	private void writeObjectResponse(HttpServletRequest httpReq, Request req, Object response, HttpServletResponse httpRes) throws IOException {
		// Any Origin header is echoed back as the allowed origin, whatever the outcome below.
		String origin = httpReq.getHeader("Origin");
		if (origin != null) {
			httpRes.setHeader("Access-Control-Allow-Origin", origin);
		}
		
		// No parsed request gives 400; a parsed request with a null result gives 204 and no body.
		if ( req == null ) {
			httpRes.sendError(HttpServletResponse.SC_BAD_REQUEST);
		} else {
			Type type = req.outboundType;
			if ( response == null ) {
				httpRes.setStatus(HttpServletResponse.SC_NO_CONTENT);
			} else {
				httpRes.setHeader("Cache-Control", "no-cache, no-store");
				
				// This method adds no Content-Encoding for EGJ; the encrypted serialiser's bytes
				// are sent as they are.
				if (type == Type.EGJ) {
					log.finer("Sending gzipped encrypted response");
	
					httpRes.setContentType(CONTENT_TYPE_EGJ);
					
					byte[] data = getSerialiser(type).toBytes(response);
					httpRes.setContentLength(data.length);
					
					httpRes.getOutputStream().write(data);
				} else {
	
					boolean gzipSupported = false;
					
				    String acceptEncoding = httpReq.getHeader("Accept-Encoding");
				    // A plain substring test, so any Accept-Encoding value mentioning gzip enables
				    // compression.
				    if ( acceptEncoding != null && acceptEncoding.contains("gzip")) {
				    	gzipSupported = true;
				    }
				    
					httpRes.setContentType(CONTENT_TYPE_JSON);
					
					byte[] data = getSerialiser(type).toBytes(response);
					if ( gzipSupported && data.length > JSON_GZIP_THRESHOLD ) {
						log.finer("Gzipping response");
						httpRes.setHeader("Content-Encoding", "gzip");
						ByteArrayOutputStream buff = new ByteArrayOutputStream();
						GZIPOutputStream gout = new GZIPOutputStream(buff);
						gout.write(data);
						// Closing writes the gzip trailer; reading buff before it would give an
						// incomplete stream.
						gout.close();
						data = buff.toByteArray();
					}
					
					// Set after the optional compression, so it matches the bytes actually
					// written.
					httpRes.setContentLength(data.length);
					httpRes.getOutputStream().write(data);
				}
			}
		}
	}

	private void writeHtmlResponse(String response, HttpServletResponse httpRes) throws IOException {
		// The length is the UTF-8 byte count, which differs from response.length() for non-ASCII
		// text.
		byte [] data = response.getBytes("utf8");
		httpRes.setContentType("text/html; charset=UTF-8");
		httpRes.setContentLength(data.length);
		
		httpRes.getOutputStream().write(data);
	}
	
	private void writeRssResponse(byte[] response, HttpServletResponse httpRes) throws IOException {
		httpRes.setContentType("application/rss+xml; charset=UTF-8");
		httpRes.setContentLength(response.length);
		
		httpRes.getOutputStream().write(response);
	}
	
	@SuppressWarnings("unchecked")
	private Map<String,String> getSentParameterData(HttpServletRequest httpReq) {
		// LinkedHashMap keeps the parameter order, which urlEncodeMap later reproduces in the
		// player's data string.
		LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();

		for (Enumeration<String> e = httpReq.getParameterNames() ; e.hasMoreElements() ; ) {
			String key = e.nextElement();
			
			if ( !key.equals(SIGNATURE_PARAMETER) ) {
				String value = httpReq.getParameter(key);

				// an empty value is kept: updateData removes the key
				map.put(key, value == null ? "" : value);
			}
		}
		
		return map;
	}

	/**
	 * Merges newData into map in place: a null or empty value removes the key, anything else
	 * overwrites it. Applying {a: "1", b: ""} to {b: "2", c: "3"} gives {c: "3", a: "1"}.
	 */
	private void updateData(Map<String,String> map, Map<String,String> newData) {
		for ( Map.Entry<String,String> entry : newData.entrySet() ) {
			if ( entry.getValue() == null || entry.getValue().length() == 0 ) {
				map.remove(entry.getKey());
			} else {
				map.put(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * Unlike the canonical string in checkSignature, pairs keep map order and keys are encoded
	 * too; a null value yields "key=".
	 */
	private String urlEncodeMap(Map<String,String> data) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String,String> entry : data.entrySet()) {
			if ( b.length() > 0) {
				b.append("&");
			}
			
			b.append(urlEncode(entry.getKey()));
			b.append("=");
			if ( entry.getValue() != null) {
				b.append(urlEncode(entry.getValue()));
			}
		}
		return b.toString();
	}

	/**
	 * Resolves name relative to this class's package on the classpath and rejoins the lines with
	 * CRLF, so a non-empty result ends in CRLF whatever line endings the file used; errors from
	 * closing are ignored.
	 */
	private String loadTemplate(String name) throws UnsupportedEncodingException, IOException {
		StringBuilder bill = new StringBuilder();
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new InputStreamReader(getClass().getResource(name).openStream(), "utf8"));
			
			String line = reader.readLine();
			while ( line != null ) {
				bill.append(line).append("\r\n");
				
				line = reader.readLine();
			}
		} finally {
			try {
				reader.close();
			} catch (Exception ex) {
				
			}
		}
		
		return bill.toString();
	}

	private String urlEncode(String unencoded) {
		try {
			// Turns the checked encoding exception into an unchecked one, so callers need no
			// throws clause.
			return URLEncoder.encode(unencoded, "utf8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
