/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.transport;

/**
 * Carries UPnP messages over the network. The stand-in's routers carry none.
 */
public interface Router {
}
