/*
 * Downloads remote media into local media and cache directories and tracks each transfer on
 * DataSource records kept by the data-source DAO. The constructor tidies state left from an
 * earlier run, renaming active downloads to incomplete and purging sources and files nothing
 * refers to, then starts the periodic retry task. importMedia and queueDownloads turn Media URIs
 * into DataSources and hand them to doTransfer, either directly or through tasks on the slow
 * executor. doTransfer picks a peer or origin URL, opens the connection with resume or conditional
 * headers, and its stream overload hashes the bytes and renames the result to a file named after
 * that SHA-1. Transfers of one DataSource object are serialised by locking on it, and start and
 * end entries go to the shared transfer log.
 */
package net.brinovan.stacks.core.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.io.Base64;
import net.brinovan.stacks.core.io.ContentTypeTool;
import net.brinovan.stacks.core.io.vimeo.VimeoMetadataReader;
import net.brinovan.stacks.core.io.vimeo.VimeoRipper;
import net.brinovan.stacks.core.io.youtube.YouTubeMetadataReader;
import net.brinovan.stacks.core.io.youtube.YouTubeRipper;
import net.brinovan.stacks.core.security.DigestTool;
import net.brinovan.stacks.core.shared.dto.DataSource;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.Peer;
import net.brinovan.stacks.core.shared.dto.RemoteVideoMetadata;
import net.brinovan.stacks.core.shared.dto.TransferLog;
import net.brinovan.stacks.core.shared.dto.TransferLogEntry;
import net.brinovan.stacks.core.shared.dto.ex.ObjectNotFoundException;
import net.brinovan.stacks.core.shared.dto.rss.RssFeed;
import net.brinovan.stacks.core.shared.dto.rss.RssItem;

public class DataSourceManager {
	
	private static final Logger log = Logger.getLogger(DataSourceManager.class.getName());
	
	/**
	 * URL path prefixes under which local files are served: getHttpPathForFile builds cache and
	 * media URIs from them, getExpectedSha1 recognises them, and asyncSyncMedia skips anything
	 * under the assets prefix.
	 */
	public static final String HTTP_ASSETS_PREFIX = "/assets/";
	public static final String HTTP_CACHE_PREFIX = "/cache/";
	public static final String HTTP_MEDIA_PREFIX = "/media/";
	
	protected Configuration config;
	
	protected YouTubeMetadataReader youTubeReader;
	
	protected VimeoMetadataReader vimeoReader;
	
	protected MediaFetcher mediaFetcher;
	
	protected TransferLog transferLog;
	
	public DataSourceManager(Configuration config) {
		this.config = config;
		youTubeReader = new YouTubeMetadataReader(config);
		vimeoReader = new VimeoMetadataReader(config);
		mediaFetcher = new MediaFetcher(config);
		transferLog = new TransferLog();
		
		log.fine("Marking previously active downloads as incomplete");
		// Files whose names carry the downloading suffix get the incomplete suffix instead, so
		// doTransfer can later resume them with a Range request; for other names replace changes
		// nothing and renameTo targets the same path.
		for (File file : config.getMediaDir().listFiles()) {
			String newPath = file.getPath().replace(Configuration.DOWNLOADING_SUFFIX, Configuration.INCOMPLETE_SUFFIX);
			file.renameTo(new File(newPath));
		}
		for (File file : config.getCacheDir().listFiles()) {
			String newPath = file.getPath().replace(Configuration.DOWNLOADING_SUFFIX, Configuration.INCOMPLETE_SUFFIX);
			file.renameTo(new File(newPath));
		}

		log.fine("Removing remote data sources with no local file data");
		// Collects every readable, non-hidden, finished file under the media, cache and static
		// assets folders; the purge is given this list of files that exist locally.
		List<File> availableFiles = new LinkedList<>();
		populate(config.getMediaDir(), availableFiles);
		populate(config.getCacheDir(), availableFiles);
		populate(new File(config.getStaticDir(), "targetr/assets/"), availableFiles);
		config.getDataAccess().getDataSourceDao().purgeAllRemoteExcept(availableFiles);

		log.fine("Removing data sources for media no longer used");
		// Gathers every URI that a Media item or RSS feed still points at, so data sources outside
		// this set can be purged.
		Set<String> mediaPaths = new HashSet<>();
		for (Media media : config.getDataAccess().getMediaDao().list()) {
			if (media.dataUrl != null) {
				mediaPaths.add(media.dataUrl);
			}
			if (media.imageUrl != null) {
				mediaPaths.add(media.imageUrl);
			}
			if (media.thumbUrl != null) {
				mediaPaths.add(media.thumbUrl);
			}
		}
		for (RssFeed feed : config.getDataAccess().getRssDao().list()) {
			if (feed.imageUrl != null) {
				mediaPaths.add(feed.imageUrl);
			}
			for (RssItem item : feed.getItems()) {
				if (item.media != null && item.media.url != null) {
					mediaPaths.add(item.media.url);
				}
			}
		}
		config.getDataAccess().getDataSourceDao().purgeDataSourcesExcept(mediaPaths);

		log.fine("Removing media files not referenced by data sources");
		// Matching is by file name only, so a media file is kept when any data source's local path
		// ends in the same name, whatever directory that path names.
		Set<String> mediaInUse = new HashSet<>();
		for (DataSource ds : config.getDataAccess().getDataSourceDao().list()) {
			if (ds.localFilePath != null) {
				File mediaFile = new File(ds.localFilePath);
				mediaInUse.add(mediaFile.getName());
			}
		}
		List<File> mediaFiles = new LinkedList<>();
		// Only the media directory is swept here; cache files are not deleted by this step.
		populate(config.getMediaDir(), mediaFiles);
		for (File file : mediaFiles) {
			String name = file.getName();
			if (!mediaInUse.contains(name)) {
				log.info("Removing "+file+" because no data sources refer to it.");
				file.delete();
			}
		}
		
		// Runs autoRetry once right away; autoRetry reschedules itself through retry when it
		// finishes.
		config.getSlowExecutor().execute(autoRetry);
	}

