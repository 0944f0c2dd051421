/*
 * Stand-in for Google Play services' location settings check. It answers from the device's
 * LocationManager: GPS on gives SUCCESS, GPS present but off gives RESOLUTION_REQUIRED, and no GPS
 * provider gives SETTINGS_CHANGE_UNAVAILABLE.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    /**
     * The request is never read, unlike Play services, which checks what it asks for.
     */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        int statusCode;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            statusCode = LocationSettingsStatusCodes.SUCCESS;
        else if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            statusCode = LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
        else
            statusCode = LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
        return new PendingResult<>(new LocationSettingsResult(new Status(statusCode)));
    }
}
