/*
 * Builds an RSS 2.0 DOM tree from an RssFeed and serialises it as indented UTF-8 XML to the stream
 * given at construction. write() adds the channel's non-null fields and one item element per feed
 * item through makeItem, then passes the tree to a Transformer. Parser-configuration and transform
 * errors are logged at WARNING rather than thrown, so write() returns normally on failure. write()
 * never closes the stream.
 */
package net.brinovan.stacks.core.io.rss;

import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.brinovan.stacks.core.shared.dto.rss.RssFeed;
import net.brinovan.stacks.core.shared.dto.rss.RssItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Takes a RSS feed model object and writes it out to a stream.
 * 
 *
 */
public class RssWriter {
	/**
	 * Namespace URI bound to the media prefix in the output, where media:content elements use it.
	 */
	public static final String MEDIA_RSS_URI = "http://search.yahoo.com/mrss/";

	private static final Logger log = Logger.getLogger(RssWriter.class.getName());
	
	/**
	 * Each call to write() sends one complete document to this stream.
	 */
	private OutputStream out;
	
	public RssWriter(OutputStream out) {
		this.out = out;
	}
	
	public void write(RssFeed feed) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.newDocument();
			
			// Create root element
			dom.createElementNS(MEDIA_RSS_URI, "media:rss");
			Element rootEle = dom.createElement("rss");
			rootEle.setAttribute("version", "2.0");
			// The elements are created without namespaces, so the prefix is declared as a plain
			// attribute, and media:content is an element whose name merely contains a colon.
			rootEle.setAttribute("xmlns:media", MEDIA_RSS_URI);

			Element channelEle = dom.createElement("channel");
			if (feed.title != null) {
				Element titleEle = dom.createElement("title");
				titleEle.appendChild(dom.createTextNode(feed.title));
				channelEle.appendChild(titleEle);
			}
			if (feed.description != null) {
				Element descriptionEle = dom.createElement("description");
				descriptionEle.appendChild(dom.createTextNode(feed.description));
				channelEle.appendChild(descriptionEle);
			}
			if (feed.link != null) {
				Element linkEle = dom.createElement("link");
				linkEle.appendChild(dom.createTextNode(feed.link));
				channelEle.appendChild(linkEle);
			}
			if (feed.generator != null) {
				Element generatorEle = dom.createElement("generator");
				generatorEle.appendChild(dom.createTextNode(feed.generator));
				channelEle.appendChild(generatorEle);
			}
			if (feed.pubDate != null) {
				Element pubDateEle = dom.createElement("pubDate");
				pubDateEle.appendChild(dom.createTextNode(feed.pubDate));
				channelEle.appendChild(pubDateEle);
			}
			for (RssItem item : feed.getItems()) {
				channelEle.appendChild(makeItem(item, dom));
			}
			rootEle.appendChild(channelEle);

			dom.appendChild(rootEle);
			
			try {
				dom.setXmlStandalone(true);
				Transformer tr = TransformerFactory.newInstance().newTransformer();
			    tr.setOutputProperty(OutputKeys.INDENT, "yes");
			    tr.setOutputProperty(OutputKeys.METHOD, "xml");
			    tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			    // This output property key is recognised by the JDK's built-in transformer; other
			    // TransformerFactory implementations may ignore it.
			    tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

			    // send DOM to the output stream
			    tr.transform(new DOMSource(dom), new StreamResult(out));
			} catch (TransformerException te) {
				log.log(Level.WARNING, "Error trying to write RSS document", te);
			} 

		} catch (ParserConfigurationException pce) {
			log.log(Level.WARNING, "Error trying to instantiate DocumentBuilder for RSS output", pce);
		}
	}

	private Node makeItem(RssItem item, Document dom) {
		Element itemEle = dom.createElement("item");
		Element titleEle = dom.createElement("title");
		// Title is written unconditionally, so every item element gets a title child.
		titleEle.appendChild(dom.createTextNode(item.title));
		itemEle.appendChild(titleEle);
		if (item.description != null) {
			Element descriptionEle = dom.createElement("description");
			descriptionEle.appendChild(dom.createTextNode(item.description));
			itemEle.appendChild(descriptionEle);
		}
		if (item.pubDate != null) {
			Element pubDateEle = dom.createElement("pubDate");
			pubDateEle.appendChild(dom.createTextNode(item.pubDate));
			itemEle.appendChild(pubDateEle);
		}
		// Media is written twice, as an enclosure and as a media:content element with the same url
		// and type. Read back through RssReader, the media:content copy wins because it comes
		// second, and only that copy carries the duration.
		if (item.media != null) {
			Element enclosureEle = dom.createElement("enclosure");
			enclosureEle.setAttribute("url", item.media.url);
			enclosureEle.setAttribute("type", item.media.type);
			itemEle.appendChild(enclosureEle);
			Element mediaEle = dom.createElement("media:content");
			mediaEle.setAttribute("url", item.media.url);
			mediaEle.setAttribute("type", item.media.type);
			// Duration is an object field and is omitted when null; String.valueOf turns 10f into
			// "10.0".
			if (item.media.duration != null) {
				mediaEle.setAttribute("duration", String.valueOf(item.media.duration));
			}
			mediaEle.setAttribute("url", item.media.url);
			itemEle.appendChild(mediaEle);
		}
		return itemEle;
	}
}
