/*
 * Manual runner that extracts the id from a fixed watch link, asks for format 22 with fallback and
 * a custom user agent, and prints the stream URL or the stack trace.
 */
package net.brinovan.stacks.core.io.youtube;

import java.io.IOException;

public class YouTubeRipperTest {

	public static void main(String[] args) {
		String youTube = "http://www.youtube.com/watch?v=PGoCtJzPHkU";
		String youTubeVideoId = YouTubeRipper.getYouTubeId(youTube);
		
        int format = 22;
        
        String stream;
		try {
			stream = YouTubeRipper.getVideoStream(youTubeVideoId, format, true, "TargetR");
			System.out.println(stream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}
	
}
