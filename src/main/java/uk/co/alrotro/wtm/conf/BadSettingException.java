package uk.co.alrotro.wtm.conf;

import java.io.IOException;

/**
 * Thrown by {@link Settings} when importing settings from a file if there is an
 * error.
 *
 */

public class BadSettingException extends IOException
{

    private static final long serialVersionUID = 1L;

    public BadSettingException(String message) {
        super(message);
    }

    public BadSettingException(String message, Exception cause) {
        super(message);
        this.initCause(cause);
    }

}
