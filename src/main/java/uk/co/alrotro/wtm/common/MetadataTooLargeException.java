package uk.co.alrotro.wtm.common;

import java.io.IOException;

/**
 * Exception used by metdata reader when metadata size exceeds
 * Settings.MAX_METADATA_SIZE.
 * 
 * @see MetadataReader
 * 
 */
public class MetadataTooLargeException extends IOException
{
   private static final long serialVersionUID = 1L;
   private String metadata;

   public MetadataTooLargeException(final String message, final String metadata)
   {
      super(message);
      // Holds the text read before the limit was hit, so the caller can still inspect or forward
      // it.
      this.metadata = metadata;
   }

   public String getMetadata()
   {
      return metadata;
   }
}
