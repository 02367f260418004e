package uk.co.alrotro.wtm.conf;

/**
 * Fixed names that WTM gives itself in headers and files.
 *
 */

public class Constants {

    /*
     * The product name, used as the Server header of servlet responses and
     * as the heading of the generated settings file.
     */

    public static final String HEADER_SERVER_NAME = "Web Traffic Manager";

    /*
     * The value of the Server and Proxy-agent headers.
     */

    public static final String HEADER_VALUE_SERVER = "WTM";

    /*
     * No instances.
     */

    private Constants() {}
}
