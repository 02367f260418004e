/*
 * Reloads settings.properties from the configuration directory into Settings, only when the file
 * was modified at or after the last load attempt.
 */
package uk.co.alrotro.wtm.conf;

import java.io.File;
import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Maintain settings in a file.
 *
 */

public class SettingsFile {

    /**
     * Start time of the last load attempt, where zero means none yet.
     */
    private static long settingsLoadTime = 0;

    private static final Logger log = Logger.getLogger(SettingsFile.class
            .getName());

    /*
     * No instances.
     */

    private SettingsFile() {}

    /**
     * Load settings if the source file has changed.
     */

    public static void updateSettingsIfRequired() {
        File settingsFile = new File(Settings.getConfigDir(),
                "settings.properties");
        // Taken before reading, so an edit made during the load still counts as newer on the next
        // call.
        final long time = System.currentTimeMillis();
        if (settingsFile.lastModified() >= settingsLoadTime) {
            try {
                Settings.importSettings(new FileInputStream(settingsFile));
            }
            catch (Exception e) {
                log.log(Level.WARNING,
                        "Failed load settings from "
                                + settingsFile.getAbsolutePath(), e);
            }
            // Recorded even when loading fails, so a bad file is not retried until it changes
            // again.
            settingsLoadTime = time;
        }
    }
}
