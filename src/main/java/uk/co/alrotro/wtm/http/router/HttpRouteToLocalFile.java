package uk.co.alrotro.wtm.http.router;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Map;
import java.util.regex.Pattern;

import uk.co.alrotro.wtm.cache.FastFile;
import uk.co.alrotro.wtm.cache.FastFileCache;
import uk.co.alrotro.wtm.http.HttpRequest;
import uk.co.alrotro.wtm.http.handler.HttpLocalFileLink;

/**
 * A route to a local file, or to the files of a local directory: there the rest of the
 * request path after the trigger's match names the file. Each request is served by an
 * {@link HttpLocalFileLink} configured with the route's options.
 */
public class HttpRouteToLocalFile extends HttpRouteToRequestHandler {
	private static final long serialVersionUID = 1L;

	private final File file;

	public HttpRouteToLocalFile(boolean enabled, Pattern trigger, File file, Map<String, String> options, String comment) {
		super(enabled, trigger, file.getPath(), null, options, comment);
		this.file = file;
	}

	@Override
	public void handleRequest(HttpRequest request, String rest, InputStream in, OutputStream out) throws Exception {
		File target = file;
		if (file.isDirectory()) {
			// A plus is a plus in a path, not a space.
			target = new File(file, URLDecoder.decode(rest.replace("+", "%2B"), "UTF-8"));
			// never serve outside the directory
			if (!target.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
				throw new FileNotFoundException(request.uri);
			}
		}
		FastFile fastFile = FastFileCache.get().getFile(target, false);
		if (fastFile.isDirectory() || (!fastFile.exists() && !"PUT".equals(request.method))) {
			throw new FileNotFoundException(request.uri);
		}
		HttpLocalFileLink link = new HttpLocalFileLink(fastFile);
		if (options != null) {
			link.configure(options);
		}
		link.handleRequest(request, in, out);
	}
}
