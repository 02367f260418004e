/*
 * Supplies the parent modifier with the " src=" byte pattern, passing through the wrapped stream
 * and base href unchanged.
 */
package uk.co.alrotro.wtm.http.filter;

import java.io.InputStream;

public class HtmlSrcInputStreamModifier
        extends GenericDataEmbeddingInputStreamModifier {
    /**
     * Encoded with the platform default charset via getBytes().
     */
    private static final byte[] search = " src=".getBytes();
    public HtmlSrcInputStreamModifier(InputStream in, String baseHref) {
        super(search, in, baseHref);
    }
}
