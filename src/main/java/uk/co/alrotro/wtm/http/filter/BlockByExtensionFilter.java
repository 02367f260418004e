/*
 * Rejects requests whose URI has one configured file extension by throwing an IOException from the
 * request-header hook. The URI is reduced in steps: the query is removed, the last path segment is
 * taken, then the text after its final dot, which is compared ignoring case. configure must run
 * first, since it sets the extension and strips a leading dot so ".png" and "png" behave alike.
 */
package uk.co.alrotro.wtm.http.filter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import uk.co.alrotro.wtm.common.Configurable;
import uk.co.alrotro.wtm.http.HttpRequest;

public class BlockByExtensionFilter
        extends HttpFilter
        implements Configurable {
    private static final long serialVersionUID = 1L;
    private String extension;

    @Override
    public void filterRequestHeader(HttpRequest request)
            throws IOException {
        // A null extension never matches, so URIs without one pass; "/img/logo.PNG?v=2" yields
        // "PNG", which matches a configured "png".
        if (extension.equalsIgnoreCase(getExtension(request)))
            throw new IOException("The extension " + extension + " is not allowed");
    }

    protected String getPath(HttpRequest request)
            throws IOException {
        int qi = request.uri.indexOf("?");
        return qi != -1 ? request.uri.substring(0, qi) : request.uri;
    }

    protected String getFilename(HttpRequest request)
            throws IOException {
        String path = getPath(request);
        int si = path.lastIndexOf("/");
        // Null when the path has no slash or ends in one, as "/dir/" does.
        return si != -1 && (si + 1) < path.length() ? path.substring(si + 1) : null;
    }

    protected String getExtension(HttpRequest request)
            throws IOException {
        String name = getFilename(request);
        if (name != null) {
            int ei = name.lastIndexOf(".");
            if (ei != -1 && (ei + 1) < name.length())
                return name.substring(ei + 1);
        }
        return null;
    }

    @Override
    public void configure(Map<String, String> options) {
        extension = options.get("extension");
        if (extension == null || extension.length() == 0)
            throw new IllegalArgumentException("extension must be specified");
        if (extension.startsWith("."))
            extension = extension.substring(1);
    }

    @Override
    public Map<String, String> getConfiguration() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("extension", extension);
        return map;
    }
}
