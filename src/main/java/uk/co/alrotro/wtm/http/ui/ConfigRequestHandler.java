/*
 * Builds an HTML form with editable text areas for the routes and filters of each protocol whose
 * loader is a TcpProtocolLoader, plus one for the global settings. On a POST it checks the
 * submitted text and, depending on the button pressed, applies it to the live loaders or writes it
 * into the configuration directory. Errors from every protocol and from the settings are gathered
 * into one numbered list shown above the form. The submitted text is echoed back into the text
 * areas, so edits survive a failed check. The finished page is handed to HttpStaticText, which
 * sends it.
 */
package uk.co.alrotro.wtm.http.ui;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import uk.co.alrotro.wtm.ProtocolLoader;
import uk.co.alrotro.wtm.Reloader;
import uk.co.alrotro.wtm.TcpProtocolLoader;
import uk.co.alrotro.wtm.common.BadActionException;
import uk.co.alrotro.wtm.common.Multiception;
import uk.co.alrotro.wtm.common.Routes;
import uk.co.alrotro.wtm.conf.Settings;
import uk.co.alrotro.wtm.http.HttpParameters;
import uk.co.alrotro.wtm.http.HttpRequest;
import uk.co.alrotro.wtm.http.handler.HttpRequestHandler;
import uk.co.alrotro.wtm.http.handler.HttpStaticText;

/**
 * A simple demonstration handler that generates a configuration web page.
 * <p>
 * The page shows the routes and filters of every TCP protocol and the settings,
 * and lets them be validated, applied or saved to the configuration directory.
 */
@Deprecated
public class ConfigRequestHandler implements HttpRequestHandler {

    private static final long serialVersionUID = 1L;

