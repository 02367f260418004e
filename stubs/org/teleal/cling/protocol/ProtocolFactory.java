/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.protocol;

/**
 * Makes the UPnP protocols (discovery, control). The stand-in has no network side and makes none.
 */
public class ProtocolFactory {
}
