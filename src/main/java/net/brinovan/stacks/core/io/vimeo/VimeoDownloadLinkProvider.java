package net.brinovan.stacks.core.io.vimeo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.logging.Logger;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Finds the direct link to a Vimeo video file in the player configuration of the video, whose
 * request.files.h264 entry holds a url for each quality ("hd", "sd", "mobile").
 */
public class VimeoDownloadLinkProvider {

	private static final Logger log = Logger.getLogger(VimeoDownloadLinkProvider.class.getName());

	private final String videoId;

	public VimeoDownloadLinkProvider(String videoId) {
		this.videoId = videoId;
	}

	public String getVimeoId() {
		return videoId;
	}

	/**
	 * @param quality "hd", "sd" or "mobile"
	 * @return the url of the file in that quality
	 * @throws IOException when the configuration cannot be read or has no file of that quality
	 */
	public String generateDownloadLink(String quality) throws IOException {
		URL url = new URL("https://player.vimeo.com/video/" + videoId + "/config");
		log.info("Connecting to : " + url.toExternalForm());
		InputStream in = url.openStream();
		JsonNode root;
		try {
			root = new ObjectMapper().readTree(in);
		} finally {
			in.close();
		}
		JsonNode link = root.path("request").path("files").path("h264").path(quality).path("url");
		if (!link.isTextual()) {
			throw new IOException("No " + quality + " file for Vimeo video " + videoId);
		}
		return link.getTextValue();
	}
}
