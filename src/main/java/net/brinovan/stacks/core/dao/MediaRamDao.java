/*
 * In-memory Media store that runs a pending remote import when a media item is saved. When items
 * are cleaned up, it deletes any data source that no stored item still names, taking the URL
 * references from storage as it stands when cleanup runs.
 */
package net.brinovan.stacks.core.dao;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.shared.dto.Media;

public class MediaRamDao extends RamDao<Media> {
	private static final Logger log = Logger.getLogger(MediaRamDao.class.getName());

	@Override
	public void setConfiguration(Configuration config) {
		this.config = config;
		// Clear a stored duration of 10000 from videos
		synchronized (storage) {
			for (Media m : storage.values()) {
				if (m.dataContentType != null && m.dataContentType.startsWith("video/")) {
					if (m.duration != null && m.duration.intValue() == 10000) {
						m.duration = null;
					}
				}
			}
		}
	}

	@Override
	public Media set(Media m) {
		// remoteImport is cleared before the first save so the stored item no longer carries it;
		// the item is saved again after the import attempt, even when that attempt fails and only
		// prints the error.
		String remoteImport = m.remoteImport;
		m.remoteImport = null;
		m = super.set(m);
		if (remoteImport != null) {
			log.info("Importing: " + remoteImport);
			try {
				config.getDataSourceManager().importMedia(remoteImport, m);
			} catch (Exception e) {
				e.printStackTrace();
			}
			m = super.set(m);
		}
		return m;
	}

	@Override
	void cleanup(Media m) {
		List<Media> list = new LinkedList<Media>();
		list.add(m);
		cleanup(list, true);
	}

	@Override
	void cleanup(List<Media> list, boolean removeFromSequences) {
		// Built from current storage: if an item being cleaned up is still stored, its own URLs
		// count as referenced and none of its files are deleted.
		Set<String> set = buildUriSet();
		for (Media m : list) {
			if (removeFromSequences) {
				config.getDataAccess().getSequenceDao().removeMedia(m.id);
			}
			DataSourceDao sources = config.getDataAccess().getDataSourceDao();
			if (m.thumbUrl != null && !set.contains(m.thumbUrl)) {
				log.fine("Last reference to " + m.thumbUrl + " removed");
				sources.remove(m.thumbUrl, true);
			}
			if (m.imageUrl != null && !set.contains(m.imageUrl)) {
				log.fine("Last reference to " + m.imageUrl + " removed");
				sources.remove(m.imageUrl, true);
			}
			if (m.dataUrl != null && !set.contains(m.dataUrl)) {
				log.fine("Last reference to " + m.dataUrl + " removed");
				sources.remove(m.dataUrl, true);
			}
			// Any remaining source linked to this media id keeps existing but loses the link.
			sources.unlinkMedia(m.id);
		}
	}

	private Set<String> buildUriSet() {
		Set<String> set = new HashSet<String>();
		synchronized (storage) {
			for (Media m : storage.values()) {
				if (m.thumbUrl != null) {
					set.add(m.thumbUrl);
				}
				if (m.imageUrl != null) {
					set.add(m.imageUrl);
				}
				if (m.dataUrl != null) {
					set.add(m.dataUrl);
				}
			}
		}
		return set;
	}

	@Override
	public MediaRamDao copy() {
		return (MediaRamDao) copyTo(new MediaRamDao());
	}

}
