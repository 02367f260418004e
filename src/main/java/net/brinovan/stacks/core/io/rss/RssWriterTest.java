package net.brinovan.stacks.core.io.rss;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import net.brinovan.stacks.core.shared.dto.rss.RssFeed;
import net.brinovan.stacks.core.shared.dto.rss.RssItem;
import net.brinovan.stacks.core.shared.dto.rss.RssMedia;

import org.xml.sax.SAXException;

/**
 * Test harness for RSS writer encoding. Don't remove this. Allows you to test
 * generating an RSS feed from the data model classes.
 * 
 *
 */
public class RssWriterTest {

	/**
	 * Manual harness. It builds a one-item feed with media and prints the XML, which should show
	 * both enclosure and media:content.
	 */
	public static void main(String args[]) throws IOException, SAXException, ParserConfigurationException {
		RssFeed feed = new RssFeed();
		feed.title = "Test title";
		RssItem item = new RssItem();
		item.title = "Test title";
		item.media = new RssMedia();
		// Setting duration makes the optional duration attribute appear on media:content.
		item.media.duration = 10f;
		item.media.type = "image/jpg";
		item.media.url = "http://www.example.com/image.jpg";
		
		feed.getItems().add(item);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		RssWriter writer = new RssWriter(bos);
		writer.write(feed);
		
		// toString decodes with the platform charset. The test data is ASCII, so it matches the
		// UTF-8 output.
		System.out.println(bos.toString());
	}
}