	/**
	 * Recursively adds files to entries, skipping names that start with a dot or end in the
	 * downloading or incomplete suffix; readable directories are descended rather than added.
	 */
	private void populate(File dir, List<File> entries) {
		if (dir.canRead() && dir.isDirectory()) {
			for (File file : dir.listFiles()) {
				String name = file.getName();
				if (!name.startsWith(".") && !name.endsWith(Configuration.DOWNLOADING_SUFFIX) && !name.endsWith(Configuration.INCOMPLETE_SUFFIX)) {
					if (file.canRead() && file.isDirectory()) {
						populate(file, entries);
					} else {
						entries.add(file);
					}
				}
			}
		}
	}

	public MediaFetcher getMediaFetcher() {
		return mediaFetcher;
	}

	/**
	 * Dispatches on the import URI: YouTube and Vimeo links go through metadata readers and the
	 * private overload, rtsp and hdmi streams are linked without downloading, and anything else is
	 * fetched synchronously and mapped by content type. Only the video branches save the Media;
	 * the others just fill in its fields.
	 */
	public void importMedia(String remoteImport, Media media) throws Exception {
		
		if (YouTubeRipper.isYouTube(remoteImport)) {
			// read YouTube metadata
			String videoId = YouTubeRipper.getYouTubeId(remoteImport);
			RemoteVideoMetadata metadata = youTubeReader.readMetadata(videoId);
			
			// download video content
			String youTubeFormat = config.getProperty("youTubeFormat", "22");
			log.info("Importing video format " + youTubeFormat + " from YouTube");
			int value = Integer.parseInt(youTubeFormat);
			String videoUrl = YouTubeRipper.getVideoStream(metadata.id, value, true, null);
			importMedia(metadata, media, videoUrl);
			
		} else if (VimeoRipper.isVimeo(remoteImport)) {
			// read Vimeo metadata
			String videoId = VimeoRipper.getVimeoId(remoteImport);
			RemoteVideoMetadata metadata = vimeoReader.readMetadata(videoId);
			
			// download video content
			String vimeoQuality = config.getProperty("vimeoQuality", "hd");
			log.info("Importing " + vimeoQuality + " video from Vimeo");
			String videoUrl = VimeoRipper.getVideoStream(metadata.id, vimeoQuality);
			importMedia(metadata, media, videoUrl);
			
		} else if (remoteImport.startsWith("rtsp://") || remoteImport.startsWith("hdmi://")) {
			// Live feeds are never downloaded; the URI is stored as-is with placeholder images and
			// an assumed MP4 type.
			if (media.label == null || media.label.trim().length() == 0) {
				media.label = "Remote Video Feed";
			}
			media.dataUrl = remoteImport;
			media.dataContentType = "video/mp4";
			media.imageUrl = "/assets/img/video.png";
			media.thumbUrl = "/assets/img/video_thumb.png";
		} else {
			
			// concoct a label
			if (media.label == null || media.label.trim().length() == 0) {
				URL url = new URL(remoteImport);
				media.label = url.getPath();
				if (media.label == null || media.label.contains("/")) {
					media.label = media.label.substring(media.label.lastIndexOf("/") + 1);
				}
				if (media.label == null || media.label.trim().length() == 0) {
					media.label = url.getHost();
				}
			}

			// download the media file
			DataSource ds = config.getDataAccess().getDataSourceDao().getOrAddDataSource(remoteImport);
			ds.mediaId = media.id;
			ds.importSource = remoteImport;
			doTransfer(ds);
			
			// For text/html, doTransfer removes the data source and returns without storing a
			// file, but the content type it read remains on ds, so the page is linked by its
			// remote URL.
			if (ds.contentType.startsWith("image/")) {
				media.dataUrl = null;
				media.dataContentType = null;
				media.imageUrl = ds.localUri;
				media.thumbUrl = ds.localUri;
			} else if (ds.contentType.startsWith("video/")) {
				media.dataUrl = ds.localUri;
				media.dataContentType = ds.contentType;
				media.imageUrl = "/assets/img/video.png";
				media.thumbUrl = "/assets/img/video_thumb.png";
			} else if (ds.contentType.startsWith("audio/")) {
				media.dataUrl = ds.localUri;
				media.dataContentType = ds.contentType;
				media.imageUrl = "/assets/img/audio.png";
				media.thumbUrl = "/assets/img/audio_thumb.png";
			} else if (ds.contentType.startsWith("text/html")) {
				media.dataUrl = remoteImport;
				media.dataContentType = "text/html";
				media.imageUrl = "/assets/img/html.png";
				media.thumbUrl = "/assets/img/html_thumb.png";
			} else {
				throw new IllegalArgumentException("Unsupported content type: "+ds.contentType);
			}

		}

	}

