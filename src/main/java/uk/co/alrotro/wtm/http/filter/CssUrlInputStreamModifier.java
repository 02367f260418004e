/*
 * Embeds resources named by url( followed by a quote, reusing the generic embedding stream with
 * that search text.
 */
package uk.co.alrotro.wtm.http.filter;

import java.io.InputStream;

public class CssUrlInputStreamModifier
        extends GenericDataEmbeddingInputStreamModifier {
    public static final byte[] search = "url(".getBytes();
    public CssUrlInputStreamModifier(InputStream in, String baseHref) {
        super(search, in, baseHref);
    }
}
