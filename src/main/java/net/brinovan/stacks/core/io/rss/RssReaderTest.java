package net.brinovan.stacks.core.io.rss;

import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import net.brinovan.stacks.core.shared.dto.rss.RssFeed;

import org.xml.sax.SAXException;

/**
 * Test harness for RSS reader encoding. Don't remove this. Allows you to test
 * reading of an RSS feed and see the results.
 * 
 *
 */
public class RssReaderTest {

	/**
	 * Manual harness. It needs network access and prints the parsed feed using RssFeed's toString.
	 */
	public static void main(String args[]) throws IOException, SAXException, ParserConfigurationException {
		// Test reading a RSS feed into a RssFeed object
		URL url = new URL("http://feeds.bbci.co.uk/news/rss.xml");
		// read() closes the stream opened here.
		RssReader reader = new RssReader(url.openStream());
		RssFeed feed = reader.read();
		System.out.println(feed);
	}
}
