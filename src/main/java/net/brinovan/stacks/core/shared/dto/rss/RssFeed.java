package net.brinovan.stacks.core.shared.dto.rss;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * A basic dto for passing rss feed data
 */
public class RssFeed implements Serializable {
   /** Serial version unique id */
   private static final long serialVersionUID = 1L;

   /** The title of the feed */
   public String title;

   /** The description of the feed */
   public String description;

   /** The link of the feed */
   public String link;

   /** The language of the feed */
   public String language;

   /** The publication date of the feed */
   public String pubDate;

   /** The generator tag of the feed */
   public String generator;

   /** The copyright of the feed */
   public String copyright;

   /** The image url of the feed */
   public String imageUrl;

   /** The title of the image */
   public String imageTitle;

   /** The url referenced by the image */
   public String imageLink;

   /** The "Time to live" of the feed */
   public int ttl = 1;

   /** The list of items in the feed */
   private List<RssItem> items;

   /** The last updated time of the feed */
   public long updateTime;


   /**
    * @return the items, created empty if not yet set
    */
   public List<RssItem> getItems() {
      // Lazy creation means callers never see null. The returned list is the live field, so adding
      // to it changes this feed.
      if (this.items == null) {
         this.items = new LinkedList<RssItem>();
      }
      return this.items;
   }


   @Override
   public String toString() {
      StringBuilder bill = new StringBuilder();
      bill.append(this.title + "\n");
      // No newline after the description, so "----" follows on the same line. Null title or
      // description prints as "null".
      bill.append(this.description);

      bill.append("----\n");
      for (RssItem item : getItems()) {
         // Each item is rendered by RssItem.toString, one per line.
         bill.append(item);
         bill.append("\n");
      }

      return bill.toString();
   }


   /**
    * Create a deep copy
    * 
    * @return a deep copy of the object
    */
   public RssFeed copy() {
      // Strings are immutable, so sharing them is enough. Only the items list and its media need
      // new objects.
      RssFeed clone = new RssFeed();
      clone.updateTime = this.updateTime;
      clone.title = this.title;
      clone.description = this.description;
      clone.link = this.link;
      clone.language = this.language;
      clone.pubDate = this.pubDate;
      clone.generator = this.generator;
      clone.copyright = this.copyright;
      clone.imageUrl = this.imageUrl;
      clone.imageTitle = this.imageTitle;
      clone.imageLink = this.imageLink;
      clone.ttl = this.ttl;
      // Calling getItems on the source creates an empty list there if none existed. The clone's
      // list is only created if there is at least one item.
      for (RssItem item : getItems()) {
         clone.getItems().add(item.copy());
      }
      return clone;
   }
}
