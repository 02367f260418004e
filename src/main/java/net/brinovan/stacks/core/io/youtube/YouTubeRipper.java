/*
 * Recognises YouTube links, extracts the video id, and resolves a direct stream URL from the
 * get_video_info service. getVideoStream downloads the info reply as text and splits it into a
 * key/value map with toMap, then checks for a failure status. Next it pairs each entry of the
 * comma-separated format list with the same-position entry of the stream map, building a
 * VideoStream from each. The desired format number is matched exactly, or, with fallback, the
 * highest lower format is chosen.
 */
package net.brinovan.stacks.core.io.youtube;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class YouTubeRipper {

	/**
	 * The video id is appended directly after this prefix.
	 */
	final static String YOUTUBE_VIDEO_INFORMATION_URL = "http://www.youtube.com/get_video_info?&video_id=";

	private static final Logger log = Logger.getLogger(YouTubeRipper.class.getName());
	
	/**
	 * The embed form is a substring test, so it may appear anywhere in raw; the other four forms
	 * must start the string.
	 */
	public static boolean isYouTube(String raw) {
		return raw.startsWith("http://www.youtube.com/") || raw.startsWith("https://www.youtube.com/") || raw.startsWith("http://m.youtube.com/") || raw.startsWith("https://m.youtube.com/") || raw.contains("http://www.youtube.com/embed");
	}

	public static String getYouTubeId(String raw) {

		String youTubeEmbed = "://www.youtube.com/embed/";
		int urlStart = raw.indexOf(youTubeEmbed);
		if (urlStart > -1) {
			return (readId(raw.substring(urlStart + youTubeEmbed.length())));
			
		}
		
		String youTube = ".youtube.com/";
		urlStart = raw.indexOf(youTube);
		if (urlStart < 0) return null;
		
		// The search starts at the domain, so any "v=" before it is ignored.
		urlStart = raw.indexOf("v=", urlStart);
		if (urlStart < 0) return null;
		
		return readId(raw.substring(urlStart + 2));		
	}
	
	/**
	 * Keeps the longest prefix made of letters, digits, '-' and '_', stopping at the first other
	 * character; the result is empty when s starts with such a character.
	 */
	private static String readId(String s) {
		int i;
		for (i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!(((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9')) || (c == '-') || (c == '_'))) {
				break;
			}
		}
		return s.substring(0, i);
	}

    /**
     * Returns the chosen stream URL. It throws IOException with the service's reason on a "fail"
     * status, and FileNotFoundException when fmt_list is absent or no format qualifies. userAgent
     * is sent only when non-null.
     */
    public static String getVideoStream(String videoId, int desiredFormat, boolean fallback, String userAgent) throws IOException {
        
        BufferedReader reader = null;
        try {
            final URL url = new URL(YOUTUBE_VIDEO_INFORMATION_URL + videoId);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            
            StringBuilder bill = new StringBuilder();
            // The reply is read as UTF-8 and rejoined with newlines; toMap trims each value before
            // decoding, so the added trailing newline does not reach the last value.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf8"));

            String line = reader.readLine();
            while (line != null ) {
                bill.append(line);
                bill.append("\n");
                line = reader.readLine();
            }

            String raw = bill.toString();

            Map<String, String[]> mainArgs = toMap(raw);

            // A "fail" status becomes an IOException whose message is the reason cut before its
            // first '<', dropping any markup after it; a '<' at position 0 leaves the reason
            // whole.
            if (mainArgs.containsKey("status") && "fail".equals(mainArgs.get("status")[0])) {
                String plainReason = mainArgs.get("reason")[0];
                int idx = plainReason.indexOf("<");
                if (idx > 0) plainReason = plainReason.substring(0, idx);
                throw new IOException(plainReason);
            }

            if (!mainArgs.containsKey("fmt_list")) {
                throw new FileNotFoundException("YouTube stream can not be found");
            }

            String formatsRawList = mainArgs.get("fmt_list")[0];
            String streamsRawList = mainArgs.get("url_encoded_fmt_stream_map")[0];

            if (formatsRawList == null || streamsRawList == null) {
                return null;
            }

            // The lists are positional: the i-th format entry describes the i-th stream entry.
            String[] formatsRaw = formatsRawList.split(",");
            String[] streamsRaw = streamsRawList.split(",");

            ArrayList<VideoStream> streams = new ArrayList<>();
            for (int i = 0; i < formatsRaw.length; i++) {
                streams.add(new VideoStream(formatsRaw[i], streamsRaw[i]));
            }

            VideoStream best = null;

            // Streams are scanned in reply order, and an exact match ends the scan at once. With
            // fallback, the highest format below desiredFormat is kept, so desired 22 over formats
            // 43, 18, 5 gives 18; a format above the desired number is never chosen.
            for (VideoStream s : streams) {
                if (s.format == desiredFormat) {
                    best = s;
                    break;
                }
                if (fallback) {
                    if (s.format < desiredFormat) {
                        if (best == null || s.format > best.format) {
                            best = s;
                        }
                    }
                }
            }

            if (best == null) {
                throw new FileNotFoundException("YouTube stream can not be found");
            }
            return best.streamUrl;

        } finally {
            // Closing is best effort; when the failure came before reader was assigned, the null
            // dereference is caught here as well.
            try {
                reader.close();
            } catch (Exception e) {
            }

        }
    }

	/**
	 * Splits on '&' into key/value pairs, URL-decoding only the value and wrapping it in a
	 * one-element array, so a repeated key keeps its last value. For example,
	 * "status=ok&fmt_list=22%2F1280x720" maps fmt_list to "22/1280x720".
	 */
	private static Map<String, String[]> toMap(String urlEncodedMap) {

		Map<String, String[]> parameterMap = new HashMap<String, String[]>();
		StringTokenizer tokenizer = new StringTokenizer(urlEncodedMap, "&");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();

			int idx = token.indexOf("=");
			// Only tokens whose '=' sits at index 2 or later are kept, so one-character keys and
			// tokens without '=' are dropped.
			if (idx > 1) {
				String key = token.substring(0, idx).trim();
				String value = urlDecode(token.substring(idx + 1).trim());

				parameterMap.put(key, new String[] { value });
			}

		}

		return parameterMap;
	}

	/**
	 * Java requires every JVM to support UTF-8, so the checked exception is rewrapped rather than
	 * declared.
	 */
	private static String urlDecode(String s) {
		try {
			return (URLDecoder.decode(s, "utf8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * One format number and URL, built from an fmt_list entry and its same-position stream-map
	 * entry.
	 */
	private static class VideoStream {

		public int format;
		public String streamUrl;

		public VideoStream(String format, String streamData) {
			log.finer("YouTube stream data: " + streamData);
			Map<String, String[]> map = toMap(streamData);
			// The signature is read from "sig" when present, otherwise from "signature".
			String sig = null;
			if (map.get("sig") != null) {
				sig = map.get("sig")[0];
			}
			if (sig == null) {
				if (map.get("signature") != null) {
					sig = map.get("signature")[0];
				}
			}
			// Only the number before the first '/' is kept, so "22/1280x720/9/0/115" gives 22; a
			// non-numeric start throws NumberFormatException.
			this.format = Integer.parseInt(format.split("/")[0]);
			// The decoded url value gets the signature appended as an extra query parameter.
			this.streamUrl = map.get("url")[0] + "&signature=" + sig;
		}

	}
	
}
