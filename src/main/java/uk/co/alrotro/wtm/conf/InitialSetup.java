/*
 * Prepares the configuration directory and loads settings at startup. setup looks for conf and
 * then ../conf relative to the working directory, and only when neither exists does it create
 * conf. In that case it writes settings.properties from the current values of the public all-caps
 * fields of Settings, and copies four route and filter text files from classpath resources beside
 * this class. In every case it then points Settings at the chosen directory, loads
 * settings.properties through SettingsFile and makes sure the static directory exists.
 */
package uk.co.alrotro.wtm.conf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Perform initial sources setup: i.e. create and populate a configuration
 * directory, based on the location of the application.
 *
 */

public class InitialSetup {

    private static final Logger log = Logger.getLogger(InitialSetup.class
            .getName());

    /**
     * Names that isSetting skips even though they are all caps, so they never appear in a
     * generated settings.properties.
     */
    private static String[] excludedFromSettingsFile = { "ROUTES", "FILTERS" };

    /*
     * Never instantiated.
     */

    private InitialSetup() {}

    /**
     * If the configuration directory does not exist relative to the current
     * directory (e.g. user.dir) then it will be created and populated. The
     * directory is looked for as "./conf" then as "../conf"; if neither
     * exists, "./conf" is created.
     * 
     *
     */

    public static void setup() {
        File confDir = new File("conf");
        if (!confDir.exists())
            confDir = new File("../conf");

        if (!confDir.exists()) {
            confDir = new File("conf");
            confDir.mkdir();

            // Must come before exampleSettings and the file paths below, which all resolve against
            // Settings.getConfigDir().
            Settings.setConfigDir(confDir);

            exampleSettings("settings.properties");

            Settings.getConfigDir().mkdirs();

            File httpRoutesFile = new File(Settings.getConfigDir(),
                    "http_routes.txt");
            // Each resource is copied only when its file is absent, so an existing file is never
            // overwritten.
            if (!httpRoutesFile.exists())
                extract(httpRoutesFile);

            File smtpRoutesFile = new File(Settings.getConfigDir(),
                    "smtp_routes.txt");
            if (!smtpRoutesFile.exists())
                extract(smtpRoutesFile);

            File httpFiltersFile = new File(Settings.getConfigDir(),
                    "http_filters.txt");
            if (!httpFiltersFile.exists())
                extract(httpFiltersFile);

            File smtpFiltersFile = new File(Settings.getConfigDir(),
                    "smtp_filters.txt");
            if (!smtpFiltersFile.exists())
                extract(smtpFiltersFile);
        }

        // Here confDir is whichever of conf or ../conf exists, or the conf just created.
        Settings.setConfigDir(confDir);

        // settingsLoadTime starts at zero, so the first call always reads settings.properties into
        // Settings.
        SettingsFile.updateSettingsIfRequired();

        Settings.getStaticDir().mkdirs();
    }

    /*
     * Copy a file from the classpath to the local filesystem.
     * 
     * @param file
     * 
     */

    private static void extract(File file) {
        log.info("Creating file " + file);
        InputStream in = null;
        OutputStream output = null;
        try {
            in = InitialSetup.class.getResourceAsStream(file.getName());
            output = new FileOutputStream(file);
            // Copies in 1024-byte chunks until read stops returning a positive count at the end of
            // the stream.
            byte[] buf = new byte[1024];
            int read = in.read(buf);
            while (read > 0) {
                output.write(buf, 0, read);
                read = in.read(buf);
            }
        }
        catch (IOException ex) {
            log.log(Level.WARNING,
                    "Failed to extract " + file.getAbsolutePath(), ex);
        }
        finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            try {
                in.close();
            }
            catch (Exception ex) {
            }
            try {
                output.close();
            }
            catch (Exception ex) {
            }
        }
    }

    /*
     * Create a properties file containing default settings.
     * 
     * @param settingsName
     * 
     */

    private static void exampleSettings(String settingsName) {
        File settingsFile = new File(Settings.getConfigDir(), settingsName);
        log.info("Creating file " + settingsFile.getAbsolutePath());

        Properties props = new Properties();

        Field[] fields = Settings.class.getFields();

        for (Field field : fields) {
            String name = field.getName();
            boolean setting = isSetting(name);
            try {
                if (setting) {
                    // Static fields are read with a null target, and a null value is stored as an
                    // empty string because Properties does not accept null values.
                    Object value = field.get(null);
                    props.put(name, value == null ? "" : String.valueOf(value));
                }
            }
            catch (Exception ex) {
            }
        }
        try {
            props.store(new FileOutputStream(settingsFile),
                    Constants.HEADER_SERVER_NAME);
        }
        catch (IOException e) {
            log.log(Level.WARNING, "Failed create example " + settingsName, e);
        }
    }

    /*
     * Some ALL CAPS variables should be ignored.
     */

    private static boolean isSetting(String name) {
        boolean result = false;
        // A name counts as a setting when upper-casing leaves it unchanged, so MAX_HANDLERS passes
        // while log does not.
        if (name.toUpperCase().equals(name)) {

            for (String exc : excludedFromSettingsFile) {
                if (exc.equals(name))
                    return result;
            }

            result = true;
        }
        return result;
    }
}
