/*
 * Gives expressions a random number and great-circle distances from a reference point held in the
 * JEXL context. Both distance methods pass a unit letter to a private method that reads
 * gpsLatitude and gpsLongitude from the context as strings, then hands both points to the
 * spherical law of cosines.
 */
package net.brinovan.stacks.core.engine.support;

import org.apache.commons.jexl2.JexlContext;

public class Functions {
    private JexlContext ctx;

    public Functions(JexlContext ctx) {
        this.ctx = ctx;
    }

    public double random() {
        return Math.random();
    }

    public double distanceMiles(double latitude, double longitude) {
        return distance(latitude, longitude, 'M');
    }

    public double distanceKilometers(double latitude, double longitude) {
        return distance(latitude, longitude, 'K');
    }

    private double distance(double latitude, double longitude, char unit) {
        // Both context values must be present and must be Strings, since the cast below fails on
        // any other type.
        if (ctx.get("gpsLongitude") == null || ctx.get("gpsLatitude") == null) {
            throw new IllegalArgumentException("Variables gpsLongitude and gpsLatitude must be defined in data!");
        }
        double fromLong = Double.parseDouble((String) ctx.get("gpsLongitude"));
        double fromLat = Double.parseDouble((String) ctx.get("gpsLatitude"));
        return distance(fromLat, fromLong, latitude, longitude, unit);
    }

    private double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        // The central angle in degrees becomes miles; for example two points one degree of
        // latitude apart give 60 × 1.1515 ≈ 69.09 miles, or about 111.19 kilometres after the 'K'
        // branch.
        dist = dist * 60 * 1.1515;
        if (unit == 'K') {
            dist = dist * 1.609344;
        } else
            if (unit == 'N') {
            dist = dist * 0.8684;
        }
        // Distance in the requested unit (miles by default)
        return dist;
    }

    /**
     * This function converts decimal degrees to radians
     */
    private double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    /**
     * This function converts radians to decimal degrees
     */
    private double rad2deg(double rad) {
        return (rad * 180 / Math.PI);
    }


}
