package uk.co.alrotro.wtm;

import java.io.Serializable;

/**
 * A class able to create and manage the Routes, Filters and ConnectionHandler of a protocol.
 */
public abstract class ProtocolLoader implements Serializable {
    private static final long serialVersionUID = 1L;

    private String protocol;
    private final transient ClassLoader loader;

    /**
     * Creates a new protocol manager.
     *
     * @param protocol the protocol to manage
     * @param loader the loader to load protocol specific classes from
     * @throws ClassNotFoundException if the specified protocol does not have the appropriate classes in the supplied
     * loader
     */
    public ProtocolLoader(String protocol, ClassLoader loader) throws ClassNotFoundException {
        this.protocol = protocol.toLowerCase();
        this.loader = loader;

    }


    /**
     * Sets the protocol string.
     *
     * @param protocol the protocol identifier
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Returns the protocol.
     * @return the protocol interacting with
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * Returns the internal ClassLoader used to load classes for a listener or handler.
     * @return the internal ClassLoader used to load handler classes
     */
    public ClassLoader getClassLoader() {
        return loader;
    }


    /**
     * Creates a protocol loader for the specified protocol and loader.
     * Creates either a TcpProtocolLoader or UdpProtocolLoader as appropriate.
     *
     * @param protocol the protocol to load
     * @param loader the loader to load protocol classes from
     * @return a new ProtocolLoader
     */
    public static ProtocolLoader create(String protocol, ClassLoader loader) {
        ProtocolLoader result;
        try {
            result = new TcpProtocolLoader(protocol, loader);
        } catch (Exception e) {
            try {
                result = new UdpProtocolLoader(protocol, loader);
            } catch (Exception e1) {
                throw new RuntimeException("Failed to create protocol manager for " + protocol);
            }
        }
        return result;
    }
}
