/*
 * Parses an RSS document with a SAX parser into an RssFeed, with this object acting as the event
 * handler. read() drives the parse: startElement creates the feed, items and media as tags open,
 * characters gathers text into a shared buffer, and endElement copies the trimmed buffer into the
 * field named by the closing tag. The current item and the image flag decide whether title and
 * link belong to an item, the channel image or the channel itself. Each instance consumes its
 * stream once and closes it.
 */
package net.brinovan.stacks.core.io.rss;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.brinovan.stacks.core.shared.dto.rss.RssFeed;
import net.brinovan.stacks.core.shared.dto.rss.RssItem;
import net.brinovan.stacks.core.shared.dto.rss.RssMedia;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a RSS feed into a model object
 * 
 *
 */
public class RssReader extends DefaultHandler {

	/**
	 * Stays null until a channel tag opens; read() treats a null feed as unreadable input.
	 */
	private RssFeed rssFeed;
	/**
	 * Item currently open, or null between items; endElement uses it to route title, link,
	 * description and pubDate.
	 */
	private RssItem item;
	/**
	 * Buffer that characters appends to and that endElement empties after each closing tag inside
	 * a channel.
	 */
	private StringBuilder text;
	/**
	 * True between the image open and close tags, so title, link and url go to the feed's image
	 * fields.
	 */
	private boolean imgStatus;
	
	private InputStream in;
	
	public RssReader(InputStream in) {
		this.in = in;
		text = new StringBuilder();
	}
	
	/**
	 * Reads the RSS feed and returns the result.
	 * @return RSS feed from input
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public RssFeed read() throws IOException, SAXException, ParserConfigurationException {
		// The finally block closes the stream whether parsing succeeds or throws.
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Do not resolve external entities or DTDs from untrusted feeds
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser sp = spf.newSAXParser();
			sp.parse(in, this);
		}
		finally {
			try {
				in.close();
			}
			catch (Exception e) {}
		}
		// A well-formed document with no channel element, such as an Atom feed, parses without
		// error but leaves the feed null.
		if (rssFeed == null) {
			throw new IOException("Unreadable RSS feed");
		}
		return rssFeed;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Tag names are compared ignoring case. A second channel tag replaces the feed built so
		// far.
		if (qName.equalsIgnoreCase("channel")) {
			this.rssFeed = new RssFeed();
		}
		else if (qName.equalsIgnoreCase("item") && rssFeed != null) {
			item = new RssItem();
			rssFeed.getItems().add(item);
		}
		else if (qName.equalsIgnoreCase("image") && rssFeed != null) {
			imgStatus = true;
		}
		else if (qName.equalsIgnoreCase("enclosure") && item != null) {
			// Only the first enclosure is kept, whereas media:content overwrites any earlier
			// media.
			if (item.media == null) {
				item.media = new RssMedia();
				item.media.url = attributes.getValue("url");
				item.media.type = attributes.getValue("type");
			}
		}
		else if (qName.equalsIgnoreCase("media:content") && item != null) {
			item.media = new RssMedia();
			item.media.url = attributes.getValue("url");
			item.media.type = attributes.getValue("type");
			// A missing or non-numeric duration makes parseFloat throw, and the catch swallows it,
			// so duration stays unset.
			try {
				item.media.duration = Float.parseFloat(attributes.getValue("duration"));
			}
			catch (Exception e) {}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		// Closing tags seen before any channel opens are ignored and do not clear the text buffer.
		if (rssFeed != null) {
			if (qName.equalsIgnoreCase("item")) {
				item = null;
			}
			else if (qName.equalsIgnoreCase("image")) {
				imgStatus = false;
			}
			else if (qName.equalsIgnoreCase("title")) {
				// Priority is item, then image, then channel. For example, a title closing outside
				// any item while the image flag is set becomes imageTitle.
				if (item != null) {
					item.title = text.toString().trim();
				}
				else if (imgStatus) {
					rssFeed.imageTitle = text.toString().trim();
				}
				else {
					rssFeed.title = text.toString().trim();
				}
			}
			else if (qName.equalsIgnoreCase("link")) {
				if (item != null) {
					item.link = text.toString().trim();
				}
				else if (imgStatus) {
					rssFeed.imageLink = text.toString().trim();
				}
				else {
					rssFeed.link = text.toString().trim();
				}
			}
			else if (qName.equalsIgnoreCase("description")) {
				if (item != null) {
					item.description = text.toString().trim();
				}
				else {
					rssFeed.description = text.toString().trim();
				}
			}
			else if (qName.equalsIgnoreCase("url") && imgStatus) {
				rssFeed.imageUrl = text.toString().trim();
			}
			else if (qName.equalsIgnoreCase("language")) {
				rssFeed.language = text.toString().trim();
			}
			else if (qName.equalsIgnoreCase("generator")) {
				rssFeed.generator = text.toString().trim();
			}
			else if (qName.equalsIgnoreCase("copyright")) {
				rssFeed.copyright = text.toString().trim();
			}
			else if (qName.equalsIgnoreCase("ttl")) {
				// A non-numeric ttl makes parseInt throw NumberFormatException, which stops the
				// parse.
				rssFeed.ttl = Integer.parseInt(text.toString().trim());
			}
			else if (qName.equalsIgnoreCase("pubDate") && item != null) {
				item.pubDate = text.toString().trim();
			}
			// Cleared after every closing tag so each field starts empty; for example, text from
			// the title tag is not prefixed to the following link.
			text.setLength(0);
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text in several chunks, so chunks are appended rather than
		// assigned.
		text.append(ch, start, length);
	}
}
