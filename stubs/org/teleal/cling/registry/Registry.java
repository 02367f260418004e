/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.types.UDN;

/**
 * The devices offered from this machine, by UDN, in memory.
 */
public class Registry {

    private final Map<UDN, LocalDevice> localDevices = new LinkedHashMap<UDN, LocalDevice>();

    public synchronized void addDevice(LocalDevice device) throws RegistrationException {
        UDN udn = device.getIdentity().getUdn();
        if (localDevices.containsKey(udn)) {
            throw new RegistrationException("Device already registered: " + udn);
        }
        localDevices.put(udn, device);
    }

    public synchronized void removeAllLocalDevices() {
        localDevices.clear();
    }

    public synchronized Collection<LocalDevice> getLocalDevices() {
        return new ArrayList<LocalDevice>(localDevices.values());
    }
}
