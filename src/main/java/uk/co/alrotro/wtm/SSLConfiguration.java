/*
 * Callback whose apply adjusts an SSLServerSocket's settings.
 */
package uk.co.alrotro.wtm;

import javax.net.ssl.SSLServerSocket;

public interface SSLConfiguration {
    void apply(SSLServerSocket serverSocket);
}
