/*
 * Stand-in for Google Analytics v3 for Android (GAServiceManager), written for this project: it
 * holds the dispatch period and periodically hands queued hits to the log; nothing is sent over
 * the network.
 */
package com.google.analytics.tracking.android;

import java.util.Timer;
import java.util.TimerTask;

public class GAServiceManager {

    private static final GAServiceManager INSTANCE = new GAServiceManager();

    private Timer timer;

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    /**
     * Queued hits are dispatched every period seconds; 0 or less stops periodic dispatch.
     */
    public synchronized void setLocalDispatchPeriod(int period) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (period > 0) {
            timer = new Timer("GAServiceManager", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    GoogleAnalytics.dispatchAll();
                }
            }, period * 1000L, period * 1000L);
        }
    }
}