	/**
	 * Fills the Media from video metadata, downloads the thumbnail synchronously, saves the Media,
	 * then fetches the full image and the video stream in the background; each finished transfer
	 * rewrites the stored Media to point at the local copy.
	 */
	private void importMedia(RemoteVideoMetadata metadata, Media media, String videoStream) throws IOException, ObjectNotFoundException {
		media.label = metadata.title;
		media.getData().put("sourceType", metadata.type);
		media.getData().put("sourceId", metadata.id);
		
		// tie the thumbnail URL to the Media object immediately, so a download can monitor the operation
		DataSource thumbDs = config.getDataAccess().getDataSourceDao().getOrAddDataSource(metadata.thumbnail);
		thumbDs.mediaId = media.id;
		thumbDs.importSource = metadata.thumbnail;

		// download the thumbnail image, immediately
		doTransfer(thumbDs);

		// assign the download for display
		media.thumbUrl = thumbDs.localUri;
		media.imageUrl = metadata.image;
		media.dataUrl = videoStream;
		media.dataContentType = "video/mp4";
		
		// add first, so a download can monitor the operation
		config.getDataAccess().getMediaDao().set(media);

		// download the full-sized image, in the background
		asyncDoTransfer(media.imageUrl, new TransferMonitor() {
			public void transferStarted(DataSource ds) {
				ds.mediaId = media.id;
				ds.importSource = media.imageUrl;
			}
			public void transferFinished(DataSource ds) {
				try {
					// Re-reads the stored Media instead of using the captured one, so the field
					// saved by the other background transfer is not overwritten with stale values.
					Media storedMedia = config.getDataAccess().getMediaDao().get(media.id);
					storedMedia.imageUrl = ds.localUri;
					config.getDataAccess().getMediaDao().set(storedMedia);
				} catch (ObjectNotFoundException e) {
				}
			}
		});
		
		// download the item itself, in the background
		asyncDoTransfer(media.dataUrl, new TransferMonitor() {
			public void transferStarted(DataSource ds) {
				ds.mediaId = media.id;
				ds.importSource = media.dataUrl;
			}
			public void transferFinished(DataSource ds) {
				try {
					Media storedMedia = config.getDataAccess().getMediaDao().get(media.id);
					storedMedia.dataUrl = ds.localUri;
					storedMedia.dataContentType = ds.contentType;
					config.getDataAccess().getMediaDao().set(storedMedia);
				} catch (ObjectNotFoundException e) {
				}
			}
		});
	}
	
