/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling;

import org.teleal.cling.registry.Registry;

/**
 * A running UPnP stack: its configuration and its registry of devices.
 */
public interface UpnpService {

    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    /**
     * Removes every registered device and stops the stack.
     */
    void shutdown();
}
