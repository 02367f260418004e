/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.android;

import android.net.wifi.WifiManager;

import org.teleal.cling.UpnpServiceConfiguration;

/**
 * Settings of a UPnP stack on Android, where the network is reached through the Wi-Fi manager.
 */
public class AndroidUpnpServiceConfiguration implements UpnpServiceConfiguration {

    public AndroidUpnpServiceConfiguration(WifiManager wifiManager) {
    }
}
