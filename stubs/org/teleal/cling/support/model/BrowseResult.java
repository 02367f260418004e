/*
 * Stand-in for Cling 1.0 (org.teleal.cling), written for this project from the project's calls.
 */
package org.teleal.cling.support.model;

/**
 * The answer to Browse or Search: DIDL-Lite XML, the number of objects in it and the number of
 * objects that match in all.
 */
public class BrowseResult {

    private final String result;
    private final long count;
    private final long totalMatches;

    public BrowseResult(String result, long count, long totalMatches) {
        this.result = result;
        this.count = count;
        this.totalMatches = totalMatches;
    }

    public String getResult() {
        return result;
    }

    public long getCount() {
        return count;
    }

    public long getTotalMatches() {
        return totalMatches;
    }
}
