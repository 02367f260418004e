/*
 * Supplies the Android UPnP stack for DlnaService. createUpnpService builds a Cling
 * UpnpServiceImpl whose router is an AndroidWifiSwitchableRouter driven by the system wifi and
 * connectivity managers. Outside the emulator, and while connectivity listening is on, the
 * router's broadcast receiver is registered for connectivity changes and kept so shutdown can
 * unregister it. createConfiguration, createRouter and isListeningForConnectivityChanges are
 * protected hooks that a subclass can override.
 */
package net.brinovan.stacks.core.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.dlna.DlnaService;

import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceConfiguration;
import org.teleal.cling.UpnpServiceImpl;
import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.android.AndroidWifiSwitchableRouter;
import org.teleal.cling.binding.LocalServiceBindingException;
import org.teleal.cling.model.ModelUtil;
import org.teleal.cling.model.ValidationException;
import org.teleal.cling.protocol.ProtocolFactory;
import org.teleal.cling.registry.RegistrationException;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.transport.Router;

public class AndroidDlnaService extends DlnaService {

    private static final Logger log = Logger.getLogger(AndroidDlnaService.class.getName());

    private Context context;
    private BroadcastReceiver receiver;
    private UpnpService upnpService;

    public AndroidDlnaService(Configuration config, Context context) throws RegistrationException, LocalServiceBindingException,
            ValidationException, IOException {
        super(config);
        this.context = context;
    }

    @Override
    protected UpnpService createUpnpService() {
        log.info("Creating Android UPnP Service for DLNA support...");

        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The anonymous subclass overrides UpnpServiceImpl's createRouter hook to supply the
        // wifi-aware router.
        upnpService = new UpnpServiceImpl(createConfiguration(wifiManager)) {

            @Override
            protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
                // The call must be qualified because the inner createRouter hides the outer method
                // of the same name.
                AndroidWifiSwitchableRouter router = AndroidDlnaService.this.createRouter(getConfiguration(),
                        protocolFactory, wifiManager, connectivityManager);
                // On the emulator, or when listening is off, no receiver is registered and the
                // field stays null.
                if (!ModelUtil.ANDROID_EMULATOR && AndroidDlnaService.this.isListeningForConnectivityChanges()) {
                    // It is stored so that shutdown can unregister exactly this receiver.
                    AndroidDlnaService.this.receiver = router.getBroadcastReceiver();
                    AndroidDlnaService.this.context.registerReceiver(AndroidDlnaService.this.receiver, new IntentFilter(
                            ConnectivityManager.CONNECTIVITY_ACTION));
                }
                return router;
            }

        };


        return upnpService;
    }

    protected AndroidUpnpServiceConfiguration createConfiguration(WifiManager wifiManager) {
        return new AndroidUpnpServiceConfiguration(wifiManager);
    }

    protected AndroidWifiSwitchableRouter createRouter(UpnpServiceConfiguration configuration,
                                                       ProtocolFactory protocolFactory,
                                                       WifiManager wifiManager,
                                                       ConnectivityManager connectivityManager) {
        return new AndroidWifiSwitchableRouter(configuration, protocolFactory, wifiManager, connectivityManager);
    }

    protected boolean isListeningForConnectivityChanges() {
        // Subclasses can return false so that no connectivity receiver is registered.
        return true;
    }

    @Override
    public void shutdown() {
        // The superclass shuts down first, then the receiver is unregistered if one was
        // registered.
        super.shutdown();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

}
