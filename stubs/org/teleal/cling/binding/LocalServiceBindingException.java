/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.binding;

/**
 * Thrown when a service class can't be bound as a local service.
 */
public class LocalServiceBindingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public LocalServiceBindingException(String message) {
        super(message);
    }
}
