package net.brinovan.stacks.core.shared.dto.rss;

import java.io.Serializable;

/**
 * Represents an advertised item in an RSS feed, typically a post or media.
 * 
 */
public class RssItem implements Serializable {
   /** Serial version unique id */
   private static final long serialVersionUID = 1L;

   /** The title of the rss item */
   public String title;

   /** The description of the item */
   public String description;

   /** The link to the item */
   public String link;

   /** The publish date of the item */
   public String pubDate;

   /** The media of the item */
   public RssMedia media;


   @Override
   public String toString() {
      // A null media renders as an empty string rather than "null". A null title still prints as
      // "null".
      return new StringBuilder().append(this.title).append(" ").append(this.media != null ? this.media : "").toString();
   }


   /**
    * Create a deep copy.
    * 
    * @return a deep copy of this item
    */
   public RssItem copy() {
      RssItem clone = new RssItem();
      clone.title = this.title;
      clone.description = this.description;
      clone.link = this.link;
      clone.pubDate = this.pubDate;
      // A null media stays null in the clone. Otherwise the clone gets its own copy, so edits to
      // it do not reach this item.
      if (this.media != null) {
         clone.media = this.media.copy();
      }
      return clone;
   }
}
