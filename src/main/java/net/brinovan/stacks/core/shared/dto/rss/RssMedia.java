package net.brinovan.stacks.core.shared.dto.rss;

import java.io.Serializable;

/**
 * An item belonging to an RSS item that refers to an external media.
 * 
 */
public class RssMedia implements Serializable {
   /** Serial version unique id */
   private static final long serialVersionUID = 1L;

   /** The external URL of the media */
   public String url;

   /** The mime type of the media */
   public String type;

   /** The duration of the media */
   public Float duration;


   @Override
   public String toString() {
      // Example: "clip.mp4 (video/mp4) 12.5". A null duration leaves a trailing space; a null url
      // or type prints "null".
      return new StringBuilder().append(this.url).append(" (").append(this.type).append(") ")
               .append(duration != null ? duration : "").toString();
   }


   /**
    * Create a deep copy
    * 
    * @return a deep copy of this media item
    */
   public RssMedia copy() {
      RssMedia clone = new RssMedia();
      clone.url = this.url;
      clone.type = this.type;
      // Float is immutable, so sharing the reference keeps the copy independent.
      clone.duration = this.duration;
      return clone;
   }
}
