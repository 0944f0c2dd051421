package com.zalberix.directme;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import com.zalberix.directme.services.GpsService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Shared by the tests: location fixes, the main looper, GpsService as the app binds it, and a
 * geocoder that finds one address.
 */
public final class Fixtures {

    public static final String ADDRESS = "1 Harbour Street";
    /**
     * The fix clock starts at wall time and only moves forward, so each new fix is newer than
     * every earlier one.
     */
    private static long clock = System.currentTimeMillis();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    public static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A GPS fix two seconds after the one before. */
    public static Location fix(double latitude, double longitude, float accuracy) {
        // Two fixes made in a row are 2000 ms apart, which is 2,000,000,000 ns of elapsed
        // realtime.
        clock += 2000;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(clock);
        location.setElapsedRealtimeNanos(clock * 1000000L);
        return location;
    }

    public static void send(Location fix) {
        // Idling after the fix lets the listeners' work posted to the main looper run before the
        // test checks anything.
        shadowOf(locationManager()).simulateLocation(fix);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // The condition is checked after every idle, with 20 ms pauses. AssertionError is thrown
        // once the timeout has passed.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in " + timeoutMillis + " ms");
            Thread.sleep(20);
        }
    }

    /** Runs GpsService as the app starts it, and hands its binder to the activities that bind it. */
    public static GpsService startGpsService() {
        // startCommand makes it a started service, as Home starts it. The binder is registered so
        // that bindService in the activities connects to this same instance.
        GpsService service = Robolectric.buildService(GpsService.class).create().startCommand(0, 0).get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), GpsService.class), service.onBind(null));
        return service;
    }

    /** The stand-in map that the activity's map fragment shows. */
    public static GoogleMap shownMap(FragmentActivity activity) {
        // The one-slot array lets the anonymous callback hand out the map. The map fragment must
        // be the first fragment, and the result is null if the map is not ready after idling.
        final GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().getFragments().get(0)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                shown[0] = googleMap;
            }
        });
        idle();
        return shown[0];
    }

    /** Stands in for the geocoding server: every place is at ADDRESS. */
    @Implements(Geocoder.class)
    public static class OneAddressGeocoder {

        @Implementation
        public List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, ADDRESS);
            return Collections.singletonList(address);
        }
    }
}
