package uk.co.alrotro.wtm.http.handler;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.Date;

import uk.co.alrotro.wtm.common.Headers;
import uk.co.alrotro.wtm.common.RouteNotFoundException;
import uk.co.alrotro.wtm.http.HttpCodes;
import uk.co.alrotro.wtm.http.HttpRequest;

/**
 * Generates a generic HTML error response from the specified information
 * and termination exception.
 */
public class HttpError extends HttpStaticText {


	/**
	 * Default serial version ID.
	 */
	private static final long serialVersionUID = 1L;


	/**
	 * The stored exception.
	 */
	private final Throwable ex;


	/**
	 * Constructs a HTTP error.
	 * @param code the response code
	 * @param request the request that caused the error
	 */
	public HttpError(int code, HttpRequest request) throws UnsupportedEncodingException {
		// The cast picks the overload whose second parameter is a String info, since a bare null
		// would also match the Headers overload and not compile.
		this(code, (String)null, request, null);
	}


	/**
	 * Constructs a HTTP error.
	 * @param code the response code
	 * @param info the human-readable response info
	 * @param request the request that caused the error
	 */
	public HttpError(int code, String info, HttpRequest request) throws UnsupportedEncodingException {
		this(code, info, request, null);
	}


	/**
	 * Constructs a HTTP error.
	 * @param code the response code
	 * @param info the human-readable response info
	 * @param request the request that caused the error
	 * @param ex the exception that triggered the error
	 */
	public HttpError(int code, String info, HttpRequest request, Throwable ex)
			throws UnsupportedEncodingException {
		this(code, info, new Headers(), request, ex);
	}


	/**
	 * Constructs a HTTP error.
	 * @param code the response code
	 * @param headers the response headers
	 * @param request the request that caused the error
	 * @param ex the exception that triggered the error
	 */
	public HttpError(int code, Headers headers, HttpRequest request, Throwable ex)
			throws UnsupportedEncodingException {
		super(code, buildError(code, null, request, ex), headers);
		this.ex = ex;
	}


	/**
	 * Constructs a HTTP error.
	 * @param code the response code
	 * @param info the human-readable response info
	 * @param headers the response headers
	 * @param request the request that caused the error
	 * @param ex the exception that triggered the error
	 */
	public HttpError(int code, String info, Headers headers, HttpRequest request, Throwable ex)
			throws UnsupportedEncodingException {
		super(code, buildError(code, info, request, ex), headers);
		this.ex = ex;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getDebug() {
		// The full stack trace, or null when no exception was given.
		return this.ex != null ? prettyPrintStackTrace(ex) : null;
	}


	/**
	 * Builds the specified error page.
	 * @param code the code to be used
	 * @param info the human-readable info to be used
	 * @param request the request to evaluate
	 * @param ex the exception to be used
	 * @return the generated error page HTML
	 */
	public static String buildError(int code, String info, HttpRequest request, Throwable ex) {

		// Open mark-up
		StringBuilder errorPage = new StringBuilder();
		// With no info given, the text for the code comes from HttpCodes and is used in both the
		// title and the heading. For example, code 404 gives the title "404 <info>".
		if( info==null )
			info = HttpCodes.getInfoForCode(code);
		errorPage.append("<html><head><title>");
		errorPage.append(code + " " + info);
		errorPage.append("</title>");
		errorPage.append("<style>body { font-family: sans-serif; }</style>");
		errorPage.append("</head><body>");

		// Error main
		errorPage.append("<h1>");
		errorPage.append(info);
		errorPage.append("</h1>");
		errorPage.append("<p>");
		errorPage.append("Acme Gateway failed to serve your request.");
		errorPage.append("</p>");
		// A link always issues a GET, so the retry link is offered only when following it repeats
		// the same request.
		if( request!=null && "GET".equalsIgnoreCase(request.method) ) {
			// Escape the URI before placing it in the attribute
			String retryUri = String.valueOf(request.uri)
					.replace("&", "&amp;")
					.replace("'", "&#39;")
					.replace("<", "&lt;")
					.replace(">", "&gt;");
			errorPage.append("<p><a href='" + retryUri + "'>");
			errorPage.append("Retry loading page.");
			errorPage.append("</a></p>");
		}

		// Exception
		if( ex!=null ) {
			errorPage.append("<h3>Message:</h3>");
			String msg = ex.getMessage();
			// An exception without a message falls back to its class name, so the message block is
			// never empty.
			if( msg==null )
				msg = ex.getClass().getName();
			printBlock(msg, errorPage);

			// Provide a friendly tip
			if( ex instanceof RouteNotFoundException ) {
				errorPage.append("<h3>Tip:</h3>");
				String tip = "Maybe there was no matching route in http_routes.txt?";
				printBlock(tip, errorPage);
			}
			if( ex instanceof FileNotFoundException ) {
				errorPage.append("<h3>Tip:</h3>");
				String tip = "Maybe the mapped file does not exist?";
				printBlock(tip, errorPage);
			}
		}

		// Date and time
		errorPage.append("<h3>Time:</h3>");
		// Long date and time in the JVM's default locale and time zone.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG);
		printBlock(df.format(new Date()), errorPage);

		// Request and stack trace
		if( request != null ) {
			errorPage.append("<h3>Socket:</h3>");
			// The socket block requires the request to carry a connection handler with a socket.
			printBlock(request.connHandler.getSocket().toString(), errorPage);
			errorPage.append("<h3>Request:</h3>");
			printBlock(request.toString(), errorPage);
		}
		if( ex != null ) {
			errorPage.append("<h3>Stack Trace:</h3>");
			printBlock(prettyPrintStackTrace(ex), errorPage);
		}

		// Close mark-up
		errorPage.append("</body></html>");
		return errorPage.toString();
	}


	/**
	 * Converts a Throwable to a String showing the result of
	 *  calling printStackTrace on that Throwable.
	 *
	 * @param  ex  The Throwable
	 * @return  The stack trace as a string
	 */
	public static String prettyPrintStackTrace(Throwable ex) {
		StringWriter stackWriter = new StringWriter();
		PrintWriter stackPrinter = new PrintWriter(stackWriter);
		ex.printStackTrace(stackPrinter);
		// Closing the PrintWriter flushes everything into the StringWriter before it is read.
		stackPrinter.close();
		return stackWriter.toString();
	}


	/**
	 * Prints the specified plain text to the specified buffer with
	 * HTML boxing.
	 * @param plain the plain text to be written
	 * @param page the buffer to which the prettified text should be written
	 */
	private static void printBlock(String plain, StringBuilder page) {
		// Ampersands are escaped first, so the entities produced by the later replacements are not
		// escaped a second time. For example, "<" ends as "&lt;", not "&amp;lt;". The text must
		// not be null.
		plain = plain.trim()
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;");
		// pre-wrap keeps the line breaks of stack traces while wrapping over-long lines.
		page.append("<div style='border: 1px dotted black; padding: 5px 10px 5px 10px;'>");
		page.append("<pre style='white-space: pre-wrap; word-wrap: break-word;'>");
		page.append(plain.trim());
		page.append("</pre>");
		page.append("</div>");
	}


}
