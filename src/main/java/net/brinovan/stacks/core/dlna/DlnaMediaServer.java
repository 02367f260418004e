/*
 * Builds the local UPnP MediaServer device (version 1) for this screen. It first stores the
 * configuration statically for DlnaDirectoryService. It then derives the device identity from the
 * screen id and names the device with the screen label, or the id when there is none. The
 * directory service is read from its annotations and attached as the device's only service.
 */
package net.brinovan.stacks.core.dlna;

import java.io.IOException;

import net.brinovan.stacks.core.Configuration;

import org.teleal.cling.binding.LocalServiceBindingException;
import org.teleal.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.teleal.cling.model.DefaultServiceManager;
import org.teleal.cling.model.ValidationException;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.DeviceIdentity;
import org.teleal.cling.model.meta.Icon;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.LocalService;
import org.teleal.cling.model.meta.ManufacturerDetails;
import org.teleal.cling.model.meta.ModelDetails;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.UDADeviceType;
import org.teleal.cling.model.types.UDN;

/**
 * Creates the media server device together with its content directory service.
 */
public class DlnaMediaServer extends LocalDevice {

    private Configuration config;
    /**
     * Private, so instances come only from create.
     */
    private DlnaMediaServer(Configuration config, DeviceIdentity deviceIdentity, DeviceType deviceType, DeviceDetails deviceDetails, Icon icon, LocalService[] localServices) throws ValidationException {
        super(deviceIdentity, deviceType, deviceDetails, icon, localServices);
        this.config = config;
    }

    static LocalDevice create(Configuration config) throws ValidationException, LocalServiceBindingException, IOException {

        // Must come before the service is bound, because browse reads this static configuration.
        DlnaDirectoryService.setConfig(config);

        String id = config.getLocalScreen().id;
        String label = id;
        
        // The UDN is derived from the screen id used as a salt, so the same id on the same system
        // keeps the same device identity.
        DeviceIdentity identity = new DeviceIdentity(UDN.uniqueSystemIdentifier(id));
        DeviceType type = new UDADeviceType("MediaServer", 1);
        ManufacturerDetails manufacturerDetails = new ManufacturerDetails("TargetR Ltd");
        ModelDetails modelDetails = new ModelDetails("Display Stacks",
                "Display stacks media server.",
                "v1");
        // A null label falls back to the screen id.
        if ( config.getLocalScreen().label != null ) {
        	label = config.getLocalScreen().label;
        }
        DeviceDetails details = new DeviceDetails(label,manufacturerDetails,modelDetails);


        AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
        LocalService<DlnaDirectoryService> contentDirectoryService = createContentDirectoryService(binder);
        LocalService[] myLocalServices = new LocalService[]{contentDirectoryService};
        // The icon is null, so the device advertises none.
        return new DlnaMediaServer(config, identity, type, details, null, myLocalServices);
    }

    private static LocalService<DlnaDirectoryService> createContentDirectoryService(AnnotationLocalServiceBinder binder) {
        // The binder builds the service description from DlnaDirectoryService's annotations.
        // DefaultServiceManager then creates the service instance itself, which is why the
        // configuration reaches it statically.
        LocalService<DlnaDirectoryService> contentDirectoryService = binder.read(DlnaDirectoryService.class);
        contentDirectoryService.setManager(new DefaultServiceManager(contentDirectoryService, DlnaDirectoryService.class));
        return contentDirectoryService;
    }

}
