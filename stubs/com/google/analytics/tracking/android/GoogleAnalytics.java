/*
 * Stand-in for Google Analytics v3 for Android (GoogleAnalytics), written for this project: it
 * hands out one tracker per property id and dispatches their queued hits to its logger.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
    private final Logger logger = new Logger();
    private boolean dryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Logger getLogger() {
        return logger;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }

    static void dispatchAll() {
        GoogleAnalytics ga;
        synchronized (GoogleAnalytics.class) {
            ga = instance;
        }
        if (ga != null) {
            ga.dispatch();
        }
    }

    /**
     * This stub only logs each queued hit at info level, marked when dry run is set, whereas the
     * real library sends hits to Google Analytics unless dry run is on.
     */
    private synchronized void dispatch() {
        for (Tracker tracker : trackers.values()) {
            for (Map<String, String> hit : tracker.drain()) {
                logger.info((dryRun ? "Dry run hit " : "Hit ") + hit);
            }
        }
    }
}
