/*
 * Replaces one configured byte string with another in response bodies of a configured content
 * type, which defaults to text/html. Requests are forced to identity encoding so bodies arrive
 * uncompressed, and doFilter gates the marker header, the length flag and the stream wrapping
 * alike. configure must run before use: it requires non-empty find and replace values, and
 * getConfiguration returns the same three keys it reads.
 */
package uk.co.alrotro.wtm.http.filter;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import uk.co.alrotro.wtm.common.Configurable;
import uk.co.alrotro.wtm.http.HttpRequest;
import uk.co.alrotro.wtm.http.HttpResponse;
import uk.co.alrotro.wtm.io.InputStreamModifier;

public class ReplaceTextInStreamFilter
        extends HttpFilter
        implements Configurable {
    private static final long serialVersionUID = 1L;
    private String find;
    private String replace;
    private String type = "text/html";

    @Override
    public void filterRequestHeader(HttpRequest request) {
        request.headers.set("Accept-Encoding", "identity");
    }

    @Override
    public void filterResponseHeader(HttpRequest request, HttpResponse response) {
        if (doFilter(response)) {
            // Adds a response header naming the substitution applied to this body.
            response.headers.add("X-WTM-Content-Modification", find + " replaced with " + replace);
        }
    }

    @Override
    public boolean isResponseStreamLengthModified(HttpRequest request, HttpResponse response) {
        return doFilter(response);
    }

    @Override
    public InputStream filterResponseStream(HttpRequest request, HttpResponse response, InputStream in) {
        // getBytes uses the platform default charset, so find and replace match only where the
        // body uses the same encoding.
        return doFilter(response) ? new InputStreamModifier(in, find.getBytes(), replace.getBytes()) : in;
    }

    protected boolean doFilter(HttpResponse response) {
        // The prefix test lets parameters follow the type, so "text/html; charset=UTF-8" matches
        // the default.
        return find != null && replace != null && type != null
                && response.headers.getFirst("Content-Type") != null
                && response.headers.getFirst("Content-Type").startsWith(type)
                && response.headers.getFirst("Content-Encoding") == null;
    }

    @Override
    public void configure(Map<String, String> options) {
        find = options.get("find");
        replace = options.get("replace");
        if (find == null || find.length() == 0 || replace == null || replace.length() == 0)
            throw new IllegalArgumentException("find and replace must be specified");
        String typeString = options.get("Content-Type");
        if (typeString != null && typeString.length() > 0)
            type = typeString;
    }

    @Override
    public Map<String, String> getConfiguration() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("find", find);
        map.put("replace", replace);
        map.put("Content-Type", type);
        return map;
    }
}
