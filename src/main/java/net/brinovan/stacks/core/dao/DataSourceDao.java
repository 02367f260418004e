/*
 * Tracks resources by URI, each DataSource recording where a local copy lives, its download state
 * and an optional expiry. add and getOrAddDataSource register sources without replacing one that
 * is already on disk or downloading. The purge and remove methods prune the map, and
 * networkVisibleUrl turns a source into a URL peers can fetch. Methods here lock the map itself
 * whenever they touch it, and config must be set before anything checks expiry or builds a URL.
 */
package net.brinovan.stacks.core.dao;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.shared.dto.DataSource;
import net.brinovan.stacks.core.shared.dto.Peer;

public class DataSourceDao {

	private static final Logger log = Logger.getLogger(DataSourceDao.class.getName());

	/**
	 * Map of URI to DataSource
	 */
	public Map<String, DataSource> storage = new HashMap<String, DataSource>();

	private transient Configuration config;

	public void setConfiguration(Configuration config) {
		this.config = config;
	}

	/**
	 * Entries whose local file is among files are marked ready with the file's length and kept
	 * unless expired. Any other entry is removed only if its uri contains "://", so an entry with
	 * a plain path uri survives even without a local file.
	 */
	public void purgeAllRemoteExcept(Collection<File> files) {
		Map<String, File> available = new HashMap<String, File>();
		for (File file : files) {
			available.put(file.getPath(), file);
		}
		synchronized (storage) {
			// Keys are snapshotted so entries can be removed while looping.
			List<String> uris = new LinkedList<String>(storage.keySet());
			for (String uri : uris) {
				DataSource ds = storage.get(uri);
				if (ds != null) {
					File f = available.get(ds.localFilePath);
					if (f != null) {
						ds.code = 200;
						ds.state = "ready";
						ds.length = f.length();
						ds.progress = ds.length;
						// A null expiry never expires.
						if (ds.expiry == null || ds.expiry > config.getTime()) {
							continue;
						}
					}
				}
				if (uri.contains("://")) {
					log.info("Removing data source " + ds.uri + " because we dont have a local version.");
					storage.remove(uri);
				}
			}
		}
	}

	/**
	 * Keeps exactly the entries whose uri appears in mediaPaths; everything else is removed.
	 */
	public void purgeDataSourcesExcept(Collection<String> mediaPaths) {
		synchronized (storage) {
			List<String> uris = new LinkedList<String>(storage.keySet());
			for (String uri : uris) {
				DataSource ds = storage.get(uri);
				if (ds != null && mediaPaths.contains(ds.uri)) {
					continue;
				}
				log.info("Removing datasource " + ds.uri + " because media no longer references it.");
				storage.remove(uri);
			}
		}
	}

	public void add(DataSource ds) {
		if (ds.uri == null) {
			throw new NullPointerException("All data sources must have a URI");
		}
		// Expired sources are dropped silently, and a stored source that is on disk or downloading
		// wins over the new one; otherwise the new one replaces any stored entry.
		if (isExpired(ds)) {
			return;
		}
		DataSource storedDs = get(ds.uri);
		if (isLocal(storedDs) || isDownloading(storedDs)) {
			return;
		}
		synchronized (storage) {
			storage.put(ds.uri, ds);
		}
	}

