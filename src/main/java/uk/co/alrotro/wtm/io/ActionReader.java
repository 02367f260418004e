package uk.co.alrotro.wtm.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import uk.co.alrotro.wtm.common.Action;
import uk.co.alrotro.wtm.common.BadActionException;
import uk.co.alrotro.wtm.common.Multiception;

/**
 * Reads actions from a text based configuration file and creates Action instances
 * for them.
 * <p>
 * This is a generic class designed for sub classes to handle specific cases. This
 * class does the reading and performs some sanity tests on values.
 * <p>
 * <b>Processing Routes</b>
 * <p>
 * Lines that start with a hash (#) or are empty are comments. A comment of the
 * form "#import &lt;path&gt;" reads the actions of that file as well.
 * A new entry starts on the first following line; if that line starts with a
 * double slash (//) the entry is disabled.
 * <p>
 * Trigger and action are separated by "-&gt;". Without it the whole line is the
 * action and there is no trigger.
 * <p>
 * The action is read until an opening bracket ("{"); the options follow up to the
 * closing bracket ("}"), reading further lines if needed.
 * <p>
 * The options are read into a map, which is passed to the concrete implementation
 * specific methods for processing (see {@link ActionReader#buildAction(boolean, Pattern, String, Map, String)}.
 * <p>
 * Additionally the comment block before an entry is joined and passed on with it.
 */
public abstract class ActionReader {

    protected BufferedReader reader;

    private static final Logger log = Logger
            .getLogger(ActionReader.class.getName());

    public ActionReader(Reader reader) {
        this.reader = new BufferedReader(reader);
    }
    
    /**
     * Loads in the actions.
     * <p> 
     * If an action can not be built the rest are still read, and a Multiception
     * holding every failure is thrown at the end so that it may be presented to
     * the admin.
     */
    public List<? extends Action> readActions() throws IOException, Multiception {
        Multiception exs = new Multiception();
        List<Action> entries = new LinkedList<Action>();
        while (true) {
            try {
                StringBuilder commentBuilder = new StringBuilder();
    
                // Collect the comments
                String line = reader.readLine();
                while (line != null && (line.startsWith("#") || line.length() == 0)) {
                    String commentLine = line;
    
                    if (commentBuilder.length() > 0) {
                        commentBuilder.append("\r\n");
                    }
    
                    if (commentLine.startsWith("#import")) {
                        // Skips "#import" and the following separator
                        String importPath = commentLine.substring(8);
                        File importFile = new File(importPath);
                        if (importFile.exists()) {
                            BufferedReader suspendedReader = reader;
                            log.info("Importing actions from " + importFile.getAbsolutePath());
    
                            reader = new BufferedReader(new FileReader(importFile));
                            try {
                                List<? extends Action> imported = readActions();
    
                                entries.addAll(imported);
                            } catch (Multiception importExs) {
                                // The imported file's failures join this file's, which is read on.
                                for (Throwable importEx : importExs) {
                                    exs.add(importEx);
                                }
                            } finally {
                                reader.close();
                                reader = suspendedReader;
                            }
                        }
                    }
    
                    // This strips the hash and any following space, processing shouldn't really need the # anyway.
                    if (commentLine.trim().length() >= 1) {
                        commentLine = commentLine.substring(1).trim();                
                    }
    
                    commentBuilder.append(commentLine);
                    line = reader.readLine();
                }
    
                String comment = commentBuilder.toString();
    
                if (line == null) {
                    break;
                }
    
                boolean enabled = true;
                Pattern trigger = null;
                Map<String, String> options = new HashMap<String, String>();
    
                if (line.startsWith("//")) {
                    enabled = false;
                    line = line.substring(2).trim();
                }
    
                // Extract the trigger pattern, if there is one.
                int patternEnd = line.indexOf("->");
                String action;
                if (patternEnd == -1 || (patternEnd + 1) >= line.length()) {
                    action = line;
                } else {
                    try {
                        trigger = Pattern.compile(line.substring(0, patternEnd).trim());
                    } catch (PatternSyntaxException ex) {
                        throw new BadActionException("Bad trigger " + ex.getPattern() + ": " + ex.getDescription(), ex);
                    }
                    action = line.substring(patternEnd + 2).trim();
                }
    
                int optionsStart = action.indexOf("{");            
                if (optionsStart != -1) {
                    int optionsEnd = action.indexOf("}");                
                    while (optionsEnd == -1) {
                        line = reader.readLine();
                        if (line == null) break;
                        action += "\r\n"+line;
                        optionsEnd = action.indexOf("}");                    
                    }
                    if (optionsEnd > optionsStart) {
                        String optionsString = action.substring(optionsStart + 1, optionsEnd);                    
                        importOptions(optionsString, options);
                    }
                    action = action.substring(0, optionsStart).trim();
                }
    
                Action act = buildAction(enabled, trigger, action, options, comment);
                
                log.info("Action: "+act.getClass().getSimpleName()+" "+act);
                entries.add(act);
            } catch (BadActionException ex) {
                log.severe("Bad Action: "+ex.getMessage());
                exs.add(ex);
            }
        }
        
        if (exs.size() > 0) throw exs;
        
        return entries;
    }
    
    /**
     * Determines if the value is a name of a class and returns it or null.
     */
    protected String getClassName(String value) {
        String name;
        int nameIdx = value.lastIndexOf('.') + 1;
        if (nameIdx < value.length()) {
            name = value.substring(nameIdx);
            if (Character.isUpperCase(name.charAt(0)) && !name.contains("$")) {
                return value;
            } else {
                value = null;
            }
        } else {
            value = null;
        }
        
        return value;
    }
    
    /**
     * Extracts and sanitises the options.
     * <p>
     * Currently assumes that in the classic format each token is followed by a 
     * comma and is grossly unaware of dangerous characters.
     * <p>
     * Extended format uses new lines.
     * <p>
     * While the tabs and formating can be removed the ensuing processing is hindered
     * by this alterate option form, namely there is no way to differentiate between
     * spaces that are supposed to be in values as opposed to those supposed to be
     * separating values or trimmed of the end of the option, unless we were to 
     * introduce escaping!
     */
    public static void importOptions(String raw, Map<String, String> options) {
        // With the old format we assume that comma can NOT be in a value.
        // With the new format we we dont allow newlines in keys or values nor do we
        // allow spaces at the start or end of values.
        String separator = ",";
        if (raw.contains("\n")) {
            separator = "\n";
        }
        StringTokenizer tokenizer = new StringTokenizer(raw, separator);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();

            int idx = token.indexOf('=');
            if (idx != -1) {
                String name = token.substring(0, idx).trim();
                if (!name.startsWith("#")) {
                    String value = token.substring(idx + 1).trim();
                    if (separator.equals("\n") && value.endsWith(",")) {
                        log.warning("Route option value ends with comma. This may be a seperator but we are using new lines as seperators.");
                    }
                    options.put(name, value);
                }
            }
        }
    }

    public void close() throws IOException {
        reader.close();
    }

    protected abstract Action buildAction(boolean enabled, Pattern trigger, String action, Map<String, String> options, String comment) throws BadActionException;
}
