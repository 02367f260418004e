package uk.co.alrotro.wtm.conf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.common.Multiception;

/**
 * Contains configurable global settings.
 *
 */

public class Settings {

    private static final Logger log = Logger
            .getLogger(Settings.class.getName());

    private static File configDir = new File("conf");
    private static File staticDir = new File("static");

    private static String[] sslCiphers = null;
    private static String[] sslProtocols = null;

    public static int NUM_LISTENERS = 2;

    // Maximum concurrent request handlers.

    public static int MAX_HANDLERS = 256;

    // Maximum size for message headers.

    public static int MAX_METADATA_SIZE = 32768;

    // Client socket settings.

    public static boolean CLIENT_REUSE_ADDRESS = true;
    public static boolean CLIENT_KEEP_ALIVE = false;
    public static int CLIENT_KEEP_ALIVE_PERIOD = 2000;

    // Front end server socket settings.

    public static boolean FRONTENT_TCP_NO_DELAY_ENABLED = true;
    public static int FRONTEND_BACK_LOG = 1024;
    public static int FRONTEND_SEND_BUFFER_SIZE = -1;
    public static int FRONTEND_RECEIVE_BUFFER_SIZE = -1;
    public static int FRONTEND_READ_WRITE_TIMEOUT = 30000;
    public static int FRONTEND_SOCKET_LINGER = -1;

    // Maximum number of times to retry connecting to a backend node.

    public static int NODES_MAX_RETRYS = 3;

    // Milliseconds to wait for connection to a backend node to be established.

    public static int NODES_CONNECT_TIMEOUT = 10000;

    // Milliseconds to wait for writing to or reading from a backend node.

    public static int NODES_READ_WRITE_TIMEOUT = 30000;

    // Keep alive period for connections to backend nodes.

    public static int NODES_KEEP_ALIVE_PERIOD = 2000;

    // Buffer sizes for data sent to and received from backend nodes.

    public static int NODES_POST_BUFFER_SIZE = 2048;
    public static int NODES_RESPONSE_BUFFER_SIZE = 16384;

    public static int CHUNKING_BUFFER_SIZE = 2048;
    public static int CHUNKING_WRITE_DELAY = 10;

    public static int VELOCITY_MAX_CONNECTIONS_PER_IP = 50;
    public static int VELOCITY_MAX_ACTIONS_PER_IP = 1000;
    public static int VELOCITY_PERIOD = 1000;
    public static int VELOCITY_PENALTY_PERIOD = 5000;
    public static int VELOCITY_DATA_VALIDITY_PERIOD = 10 * 60 * 1000;

    /*
     * Virtual server name.
     */

    public static String SERVER_DOMAIN_NAME = "server.example";

    /*
     * URL of the file update list.
     */

    public static String FILE_UPDATE_LIST_URL = null;

    /*
     * Milliseconds between checks for file updates.
     */

    public static int FILE_UPDATE_PERIOD = 60 * 60 * 1000;

    /*
     * How many recent requests are stored.
     */

    public static int RECENT_REQUEST_LIST_SIZE = 1000;

    public static long FILE_CACHE_MAX_AGE = 10 * 1000;
    public static long MAX_FILE_SIZE_TO_CACHE = 1024 * 1024;
    public static long MAX_FILE_CACHE_SIZE = MAX_FILE_SIZE_TO_CACHE * 128;

    /*
     * The default SSL context.
     * 
     * 
     */

    public static String SSL_CONTEXT = "SSLv3";

    public static String SSL_PROTOCOL_LIST = "TLSv1.2";

    /*
     * Comma separated list of ciphers.
     * 
     * 
     */

    public static String SSL_CIPHER_LIST = "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,"

    + "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,"

    + "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,"

    + "TLS_RSA_WITH_AES_128_CBC_SHA256,"

    + "TLS_RSA_WITH_AES_128_CBC_SHA,"

    + "TLS_RSA_WITH_AES_256_CBC_SHA256,"

    + "TLS_RSA_WITH_AES_256_CBC_SHA";

    /*
     * No instances.
     */

    private Settings() {}

    /**
     * Produce a publicly accessible map of configurable settings. This call
     * will use reflection over all ALL CAPS static variables in this class. It
     * is relatively slow, therefore this call should be used sparingly.
     * 
     * @return
     */

    public static Map<String, String> getSettingsAsMap() {
        Map<String, String> map = new HashMap<>();
        Field[] fields = Settings.class.getFields();
        for (Field field : fields) {
            String name = field.getName();
            if (name.toUpperCase().equals(name)) {
                String stringValue = null;
                try {
                    Object value = field.get(null);
                    if (value != null)
                        stringValue = String.valueOf(value);
                }
                catch (Exception ex) {
                }
                map.put(name, stringValue);
            }
        }

        return map;
    }

    /**
     * Produce a publicly accessible string list of configurable settings. This
     * call will use reflection over all ALL CAPS static variables in this
     * class. It is relatively slow, therefore this call should be used
     * sparingly.
     * 
     * @return
     */

