/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.model;

import org.teleal.cling.model.meta.LocalService;

/**
 * Creates the implementation of a local service from its class, once, when it is first asked for.
 */
public class DefaultServiceManager<T> {

    private final Class<T> serviceClass;
    private T implementation;

    public DefaultServiceManager(LocalService<T> service, Class<T> serviceClass) {
        this.serviceClass = serviceClass;
    }

    public synchronized T getImplementation() {
        if (implementation == null) {
            try {
                implementation = serviceClass.getConstructor().newInstance();
            } catch (Exception ex) {
                throw new RuntimeException("Can't create service " + serviceClass.getName(), ex);
            }
        }
        return implementation;
    }
}