    @Override
    public void handleRequest(HttpRequest req, InputStream in, OutputStream out)
            throws Exception {
       
        // Millisecond timestamps mark each validated, applied or saved step, so repeated submits
        // of the same form can be told apart on the page.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        
        // The protocol names come from the traffic manager's reloader, and the same array drives
        // both the POST processing and the rendering of the form below.
        Reloader loader = req.connHandler.getListener().getTrafficManager().getLoader();
        String[] protocols = loader.getProtocols();

        StringBuilder page = new StringBuilder();
        page.append("<html><head><title>JADS-WTM Config</title></head>");
        
        page.append("<style>body{  font: 62.5%/1.5  \"Lucida Grande\", \"Trebuchet MS\", Tahoma, Verdana, sans-serif; }</style>");
        
        page.append("<body><h1>JADS-WTM Config</h1>");
        page.append("<form method='POST'>");
        // Holds the submitted text for each protocol; when a protocol has an entry here, the
        // rendering below shows that text instead of the loader's current state. On a GET,
        // settings stays empty, so the current settings are shown instead.
        String settings = "";
        Map<String,String> protocolRoutes = new HashMap<String,String>();
        Map<String,String> protocolFilters = new HashMap<String,String>();
        // One buffer is shared by all protocols and the settings. Once any check adds to it, the
        // errors.length() == 0 tests below fail for every later protocol and for the settings, so
        // nothing after the first failure is validated, applied or saved.
        StringBuilder errors = new StringBuilder();
        if ("POST".equalsIgnoreCase(req.method)) {

            Map<String, String[]> params = HttpParameters.readParameters(req, in);

            // The "do" parameter is the name of the pressed submit button, whose value is
            // Validate, Apply or Save, as rendered at the end of the form.
            String action = params.get("do")[0];

            settings = params.get("settings.properties")[0];

            for (String protocol: protocols) {
                // Protocols that have no field in the submitted form are skipped, for example
                // those left out when the page was rendered.
                if (params.get(protocol+"_routes.txt") == null) {
                    continue;
                }
                
                ProtocolLoader man = loader.getProtocolLoader(protocol);
                if (!(man instanceof TcpProtocolLoader)) continue;
                TcpProtocolLoader pman = (TcpProtocolLoader) man;

                String newRoutes = params.get(protocol+"_routes.txt")[0];
                String newFilters = params.get(protocol+"_filters.txt")[0];

                protocolRoutes.put(protocol, newRoutes);
                protocolFilters.put(protocol, newFilters);                

                // Checking parses the text through a StringReader without installing it. Each
                // failing entry arrives as a BadActionException inside the Multiception, and
                // throwables of any other type in it are not listed.
                try {
                    pman.checkFilters(new StringReader(newFilters));
                } catch (Multiception multiception) {
                    Iterator<Throwable> it = multiception.iterator();
                    while (it.hasNext()) {
                        Throwable error = it.next();
                        if (error instanceof BadActionException) {
                            errors.append("<li>A filter was not installed: ");
                            errors.append(htmlarize(String.valueOf(error.getMessage())));
                            errors.append("<pre>");
                            errors.append(htmlarize(stackPrinter(error)));
                            errors.append("</pre></li>");                            
                        }
                    }
                }
                
                try {
                    pman.checkRoutes(new StringReader(newRoutes));
                } catch (Multiception multiception) {
                    Iterator<Throwable> it = multiception.iterator();
                    while (it.hasNext()) {
                        Throwable error = it.next();
                        if (error instanceof BadActionException) {
                            // For routes, the exception's trigger pattern is shown as well, so the
                            // admin can find which entry failed.
                            errors.append("<li>The route for pattern ");
                            errors.append(htmlarize(String.valueOf(((BadActionException)error).trigger)));
                            errors.append(" can not be installed: ");
                            errors.append(htmlarize(String.valueOf(error.getMessage())));
                            errors.append("<pre>");
                            errors.append(htmlarize(stackPrinter(error)));
                            errors.append("</pre></li>");                            
                        }
                    }
                }

                // This is true only if no protocol checked so far, including this one, has added
                // an error.
                if (errors.length() == 0) {
                    page.append("<ul><li>" + protocol + " validated at " + df.format(new Date()));
                    
                    if ("Apply".equals(action)) {
                        // the settings are applied below, once they are checked
                        pman.importRoutes(new StringReader(newRoutes));
                        pman.importFilters(new StringReader(newFilters));
                        page.append("<li>" + protocol + " applied at " + df.format(new Date()));
                    }

                    if ("Save".equals(action)) {
                        // File names come from the lower-cased protocol name, so a protocol named
                        // HTTP gives http_routes.txt and http_filters.txt. Their content is the
                        // loader's current routes and filters as returned by getRoutes and
                        // getFilters.
                        FileWriter writer = new FileWriter(new File(Settings.getConfigDir(), protocol.toLowerCase()+"_routes.txt"));
                        writer.write(pman.getRoutes().toString());
                        writer.close();
    
                        writer = new FileWriter(new File(Settings.getConfigDir(), protocol.toLowerCase()+"_filters.txt"));
                        writer.write(pman.getFilters().toString());
                        writer.close();
    
                        writer = new FileWriter(new File(Settings.getConfigDir(), "settings.properties"));
                        writer.write(Settings.getSettingsAsString());
                        writer.close();
                        
                        page.append("<li>" + protocol + " saved at " + df.format(new Date()));
                    }

                    page.append("</ul>");
                }
            }

            try {
                // The settings text is turned into bytes with the platform default charset and
                // checked as a stream, the same way it is imported under Apply.
                Settings.checkSettings(new ByteArrayInputStream(settings.getBytes()));
                
            } catch (Multiception multiception) {
                Iterator<Throwable> it = multiception.iterator();
                while (it.hasNext()) {
                    Throwable error = it.next();
                    errors.append("<li>");
                    errors.append(htmlarize(String.valueOf(error.getMessage())));
                    errors.append("<pre>");
                    errors.append(htmlarize(stackPrinter(error)));
                    errors.append("</pre></li>");
                }
            }

            if (errors.length() == 0) {
                page.append("<ul><li>Settings validated at " + df.format(new Date()));
                if ("Apply".equals(action)) {
                    Settings.importSettings(new ByteArrayInputStream(settings.getBytes()));
                    page.append("<li>Settings applied at " + df.format(new Date()));
                }
                if ("Save".equals(action)) {
                    FileWriter writer = new FileWriter(new File(Settings.getConfigDir(), "settings.properties"));
                    writer.write(Settings.getSettingsAsString());
                    writer.close();
                    page.append("<li>Settings saved at " + df.format(new Date()));
                }

                page.append("</ul>");
            }
        }

        // Errors are shown whether they came from a protocol or from the settings, above the form,
        // which still holds the submitted text.
        if (errors.length() > 0) {
            page.append("<h2>Errors:</h2>");
            page.append("<ol>");
            page.append(errors.toString());
            page.append("</ol>");
        }
        
        page.append("<table width='100%'>");

        for (String protocol: protocols) {
            ProtocolLoader man = loader.getProtocolLoader(protocol);
            if (!(man instanceof TcpProtocolLoader)) continue;
            TcpProtocolLoader pman = (TcpProtocolLoader) man;

            String stringRoutes = protocolRoutes.get(protocol);
            // A protocol whose loader has no routes yet is left out of the form entirely, and on a
            // later POST the field-presence check above skips it.
            if (stringRoutes == null) {
                Routes r = pman.getRoutes();
                if (r == null) continue;
                stringRoutes = r.toString();
            }
            page.append("<tr><td><b>" + protocol + " Routes:</b></td></tr>");
            page.append("<tr><td><textarea wrap='off' rows='15' style='width: 100%;' name='" + protocol + "_routes.txt'>");
            page.append(htmlarize(stringRoutes));
            page.append("</textarea></td></tr>");

            String filters = protocolFilters.get(protocol);
            if (filters == null) {
                filters = pman.getFilters().toString();
            }
            
            page.append("<tr><td><b>" + protocol + " Filters:</b></td></tr>");
            page.append("<tr><td><textarea wrap='off' rows='15' style='width: 100%' name='" + protocol + "_filters.txt'>");
            page.append(htmlarize(filters));
            page.append("</textarea></td></tr>");
        }

        // This covers both a GET and a POST whose settings area was blank; the current settings
        // are then shown.
        if (settings == null || settings.trim().length() == 0) {
            settings = Settings.getSettingsAsString();
        }

        page.append("<tr><td><b>Settings:</b></td></tr>");
        page.append("<tr><td><textarea wrap='off' rows='15' style='width: 100%' name='settings.properties'>");
        page.append(htmlarize(settings));
        page.append("</textarea>");
        page.append("</td></tr></table>");
        
        page.append("<input type='submit' name='do' value='Validate'>");
        page.append("<input type='submit' name='do' value='Apply'>");
        page.append("<input type='submit' name='do' value='Save'>");
        page.append("</form></body></html>");

        // The whole page is built in memory first and then handed to HttpStaticText to send.
        HttpStaticText deligate = new HttpStaticText(page.toString());
        deligate.handleRequest(req, in, out);
    }
    
    /**
     * Escapes only &, < and >, which is enough for text placed inside textarea and pre elements.
     * The ampersand is replaced first so the entities produced by the later replacements are not
     * escaped again; for example, "a<b&c" becomes "a&lt;b&amp;c".
     */
    private String htmlarize(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
    /**
     * Renders the full stack trace, including any causes, to a string for display in the error
     * list.
     */
    private String stackPrinter(Throwable t) {
        StringWriter stackWriter = new StringWriter();
        PrintWriter stackPrinter = new PrintWriter(stackWriter);
        t.printStackTrace(stackPrinter);
        stackPrinter.close();

        return stackWriter.toString();
    }
}
