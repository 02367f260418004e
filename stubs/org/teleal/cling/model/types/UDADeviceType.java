/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.model.types;

/**
 * A device type of the UPnP Device Architecture, in the schemas-upnp-org namespace.
 */
public class UDADeviceType extends DeviceType {

    public UDADeviceType(String type, int version) {
        super("schemas-upnp-org", type, version);
    }
}
