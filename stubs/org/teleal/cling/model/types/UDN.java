/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.model.types;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A unique device name, "uuid:" followed by a UUID.
 */
public class UDN {

    private final String identifier;

    public UDN(String identifier) {
        this.identifier = identifier;
    }

    /**
     * The same salt gives the same UDN on the same host, and a different one on another host.
     */
    public static UDN uniqueSystemIdentifier(String salt) {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            host = "localhost";
        }
        return new UDN(UUID.nameUUIDFromBytes((host + "/" + salt).getBytes(StandardCharsets.UTF_8)).toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UDN && identifier.equals(((UDN) o).identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return "uuid:" + identifier;
    }
}
