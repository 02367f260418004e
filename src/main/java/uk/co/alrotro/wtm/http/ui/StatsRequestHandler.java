package uk.co.alrotro.wtm.http.ui;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.NumberFormat;

import uk.co.alrotro.wtm.conf.Stats;
import uk.co.alrotro.wtm.http.HttpRequest;
import uk.co.alrotro.wtm.http.handler.HttpRequestHandler;
import uk.co.alrotro.wtm.http.handler.HttpStaticText;

/**
 * A simple demonstration handler that generates a statistics web page which
 * refreshes itself every second.
 * <p>
 * @see Stats
 * 
 */
@Deprecated
public class StatsRequestHandler implements HttpRequestHandler {

    private static final long serialVersionUID = 1L;

    /**
     * Generates a HTML delgate handler and uses it to actually handle the request.
     */
    @Override
    public void handleRequest(HttpRequest req, InputStream in, OutputStream out)
            throws Exception {

        String statsTable = getStatsTable();
        
        HttpStaticText deligate = new HttpStaticText("<html><body><meta http-equiv='refresh' content='1'><h1>JADS-WTM Stats</h1><table>" + statsTable + "</table></table></body></html>");
        deligate.handleRequest(req, in, out);
    }
    
    /**
     * Builds one table row per public field of {@link Stats}, read by reflection.
     * @return the stats should then be added to an appropriate tag.
     */
    private String getStatsTable() {

        NumberFormat nf = NumberFormat.getInstance();
        
        StringBuilder p = new StringBuilder();
        Field[] fields = Stats.class.getFields();

        String name;
        String value;
        for (Field field: fields) {
            name = field.getName();          
            
            p.append("<tr><td>");
            p.append(name);
            p.append("</td><td>");
            
            value = null;
            
            try {
                value = String.valueOf(field.get(null));
                Number n = (Number)field.get(null);                
                value = String.valueOf(nf.format(n));
            } catch (Exception e) { }
            
            p.append(value);
            p.append("</td></tr>");
        }
        
        return p.toString();
    }
}
