/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.util.logging.Logger;

import org.teleal.cling.UpnpServiceConfiguration;
import org.teleal.cling.protocol.ProtocolFactory;
import org.teleal.cling.transport.Router;

/**
 * The router that follows Wi-Fi connectivity changes. Like every router of the stand-in it sends
 * nothing over the network; its receiver only logs the changes it is given.
 */
public class AndroidWifiSwitchableRouter implements Router {

    private static final Logger log = Logger.getLogger(AndroidWifiSwitchableRouter.class.getName());

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.info("Connectivity changed: " + intent.getAction());
        }
    };

    public AndroidWifiSwitchableRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory,
            WifiManager wifiManager, ConnectivityManager connectivityManager) {
    }

    /**
     * The receiver to register for ConnectivityManager.CONNECTIVITY_ACTION.
     */
    public BroadcastReceiver getBroadcastReceiver() {
        return broadcastReceiver;
    }
}
