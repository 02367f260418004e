/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling;

/**
 * Settings of a UPnP stack. The stand-in has no network side, so there is nothing to set.
 */
public interface UpnpServiceConfiguration {
}
