package net.brinovan.stacks.core.dlna;

import java.io.IOException;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;

import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.binding.LocalServiceBindingException;
import org.teleal.cling.model.ValidationException;
import org.teleal.cling.registry.RegistrationException;

/**
 * Offers the local media as a DLNA media server. Nothing happens until start is called.
 */
public class DlnaService {

    private static final Logger log = Logger.getLogger(DlnaService.class.getName());

    private Configuration config;
    private UpnpService upnpService;

    public DlnaService(Configuration config) throws RegistrationException, LocalServiceBindingException,
            ValidationException, IOException {
        this.config = config;
    }

    /**
     * Subclasses create the UPnP service for their platform.
     */
    protected UpnpService createUpnpService() {
        return new UpnpServiceImpl();
    }

    /**
     * Creates the UPnP service and registers the media server device of the local screen.
     */
    public void start() throws RegistrationException, LocalServiceBindingException, ValidationException,
            IOException {
        upnpService = createUpnpService();
        upnpService.getRegistry().addDevice(DlnaMediaServer.create(config));
        log.info("DLNA media server device registered");
    }

    /**
     * Unregisters the device and stops the UPnP service, if start ran.
     */
    public void shutdown() {
        if (upnpService != null) {
            upnpService.shutdown();
            upnpService = null;
        }
    }
}
