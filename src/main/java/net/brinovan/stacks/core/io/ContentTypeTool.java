package net.brinovan.stacks.core.io;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Content type tool providing utility lookups between
 * content-type and data filename extensions
 *
 */
public class ContentTypeTool {

    private static final Logger log = Logger.getLogger(ContentTypeTool.class.getName());

    /**
     * Built eagerly when the class loads. If types.properties fails to read, the failure is only
     * logged, and both maps stay empty so every lookup returns null.
     */
    private static ContentTypeTool instance = new ContentTypeTool();

    /** Lookup from content-type (e.g. text/html) to extension */
    private final Hashtable<String,String> extLookup = new Hashtable<String,String>();
    /** Lookup from extension (e.g. ".png") to content-type */
    private final Hashtable<String,String> typeLookup = new Hashtable<String,String>();

    private ContentTypeTool() {
        try {
            Properties props = new Properties();
            props.load(getClass().getResource("types.properties").openStream());
            for ( String type : props.stringPropertyNames() ) {
                // Each key is a content type with comma-separated extensions that include the dot,
                // such as ".jpg,.jpeg". The first extension is the one lookupExtension returns. No
                // trimming is done, and an extension listed under two types maps to whichever type
                // is visited last.
                String[] extensions = props.getProperty(type).split(",");
                extLookup.put(type, extensions[0]);
                for ( String ext : extensions )
                    typeLookup.put(ext, type);
            }
        } catch (IOException e) {
            log.log(Level.WARNING,"Failed to load types.properties",e);
        }
    }

    /**
     * Look up content-type from extension
     * @param extensionWithDot filename extension e.g. ".txt"
     * @return content-type e.g. "text/plain" or null if not found
     */
    public String lookupContentType( String extensionWithDot ) {
        // Hashtable rejects null keys, hence the explicit null check. Matching is exact and
        // case-sensitive, so ".PNG" and ".png" differ.
        return extensionWithDot==null ? null : typeLookup.get(extensionWithDot);
    }

    /**
     * Look up extension from content-type
     * @param contentType content-type e.g. "text/plain"
     * @return extension e.g. ".txt" or null if not found
     */
    public String lookupExtension( String contentType ) {
        return contentType==null ? null : extLookup.get(contentType);
    }

    /**
     * Get the content-type from a file
     * @param file file of which to get content-type
     * @return content-type as determined by the file extension
     *         or null if not recognised
     */
    public String getContentType( File file ) {
        return getContentType(file.getName());
    }

    /**
     * Get the content-type from a file name
     * @param filename filename of which to get content-type
     * @return content-type as determined by the filename extension
     *         or null if not recognised
     */
    public String getContentType( String filename ) {
        // Takes the text from the last dot, so "a.tar.gz" gives ".gz" and a name without a dot
        // gives null.
        int i = filename.lastIndexOf("."); 
        return i==-1 ? null : lookupContentType(filename.substring(i));
    }

    /**
     * Get a reference to the tool.
     * @return The content type tool.
     */
    public static ContentTypeTool get() {
        return instance;
    }

}
