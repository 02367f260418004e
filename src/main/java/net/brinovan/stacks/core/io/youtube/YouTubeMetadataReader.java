/*
 * Fetches a YouTube video's JSON feed entry over HTTPS and maps it onto a shared
 * RemoteVideoMetadata. readMetadata reads the reply into bytes and binds it as YouTubeRoot with
 * the configured plain serialiser. It then copies the title and description. From the thumbnail
 * list it takes the largest by area as the image and the one named "default" as the thumbnail.
 */
package net.brinovan.stacks.core.io.youtube;

import java.net.URL;
import java.util.List;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.io.StreamUtil;
import net.brinovan.stacks.core.net.DataSourceManager;
import net.brinovan.stacks.core.shared.dto.RemoteVideoMetadata;

public class YouTubeMetadataReader {

	/**
	 * Log records go under DataSourceManager's logger name, not this class's.
	 */
	private static final Logger log = Logger.getLogger(DataSourceManager.class
			.getName());
	
	private final Configuration config;

	public YouTubeMetadataReader(Configuration config) {
		this.config = config;
	}

	public RemoteVideoMetadata readMetadata(String id) throws Exception {
		URL url = new URL(getEndpoint(id));
		log.info("Connecting to : " + url.toExternalForm());
		
		byte[] data = StreamUtil.readAll(url.openStream());
		YouTubeRoot root = config.getPlainSerialiser().fromBytes(data, YouTubeRoot.class);
		
		RemoteVideoMetadata rval = new RemoteVideoMetadata();
		
		rval.type = "YouTube";
		// The id is taken from the caller, not from the reply.
		rval.id = id;
		rval.title = root.entry.title.$t;
		rval.description = root.entry.media$group.media$description.$t;
		rval.image = getImage(root.entry.media$group.media$thumbnail);
		rval.thumbnail = getThumbnail(root.entry.media$group.media$thumbnail);
		
		return rval;
	}

	/**
	 * Falls back to the first listed thumbnail when none is named "default"; an empty list makes
	 * get(0) throw.
	 */
	private String getThumbnail(List<YouTubeMediaThumbnail> media$thumbnail) {
		for (YouTubeMediaThumbnail tn : media$thumbnail) {
			if ("default".equals(tn.yt$name)) return tn.url;
		}
		return media$thumbnail.get(0).url;
	}

	/**
	 * Compares by width times height and keeps the first of equal areas, so 480x360 (172800) beats
	 * 120x90 (10800). An empty list leaves largest null, and dereferencing it throws
	 * NullPointerException.
	 */
	private String getImage(List<YouTubeMediaThumbnail> media$thumbnail) {
		YouTubeMediaThumbnail largest = null;
		for (YouTubeMediaThumbnail tn : media$thumbnail) {
			int size = tn.width * tn.height;
			if (largest == null || size > (largest.width * largest.height)) {
				largest = tn;
			}
		}
		return largest.url;
	}

	private String getEndpoint(String id) {
		return "https://gdata.youtube.com/feeds/api/videos/" + id + "?v=2&alt=json";
	}

}
