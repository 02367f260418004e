/*
 * Fetches a Vimeo video's JSON description over HTTP and maps its first entry onto a shared
 * RemoteVideoMetadata. readMetadata builds the endpoint URL from the id and reads the whole reply
 * into bytes. It then binds the bytes as a VimeoRoot list with the configured plain serialiser and
 * copies fields across, with the small thumbnail becoming the thumbnail and the large one the
 * image.
 */
package net.brinovan.stacks.core.io.vimeo;

import java.net.URL;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.io.StreamUtil;
import net.brinovan.stacks.core.net.DataSourceManager;
import net.brinovan.stacks.core.shared.dto.RemoteVideoMetadata;

public class VimeoMetadataReader {

	/**
	 * Log records go under DataSourceManager's logger name, not this class's.
	 */
	private static final Logger log = Logger.getLogger(DataSourceManager.class.getName());
	
	private final Configuration config;

	public VimeoMetadataReader(Configuration config) {
		this.config = config;
	}

	public RemoteVideoMetadata readMetadata(String id) throws Exception {
		URL url = new URL(getEndpoint(id));
		log.info("Connecting to : " + url.toExternalForm());
		
		byte[] data = StreamUtil.readAll(url.openStream());
		VimeoRoot root = config.getPlainSerialiser().fromBytes(data, VimeoRoot.class);
		
		RemoteVideoMetadata rval = new RemoteVideoMetadata();
		
		rval.type = "Vimeo";
		// Only the first list entry is read; an empty reply list makes get(0) throw
		// IndexOutOfBoundsException.
		rval.id = root.get(0).id;
		rval.title = root.get(0).title;
		rval.description = root.get(0).description;
		rval.thumbnail = root.get(0).thumbnail_small;
		rval.image = root.get(0).thumbnail_large;
		
		return rval;
	}

	private String getEndpoint(String id) {
		return "http://vimeo.com/api/v2/video/"+id+".json";
	}

}
