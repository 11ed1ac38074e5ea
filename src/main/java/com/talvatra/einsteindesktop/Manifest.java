/*
 * Holds the custom map-receive permission name as a string constant.
 */
package com.talvatra.einsteindesktop;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.talvatra.einsteindesktop.permission.MAPS_RECEIVE";
    }
}
