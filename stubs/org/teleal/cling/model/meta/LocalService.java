/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.DefaultServiceManager;

/**
 * A service offered by a device on this machine; its manager holds the implementation.
 */
public class LocalService<T> {

    private DefaultServiceManager<T> manager;

    public DefaultServiceManager<T> getManager() {
        return manager;
    }

    public void setManager(DefaultServiceManager<T> manager) {
        this.manager = manager;
    }
}
