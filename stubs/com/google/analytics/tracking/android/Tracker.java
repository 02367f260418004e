/*
 * Stand-in for Google Analytics v3 for Android (Tracker), written for this project: queues hits,
 * tagged with the tracking id, until GAServiceManager dispatches them.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final String trackingId;
    private final List<Map<String, String>> queue = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", trackingId);
        queue.add(hit);
    }

    synchronized List<Map<String, String>> drain() {
        List<Map<String, String>> hits = new ArrayList<Map<String, String>>(queue);
        queue.clear();
        return hits;
    }
}