	public synchronized DataSource getOrAddDataSource(String uri) {
		// Unwraps proxy URLs built by networkVisibleUrl, looping for nested wrapping:
		// "/p2p?uri=%2Fp2p%3Furi%3Dabc" decodes to "/p2p?uri=abc", then to "abc".
		while (uri.startsWith("/p2p?uri=")) {
			try {
				uri = URLDecoder.decode(uri.substring(9), "utf8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		DataSource ds = get(uri);
		if (ds == null) {
			ds = new DataSource();
			ds.uri = uri;
			add(ds);
		}
		return ds;
	}

	public DataSource get(String uri) {
		synchronized (storage) {
			return storage.get(uri);
		}
	}

	public boolean isLocal(DataSource ds) {
		// Local means a localUri beginning with "/" and a localFilePath that exists on disk now;
		// isAvailable only needs a localUri.
		if (ds == null || ds.localUri == null || !ds.localUri.startsWith("/") || ds.localFilePath == null) {
			return false;
		}
		return new File(ds.localFilePath).exists();
	}

	public boolean isDownloading(DataSource ds) {
		return ds != null && "downloading".equals(ds.state) && ds.localUri != null;
	}

	public boolean isExpired(DataSource ds) {
		return ds == null || (ds.expiry != null && ds.expiry <= config.getTime());
	}

	public boolean isAvailable(DataSource ds) {
		return ds != null && ds.localUri != null;
	}

	public String networkVisibleUrl(DataSource ds) {
		Peer me = config.getLocalScreen().getMe();
		String s;
		// A local source is served by its own path; any other is wrapped as /p2p?uri= followed by
		// the encoded uri, which getOrAddDataSource unwraps.
		if (isLocal(ds)) {
			s = "http://" + me.host + ":" + me.port + ds.localUri;
		} else {
			try {
				String uri = URLEncoder.encode(ds.uri, "utf8");
				s = "http://" + me.host + ":" + me.port + "/p2p?uri=" + uri;
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		return s;
	}

	public DataSourceDao copy() {
		return copyTo(new DataSourceDao());
	}

	DataSourceDao copyTo(DataSourceDao clone) {
		synchronized (storage) {
			for (Map.Entry<String, DataSource> e : storage.entrySet()) {
				clone.storage.put(e.getKey(), e.getValue().copy());
			}
		}
		return clone;
	}

	/**
	 * Linear scan that returns the first source with that local path, or null.
	 */
	public DataSource searchLocalFile(String localFilePath) {
		synchronized (storage) {
			for (DataSource each : storage.values()) {
				if (localFilePath.equals(each.localFilePath)) {
					return each;
				}
			}
			return null;
		}
	}

	public void remove(String uri, boolean deleteData) {
		DataSource ds = get(uri);
		if (ds != null) {
			if (deleteData && ds.localFilePath != null) {
				boolean deleted = new File(ds.localFilePath).delete();
				if (deleted) {
					log.info("Deleted " + ds.localFilePath);
				}
			}
			synchronized (storage) {
				storage.remove(uri);
			}
		}
		// Sources whose localUri is the removed uri are removed too, recursively and without
		// deleting files: if A's localUri equals B's uri, removing B also removes A.
		List<String> detached = new LinkedList<String>();
		synchronized (storage) {
			for (DataSource ds2 : storage.values()) {
				if (uri.equals(ds2.localUri)) {
					detached.add(ds2.uri);
				}
			}
		}
		for (String detachedUri : detached) {
			log.info("Removing datasource " + detachedUri);
			remove(detachedUri, false);
		}
	}

	/**
	 * Clears the media link but keeps the source.
	 */
	public void unlinkMedia(String mediaId) {
		synchronized (storage) {
			for (DataSource ds : storage.values()) {
				if (mediaId.equals(ds.mediaId)) {
					ds.mediaId = null;
				}
			}
		}
	}

	public List<String> listUris() {
		synchronized (storage) {
			return new LinkedList<String>(storage.keySet());
		}
	}

	public List<DataSource> list() {
		List<DataSource> list = new LinkedList<DataSource>();
		synchronized (storage) {
			for (DataSource ds : storage.values()) {
				list.add(ds.copy());
			}
		}
		return list;
	}

	public List<DataSource> getActiveAndErrored() {
		List<DataSource> list = new LinkedList<DataSource>();
		synchronized (storage) {
			for (DataSource ds : storage.values()) {
				// Collects sources in the downloading, updating or error state.
				if ("downloading".equals(ds.state)) {
					list.add(ds.copy());
				} else if ("updating".equals(ds.state)) {
					list.add(ds.copy());
				} else if ("error".equals(ds.state)) {
					list.add(ds.copy());
				}
			}
		}
		return list;
	}
}