	/**
	 * Supplies the random delays that spread queued image and data syncs over time.
	 */
	private final Random random = new Random();

	public void queueDownload(Media m) {
		LinkedList<Media> media = new LinkedList<Media>();
		media.add(m);
		queueDownloads(media);
	}

	/**
	 * Schedules thumbnails first with no delay, then images and then data with random delays in
	 * [0, 2×average), i.e. 0–3999 ms for images and 0–9999 ms for data, averaging 2 s and 5 s.
	 */
	public void queueDownloads(List<Media> media) {
		for (Media m : media) {
			asyncSyncMedia(m, m.thumbUrl, 0);
		}
		for (Media m : media) {
			int delay = random.nextInt(AVERAGE_IMAGE_SYNC_DELAY * 2);
			asyncSyncMedia(m, m.imageUrl, delay);
		}
		for (Media m : media) {
			int delay = random.nextInt(AVERAGE_DATA_SYNC_DELAY * 2);
			asyncSyncMedia(m, m.dataUrl, delay);
		}
	}

	/**
	 * Skips null URIs, local assets, uploads and live streams; the text/html check uses the
	 * Media's data content type, so for an HTML media none of its three URIs is synced.
	 */
	private void asyncSyncMedia(Media m, String uri, int delay) {
		if (uri != null) {
			if (!uri.startsWith(HTTP_ASSETS_PREFIX) && !uri.startsWith("upload://") && !uri.startsWith("rtsp://")  && !uri.startsWith("hdmi://")) {
				if (m.dataContentType == null || !m.dataContentType.startsWith("text/html")) {
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							Thread.currentThread().setName("sync-media");
							try {
								DataSource ds = config.getDataAccess().getDataSourceDao().getOrAddDataSource(uri);
								ds.mediaId = m.id;
								config.getDataSourceManager().doTransfer(ds);
							} catch (Exception ex) {
								log.log(Level.WARNING, "Failed to sync " + m.id, ex);
							}
						}
					};
					config.getSlowExecutor().schedule(runnable, delay, TimeUnit.MILLISECONDS);
				}
			}
		}
	}

	public void asyncDoTransfer(String uri) {
		asyncDoTransfer(uri, null);
	}

	/**
	 * Looks up or creates the DataSource for the URI before handing it to the executor.
	 */
	public void asyncDoTransfer(String uri, final TransferMonitor callback) {
		final DataSource ds = config.getDataAccess().getDataSourceDao().getOrAddDataSource(uri);
		asyncDoTransfer(ds, callback);
	}

	/**
	 * Without a callback this just runs doTransfer. With one, if the source is already downloading
	 * or updating, it polls the state every 100 ms instead of starting a second transfer, then
	 * calls transferFinished whatever the outcome. Any exception is stored in ds.error and never
	 * propagates.
	 */
	public void asyncDoTransfer(final DataSource ds, final TransferMonitor callback) {
		config.getSlowExecutor().execute(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("media-import");
				try {
					if (callback == null) {
						doTransfer(ds);
					} else {
						callback.transferStarted(ds);
						if ("downloading".equals(ds.state)) {
							log.warning(ds.uri+" is already downloading");
							while ("downloading".equals(ds.state)) {
								Thread.sleep(100);
							}
						} else if ("updating".equals(ds.state)) {
							log.warning(ds.uri+" is already being updated");
							while ("updating".equals(ds.state)) {
								Thread.sleep(100);
							}
						} else {
							doTransfer(ds);
						}
						callback.transferFinished(ds);
					}
				} catch (Exception ex) {
					ds.error = ex.getMessage();
				}
			}
		});
	}

	/**
	 * Brings one data source up to date: returns early when the local copy is present and
	 * unexpired, on a 304 response, or when the content is text, and otherwise streams the body to
	 * disk through the other overload. IOExceptions set state "error" and are rethrown.
	 */
	public void doTransfer(DataSource ds) throws IOException, ObjectNotFoundException {
		// one transfer of a source at a time: a caller that needs the file now waits for the one
		// under way, then finds it local
		synchronized (ds) {
		
			if (!needUpdate(ds)) {
				// already up to date
				return;
			}
		
			// A source with an expiry is dynamic: its files live in the cache directory and it is
			// refetched once expired.
			boolean dynamic = ds.expiry != null;
			URL url = null;
			File incompleteFile = getIncompleteFile(ds.uri, dynamic);
			InputStream in = null;
			try {
				// Without a local URI, local peers are searched first; if the source is then
				// available, needUpdate is checked again, and a local URI with a scheme is
				// preferred over the origin URI.
				if (ds.localUri == null) {
					config.getP2PMediaFinder().searchLocalPeers(ds);
				}
				if (config.getDataAccess().getDataSourceDao().isAvailable(ds)) {
					if (!needUpdate(ds)) {
						// already up to date
						return;
					}
					if (ds.localUri != null && ds.localUri.contains("://")) {
						url = new URL(ds.localUri);
					}
				}
				// Scheme-less URIs such as a "/media/…" path can only be fetched from a peer, so
				// with no peer copy the source is marked 404 and fails.
				if (url == null && ds.uri.contains("://")) {
					url = new URL(ds.uri);
				}
				if (url == null) {
					ds.code = 404;
					ds.error = "Not found";
					throw new FileNotFoundException();
				}
			
				logTransferStart(url, ds);
			
				// track progress
				if (config.getDataAccess().getDataSourceDao().isLocal(ds)) {
					ds.state = "updating";
				} else {
					ds.state = "downloading";
				}

				// open connection
				log.info("Connecting to " + withoutUserInfo(url));
				URLConnection conn = url.openConnection();
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);

				// User info in the URL, e.g. "user:pass", is sent as an HTTP Basic Authorization
				// header in Base64.
				if (url.getUserInfo() != null) {
					String basicAuth = "Basic " + new String(Base64.encodeBytes(url.getUserInfo().getBytes()));
					conn.setRequestProperty("Authorization", basicAuth);
				}

				// A leftover incomplete file of 1048576 bytes produces "bytes=1048576-"; without
				// one, a dynamic source with a known modification time sends If-Modified-Since
				// instead.
				if (incompleteFile != null && incompleteFile.exists()) {
					log.info("Requesting Range: " + incompleteFile.length() + "-");
					conn.setRequestProperty("Range", "bytes=" + incompleteFile.length() + "-");
				} else if (dynamic && ds.modified != null) {
					log.info("Requesting If-Modified-Since: " + ds.modified);
					conn.setIfModifiedSince(ds.modified);
				}

				// Reading a header makes URLConnection connect, so the request headers must all be
				// set before this point.
				if (conn.getContentType() != null) {
					ds.contentType = conn.getContentType();
					log.fine("Content-Type: " + ds.contentType);
				}
				// Text responses are not stored: the data source is removed and the method
				// returns, leaving ds.contentType set for the caller.
				if (ds.contentType != null && ds.contentType.startsWith("text/")) {
					// this is not a media file
					log.warning("This is not a media file");
					config.getDataAccess().getDataSourceDao().remove(ds.uri, true);
					return;
				}

				if (conn.getLastModified() > 0) {
					ds.modified = conn.getLastModified();
					log.fine("Last-Modified: " + new Date(ds.modified));
				}
			
				// User imports never expire. Otherwise an expiry in the future but under 365 days
				// ahead makes the source dynamic, e.g. two days ahead keeps it in the cache;
				// anything further ahead clears the expiry so the file is kept as static media.
				if (ds.importSource != null) {
					// never set expiry dates for user imports
					ds.expiry = null;
					// The stream overload receives this updated flag and chooses its directory
					// from it.
					dynamic = ds.expiry != null;
					log.finer("dynamic="+dynamic);
				} else if (conn.getExpiration() > config.getTime()) {
					log.fine("Expires: " + new Date(conn.getExpiration()));
					if (conn.getExpiration() < config.getTime() + (1000L * 60 * 60 * 24 * 365)) {
						ds.expiry = conn.getExpiration();
					} else {
						ds.expiry = null;
					}
					dynamic = ds.expiry != null;
					log.finer("dynamic="+dynamic);
				}

				if (conn instanceof HttpURLConnection) {
					HttpURLConnection httpConn = (HttpURLConnection) conn;
					ds.code = httpConn.getResponseCode();
					log.fine("HTTP response code: " + ds.code);
					// A 304 keeps the existing local file and marks the source ready without
					// reading a body.
					if (ds.code == HttpURLConnection.HTTP_NOT_MODIFIED) {
						log.fine("Not modified response for: " + withoutUserInfo(url));
						// does not have to be modified
						ds.state = "ready";
						ds.error = null;
						return;
					}
				}

				// Progress restarts at zero and then counts every byte written, including any
				// bytes copied from a resumed partial file.
				ds.length = 0;
				ds.progress = 0;
				if (conn.getContentLength() > 0) {
					ds.length = conn.getContentLength();
					log.fine("Content-Length: " + ds.length);
				} else {
					log.fine("Content-Length: unknown");
				}
				in = conn.getInputStream();

				// save file to a local place
				doTransfer(url, conn, in, dynamic, ds);
			
			} catch (IOException ex) {
			
				if (url == null) {
					log.log(Level.WARNING, "Failed to download " + ds.uri);
				} else {
					log.log(Level.WARNING, "Failed to download " + withoutUserInfo(url), ex);
				}
				ds.state = "error";
				ds.error = formatException(ex);
				throw ex;
			
			} finally {
			
				// Runs on every path, including the early returns inside the try, so every start
				// entry in the transfer log has a matching end entry.
				try {
					in.close();
				} catch (Exception ex) {
				}
			
				logTransferEnd(url, ds);
			}
		}
	}
	
	// keeps credentials out of log messages
	private static String withoutUserInfo(URL url) {
		if (url.getUserInfo() == null) {
			return url.toExternalForm();
		}
		return url.toExternalForm().replace(url.getUserInfo() + "@", "");
	}
	
	/**
	 * E.g. an IOException with message "timeout" gives "(IOException) - timeout"; with no message
	 * only the simple class name is kept.
	 */
	private String formatException(Exception e) {
		return (e.getMessage() != null ? "("+e.getClass().getSimpleName()+") - "+e.getMessage() : e.getClass().getSimpleName());
	}
	
	/**
	 * Average random delays, in milliseconds, for data and image syncs; queueDownloads draws from
	 * twice these values.
	 */
	private static final int AVERAGE_DATA_SYNC_DELAY = 1000 * 5;

	private static final int AVERAGE_IMAGE_SYNC_DELAY = 1000 * 2;

	/**
	 * True when no local copy exists or when the source has an expiry that has been reached.
	 */
	private boolean needUpdate(DataSource ds) {
		return (!config.getDataAccess().getDataSourceDao().isLocal(ds)
				|| (ds.expiry != null && config.getTime() >= ds.expiry));
	}

	/**
	 * Writes the response body to the active file while computing its SHA-1, checks it against a
	 * hash carried in the URI, renames it to a content-named final file and records that file on
	 * the data source. On failure the partial file is kept as the incomplete file for a later
	 * resume.
	 */
	public void doTransfer(URL url, URLConnection conn, InputStream in, boolean dynamic, DataSource ds) throws IOException {
		File finalFile = null;
		File downloadFile = getActiveFile(ds.uri, dynamic);
		File incompleteFile = getIncompleteFile(ds.uri, dynamic);
		DigestOutputStream out = null;
		try {
			log.info("Transferring media to: " + downloadFile);
			MessageDigest sha1Digest = DigestTool.getDigest();
			out = new DigestOutputStream(new FileOutputStream(downloadFile), sha1Digest);
			byte[] buffer = new byte[TRANSFER_BUFFER_SIZE];

			// A 206 response means the server honoured the Range request, so the saved partial
			// bytes are copied in first; this way the digest and the final file cover the whole
			// content.
			if (conn instanceof HttpURLConnection) {
				HttpURLConnection httpConn = (HttpURLConnection) conn;
				if (httpConn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
					// resume incomplete download
					FileInputStream pin = null;
					try {
						pin = new FileInputStream(incompleteFile);
						for (int r = pin.read(buffer); r > 0; r = pin.read(buffer)) {
							out.write(buffer, 0, r);
							ds.progress += r;
						}
						pin.close();
						incompleteFile.delete();
						log.info("Resuming from: " + ds.progress);
					} finally {
						try {
							pin.close();
						} catch (Exception ex) {
						}
					}
				}
			}

			boolean notifiedPeers = false;
			for (int r = in.read(buffer); r > 0; r = in.read(buffer)) {
				out.write(buffer, 0, r);
				ds.progress += r;
				// Once more than 128 KiB (131072 bytes) has arrived, peers are told they can fetch
				// the partial download through the local p2p path; the finally block clears that
				// URI if the transfer does not finish.
				if (!notifiedPeers && ds.progress > 128 * 1024) {
					// let peers fetch the partial download
					ds.localUri = "/p2p?uri="+URLEncoder.encode(ds.uri, "utf8");
					config.getP2PMediaFinder().notifyMediaAvailable(ds);
					notifiedPeers = true;
				}
			}
			out.close();

			String sha1 = DigestTool.bytesToHexString(sha1Digest.digest());
			// Peer URIs under /cache/ or /media/ carry the content hash in their file name, so a
			// transfer from a peer is checked against it and discarded on mismatch.
			String expectedSha1 = getExpectedSha1(ds.uri);
			if (expectedSha1 != null && !expectedSha1.equals(sha1)) {
				// downloaded the wrong file!
				downloadFile.delete();
				throw new SecurityException("SHA1 media mismatch, corrupt download detected!");
			}
			// Final names come from the content hash, so identical content downloaded from two
			// URIs ends up as one file.
			finalFile = getFinalFile(sha1, ds.contentType, dynamic);
			if (finalFile != null && finalFile.exists()) {
				// already downloaded, content is the same!
				log.info("File with same binary data exists!");
				downloadFile.delete();
			} else {
				boolean success = downloadFile.renameTo(finalFile);
				if (!success) {
					log.warning("Failed to rename " + downloadFile + " to " + finalFile);
				}
			}
			if (url != null) {
				log.info("Transferred media " + withoutUserInfo(url) + " to " + finalFile + " (" + ds.contentType + ")");
			}
			String previousFilePath = ds.localFilePath;
			ds.localFilePath = finalFile.getPath();
			ds.localUri = getHttpPathForFile(finalFile, dynamic);
			ds.state = "ready";
			config.getP2PMediaFinder().notifyMediaAvailable(ds);
			
			// add our local data source
			DataSource localDataSource = ds.copy();
			localDataSource.uri = ds.localUri;
			config.getDataAccess().getDataSourceDao().add(localDataSource);
			// delete the previous file if nothing refers to it any more
			cleanup(previousFilePath);
			ds.error = null; // success
		} finally {
			try {
				out.close();
			} catch (Exception ex) {
			}
			// If the active file still exists, the transfer failed or the rename did not succeed,
			// so it becomes the incomplete file that the next attempt resumes with a Range
			// request.
			if (downloadFile != null && downloadFile.exists()) {
				log.info(downloadFile + " renamed to " + incompleteFile);
				incompleteFile.delete();
				downloadFile.renameTo(incompleteFile);
				ds.state = "incomplete";
			}
			if (ds.localUri != null && ds.localUri.startsWith("/p2p?")) {
				// only keep local branch if data exists
				ds.localUri = null;
			}
		}
	}

	/** Adds a "start" entry for this transfer to the transfer log. */
	private void logTransferStart(URL url, DataSource ds) {
		TransferLogEntry e = new TransferLogEntry();
		e.time = config.getTime();
		e.type = "start";
		e.uri = ds.uri;
		// The URL and the serving peer's MAC are recorded only when the source has a local URI,
		// i.e. when the URL may point at a peer.
		if (ds.localUri != null) {
			e.url = url.toExternalForm();
			Peer peer = config.getDataAccess().getPeerSet().getPeer(url);
			if (peer != null) {
				e.mac = peer.mac;
			}
		}
		transferLog.addEntry(e);
	}
	
	/**
	 * Records the end of a transfer with the URL when one was chosen, the last response code and
	 * the number of bytes counted in progress.
	 */
	private void logTransferEnd(URL url, DataSource ds) {
		TransferLogEntry e = new TransferLogEntry();
		e.time = config.getTime();
		e.type = "end";
		e.uri = ds.uri;
		if (url != null) {
			e.url = url.toExternalForm();
			Peer peer = config.getDataAccess().getPeerSet().getPeer(url);
			if (peer != null) {
				e.mac = peer.mac;
			}
		}
		e.code = ds.code;
		e.size = ds.progress;
		transferLog.addEntry(e);
	}
	
	public TransferLog getTransferLog() {
		return transferLog;
	}

	/**
	 * For /cache/ or /media/ URIs, returns the file name before its first dot when it is exactly
	 * 40 characters long, e.g. a 40-character name followed by ".mp4"; shorter names and other
	 * URIs return null.
	 */
	private String getExpectedSha1(String uri) {
		if (uri == null) {
			return null;
		} else if (uri.startsWith(HTTP_CACHE_PREFIX) || uri.startsWith(HTTP_MEDIA_PREFIX)) {
			int idx = uri.lastIndexOf("/");
			String s = uri.substring(idx + 1, uri.indexOf(".", idx));
			if (s.length() == 40) {
				return s;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Partial files are named by the SHA-1 of the URI, so the same URI always maps to the same
	 * partial file and a download can resume after a restart.
	 */
	public File getActiveFile(String uri, boolean dynamic) {
		String sha1 = DigestTool.getSha1String(uri);
		File file = dynamic ? config.getCacheDir() : config.getMediaDir();
		return new File(file, sha1 + Configuration.DOWNLOADING_SUFFIX);
	}

	public File getIncompleteFile(String uri, boolean dynamic) {
		String sha1 = DigestTool.getSha1String(uri);
		File file = dynamic ? config.getCacheDir() : config.getMediaDir();
		return new File(file, sha1 + Configuration.INCOMPLETE_SUFFIX);
	}

	/**
	 * The extension comes from the content type, falling back to ".dat" when the type has no known
	 * extension.
	 */
	public File getFinalFile(String sha1, String type, boolean dynamic) {
		File file = dynamic ? config.getCacheDir() : config.getMediaDir();
		// based on content-type
		String suffix = ContentTypeTool.get().lookupExtension(type);
		// default if not known
		if (suffix == null) {
			suffix = ".dat";
		}
		return new File(file, sha1 + suffix);
	}

	/**
	 * E.g. a final file named after its hash with ".mp4" becomes "/media/" plus that name, or
	 * "/cache/" plus that name when dynamic.
	 */
	public String getHttpPathForFile(File finalFile, boolean dynamic) {
		return (dynamic ? HTTP_CACHE_PREFIX : HTTP_MEDIA_PREFIX) + finalFile.getName();
	}
	
	// clean up data from old data sources no longer in use
	private void cleanup(String localFilePath) {
		if (localFilePath != null) {
			// A null result means no data source refers to the file any more.
			DataSource ds = config.getDataAccess().getDataSourceDao().searchLocalFile(localFilePath);
			if (ds == null) {
				// local file is unused
				log.info("Deleting " + localFilePath);
				new File(localFilePath).delete();
			}
		}
	}
	
	/**
	 * Five minutes between retry passes.
	 */
	private static final int RETRY_DELAY = 1000 * 60 * 5;
	
	private ScheduledFuture<?> retryer;

	/**
	 * Retries every data source that has no local file, is not in transfer and did not fail with a
	 * 4xx code; e.g. code 404 gives 404/100 = 4 and is skipped, while 0 or 503 is retried. It then
	 * schedules its next pass.
	 */
	private Runnable autoRetry = new Runnable() {
		@Override
		public void run() {
			List<String> uris = config.getDataAccess().getDataSourceDao().listUris();
			for (String uri : uris) {
				DataSource ds = config.getDataAccess().getDataSourceDao().get(uri);
				if (ds != null) {
					if (!"downloading".equals(ds.state) && !"updating".equals(ds.state)) {
						boolean hasLocal = ds.localFilePath != null;
						boolean clientError = (ds.code / 100) == 4;
						if (!hasLocal && !clientError) {
							try {
								log.log(Level.INFO, "Retrying transfer of " + ds.uri);
								doTransfer(ds);
							} catch (Exception ex) {
								log.log(Level.WARNING, "Retry transfer of " + ds.uri + " failed", ex);
							}
						}
					}
				}
			}
			retry(RETRY_DELAY);
		}
	};

	/**
	 * Cancels any pending pass without interrupting a running one, then schedules autoRetry after
	 * the given delay in milliseconds.
	 */
	public void retry(int delay) {
		if (retryer != null) {
			retryer.cancel(false);
		}
		retryer = config.getSlowExecutor().schedule(autoRetry, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * 32 KiB copy buffer, used both for the network stream and for copying a resumed partial file.
	 */
	private static final int TRANSFER_BUFFER_SIZE = 1024 * 32;

	/**
	 * Connect and read timeouts of 10 s and 20 s; a timeout surfaces as an IOException and marks
	 * the source as "error".
	 */
	private static final int CONNECT_TIMEOUT = 1000 * 10;

	private static final int READ_TIMEOUT = 1000 * 20;

}
