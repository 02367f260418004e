package uk.co.alrotro.wtm.http.router;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import uk.co.alrotro.wtm.cache.EndPoint;
import uk.co.alrotro.wtm.common.Action;
import uk.co.alrotro.wtm.common.BadActionException;
import uk.co.alrotro.wtm.http.HttpRequest;
import uk.co.alrotro.wtm.http.handler.HttpError;
import uk.co.alrotro.wtm.http.handler.HttpForwarder;
import uk.co.alrotro.wtm.http.handler.HttpRedirect;
import uk.co.alrotro.wtm.http.handler.HttpRequestHandler;
import uk.co.alrotro.wtm.http.handler.HttpResourceForwarder;
import uk.co.alrotro.wtm.http.handler.HttpStaticText;
import uk.co.alrotro.wtm.http.handler.HttpURLStreamForwarder;
import uk.co.alrotro.wtm.http.handler.servlet.HttpServletRequestHandler;
import uk.co.alrotro.wtm.io.ActionReader;

/**
 * An action loader that loads HTTP routes, one "trigger -&gt; action {options}" entry each.
 * The action is one of:
 * <ul>
 * <li>text:TEXT - the text as a page</li>
 * <li>redirect:LOCATION - a redirect ({code=301} for another status)</li>
 * <li>error:CODE - an error page with that status</li>
 * <li>resource:PATH - a resource on the class path</li>
 * <li>url:URL - what the URL gives</li>
 * <li>http://HOST:PORT or https://HOST:PORT, several separated by commas - a reverse proxy
 * to these nodes ({userAgent=...})</li>
 * <li>a class name - an HttpRequestHandler or an HttpServlet made with its public
 * no-argument constructor and configured with the options if it is Configurable</li>
 * <li>anything else - a local file or directory ({maxAge=seconds} and the other options
 * of HttpLocalFileLink)</li>
 * </ul>
 */
public class HttpRouteReader extends ActionReader {

    private static final Logger log = Logger.getLogger(HttpRouteReader.class.getName());

    protected ClassLoader classLoader;

    public HttpRouteReader(Reader reader, ClassLoader classLoader) {
        super(reader);
        this.classLoader = classLoader;
    }

    @Override
    protected Action buildAction(boolean enabled, Pattern trigger, String action, Map<String, String> options, String comment) throws BadActionException {
        try {
            if (trigger == null) {
                throw new BadActionException("Route without a trigger: " + action);
            }
            if (!enabled) {
                // disabled routes are kept as written, without building their handler
                return new HttpRouteToRequestHandler(false, trigger, action, null, options, comment);
            }
            if (!action.contains(":") && getClassName(action) != null) {
                return new HttpRouteToRequestHandler(true, trigger, action, loadClass(action), options, comment);
            }
            if (action.startsWith("http://") || action.startsWith("https://")) {
                List<EndPoint> nodes = new LinkedList<EndPoint>();
                for (String node : action.split(",")) {
                    URI uri = new URI(node.trim());
                    int port = uri.getPort() != -1 ? uri.getPort() : ("https".equals(uri.getScheme()) ? 443 : 80);
                    nodes.add(new EndPoint(uri.getScheme(), uri.getHost(), port, 1));
                }
                return new HttpRouteToRequestHandler(true, trigger, action, new HttpForwarder(nodes), options, comment);
            }
            HttpRequestHandler handler = null;
            String value = action.substring(action.indexOf(':') + 1);
            if (action.startsWith("text:")) {
                handler = new HttpStaticText(value);
            } else if (action.startsWith("redirect:")) {
                handler = new HttpRedirect(value);
            } else if (action.startsWith("error:")) {
                final int code = Integer.parseInt(value.trim());
                // an error page shows the request, so it is made for each request
                handler = new HttpRequestHandler() {
                    @Override
                    public void handleRequest(HttpRequest request, InputStream in, OutputStream out) throws Exception {
                        new HttpError(code, request).handleRequest(request, in, out);
                    }
                };
            } else if (action.startsWith("resource:")) {
                handler = new HttpResourceForwarder(value);
            } else if (action.startsWith("url:")) {
                handler = new HttpURLStreamForwarder(new URL(value));
            }
            if (handler != null) {
                return new HttpRouteToRequestHandler(true, trigger, action, handler, options, comment);
            }
            return new HttpRouteToLocalFile(true, trigger, new File(action), options, comment);
        } catch (BadActionException e) {
            e.trigger = trigger;
            throw e;
        } catch (Exception e) {
            BadActionException bae = new BadActionException("Failed to build route to " + action + ": " + e, e);
            bae.trigger = trigger;
            throw bae;
        }
    }

    private HttpRequestHandler loadClass(String className) throws Exception {
        log.info("Loading class: " + className);

        Thread.currentThread().setContextClassLoader(classLoader);
        Class<?> clazz;
        try {
            clazz = classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new BadActionException("Failed to find handler class " + className, e);
        }
        Object obj = clazz.getConstructor().newInstance();
        if (obj instanceof HttpRequestHandler) {
            return (HttpRequestHandler) obj;
        }
        // refuses anything but an HttpServlet
        return new HttpServletRequestHandler(obj);
    }
}
