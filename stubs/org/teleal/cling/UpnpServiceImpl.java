/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling;

import org.teleal.cling.protocol.ProtocolFactory;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.transport.Router;

/**
 * A UPnP stack on this machine: an in-memory registry and a router made by createRouter.
 */
public class UpnpServiceImpl implements UpnpService {

    protected final UpnpServiceConfiguration configuration;
    protected final ProtocolFactory protocolFactory;
    protected final Registry registry;
    protected final Router router;

    public UpnpServiceImpl() {
        this(new UpnpServiceConfiguration() {
        });
    }

    /**
     * The configuration is set before createRouter is called, so subclasses may read it there.
     */
    public UpnpServiceImpl(UpnpServiceConfiguration configuration) {
        this.configuration = configuration;
        this.protocolFactory = new ProtocolFactory();
        this.registry = new Registry();
        this.router = createRouter(protocolFactory, registry);
    }

    /**
     * The stand-in router sends nothing over the network.
     */
    protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
        return new Router() {
        };
    }

    public UpnpServiceConfiguration getConfiguration() {
        return configuration;
    }

    public Registry getRegistry() {
        return registry;
    }

    public void shutdown() {
        registry.removeAllLocalDevices();
    }
}