    public static String getSettingsAsString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : getSettingsAsMap().entrySet()) {
            sb.append(entry.getKey());
            sb.append("=");
            Object value = entry.getValue();
            if (value != null)
                sb.append(String.valueOf(value));
            sb.append("\r\n");
        }
        return sb.toString();
    }

    /**
     * The {@link Multiception} will be thrown when checking all the records in
     * a text file and a series of exceptions are detected.
     * 
     * @param in
     *            File input stream to check all settings in.
     * @throws IOException
     * @throws Multiception
     */

    public static void checkSettings(InputStream in) throws IOException,
            Multiception {
        reflect(in, false);
    }

    /**
     * Load settings from a properties file. The {@link Multiception} will be
     * thrown when importing all the records in a text file and a series of
     * exceptions are detected. The caller should then decide what to do.
     * 
     * @param in
     *            File input stream to import settings from.
     * @throws IOException
     * @throws Multiception
     */

    public static void importSettings(InputStream in) throws IOException,
            Multiception {
        reflect(in, true);
    }

    /**
     * The {@link Multiception} will be thrown when checking all the records in
     * a text file and a series of exceptions are detected.
     * 
     * @param map
     *            Setting name to value mappings.
     * @throws IOException
     * @throws Multiception
     */

    public static void checkSettings(Map<?, ?> map) throws IOException,
            Multiception {
        reflect(map, false);
    }

    /**
     * Load settings from a properties file. The {@link Multiception} will be
     * thrown when importing all the records in a text file and a series of
     * exceptions are detected. The caller should then decide what to do.
     * 
     * @param map
     *            Setting name to value mappings.
     * @throws IOException
     * @throws Multiception
     */

    public static void importSettings(Map<?, ?> map) throws IOException,
            Multiception {
        reflect(map, true);
    }

    /**
     * Load settings from a properties file. The {@link Multiception} will be
     * thrown when importing all the records in a text file and a series of
     * exceptions are detected. The caller should then decide what to do.
     * 
     * @param in
     *            File input stream to import settings from.
     * @throws IOException
     * @throws Multiception
     */

    private static void reflect(InputStream in, boolean set) throws IOException,
            Multiception {
        Properties props = new Properties();
        props.load(in);
        reflect(props, set);
    }

    /**
     * Load settings from a map. The {@link Multiception} will be thrown when
     * importing all the records in a text file and a series of exceptions are
     * detected. The caller should then decide what to do.
     * 
     * @param map
     *            Setting name to value mappings.
     * @throws IOException
     * @throws Multiception
     */

    private static void reflect(Map<?, ?> map, boolean set) throws IOException,
            Multiception {
        Multiception exs = new Multiception();
        List<String> settings = new LinkedList<>();
        Field[] fields = Settings.class.getDeclaredFields();

        for (Field field : fields) {
            String name = field.getName();
            Class<?> classType = field.getType();
            settings.add(name);
            if (name.toUpperCase().equals(name)) {
                try {
                    if (!map.containsKey(name))
                        log.info("DEFAULT SETTING: " + name + " = "
                                + field.get(null) + " (" + classType + ")");
                    else {
                        Object value = map.get(name);
                        String stringValue = null;
                        if (value != null)
                            stringValue = String.valueOf(value);
                        if (classType == String.class && set)
                            field.set(null, stringValue);
                        if (stringValue != null) {
                            if (classType == long.class) {
                                long v = Long.parseLong(stringValue);
                                if (set)
                                    field.set(null, v);
                            } else if (classType == int.class) {
                                int v = Integer.parseInt(stringValue);
                                if (set)
                                    field.set(null, v);
                            } else if (classType == boolean.class) {
                                boolean v = Boolean.parseBoolean(stringValue);
                                if (set)
                                    field.set(null, v);
                            }
                        }
                        log.info("CUSTOM SETTING: " + name + " = "
                                + field.get(null) + " (" + classType + ")");
                    }
                }
                catch (Exception ex) {
                    String msg = ("Failed to set " + name + ": " + ex);
                    exs.add(new BadSettingException(msg, ex));
                }
            }
        }

        for (Object key : map.keySet()) {
            if (!settings.contains(key))
                exs.add(new BadSettingException("Setting not found: " + key));
        }

        if (exs.size() > 0)
            throw exs;
    }

    public static void setConfigDir(File dir) {
        configDir = dir;
    }

    public static File getConfigDir() {
        return configDir;
    }

    public static void setStaticDir(File dir) {
        staticDir = dir;
    }

    public static File getStaticDir() {
        return staticDir;
    }

    public static String[] getSslCiphers() {
        if (sslCiphers == null)
            sslCiphers = getArray(SSL_CIPHER_LIST);
        return sslCiphers;
    }

    public static String[] getSslProtocols() {
        if (sslProtocols == null)
            sslProtocols = getArray(SSL_PROTOCOL_LIST);
        return sslProtocols;
    }

    private static String[] getArray(String commaSeparated) {
        List<String> list = new LinkedList<>();
        StringTokenizer izer = new StringTokenizer(commaSeparated, ",:");
        while (izer.hasMoreTokens()) {
            String record = izer.nextToken();
            if (record.trim().length() > 0)
                list.add(record);
        }
        return list.toArray(new String[list.size()]);
    }

}
