/*
 * Static helpers that recognise Vimeo links by prefix, pull the numeric video id out of one, and
 * pass stream lookup to VimeoDownloadLinkProvider.
 */
package net.brinovan.stacks.core.io.vimeo;

import java.io.IOException;
import java.text.ParseException;

public class VimeoRipper {

	public static boolean isVimeo(String raw) {
		return raw.startsWith("http://vimeo.com/") || raw.startsWith("https://vimeo.com/");
	}

	public static String getVimeoId(String raw) {

		// the id is the last numeric path segment
		String[] segments = raw.split("/");
		for (int i = segments.length - 1; i >= 0; i--) {
			try {
				Integer.parseInt(segments[i]);
				return segments[i];
			} catch (Exception ex) {
			}
		}

		// Null when no segment is numeric.
		return null;
	}

	public static String getVideoStream(String videoId, String quality) throws IOException, ParseException {
		return new VimeoDownloadLinkProvider(videoId).generateDownloadLink("hd");
	}

}
