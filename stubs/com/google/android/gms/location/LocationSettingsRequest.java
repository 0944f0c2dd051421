/*
 * Stand-in for Google Play services' LocationSettingsRequest. The settings check of this stand-in
 * always asks for GPS, so the request keeps nothing it would read.
 */
package com.google.android.gms.location;

public class LocationSettingsRequest {

    public static class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
