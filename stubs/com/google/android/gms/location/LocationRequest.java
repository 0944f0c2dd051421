/*
 * Stand-in for Google Play services' LocationRequest. The settings check of this stand-in always
 * asks for GPS, which is what the only priority used here needs.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
