/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.model.meta;

import org.teleal.cling.model.ValidationException;
import org.teleal.cling.model.types.DeviceType;

/**
 * A device offered from this machine.
 */
public class LocalDevice {

    private final DeviceIdentity identity;
    private final DeviceType type;
    private final DeviceDetails details;
    private final LocalService[] services;

    /**
     * A device needs an identity, a type and a friendly name; services may be null.
     * The icon is not kept: the stand-in serves no device description to show it in.
     */
    public LocalDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details, Icon icon,
            LocalService[] services) throws ValidationException {
        if (identity == null || identity.getUdn() == null) {
            throw new ValidationException("Device has no identity");
        }
        if (type == null) {
            throw new ValidationException("Device has no type");
        }
        if (details == null || details.getFriendlyName() == null || details.getFriendlyName().isEmpty()) {
            throw new ValidationException("Device has no friendly name");
        }
        this.identity = identity;
        this.type = type;
        this.details = details;
        this.services = services == null ? new LocalService[0] : services;
    }

    public DeviceIdentity getIdentity() {
        return identity;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    public LocalService[] getServices() {
        return services;
    }
}
