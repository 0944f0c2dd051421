/*
 * Guides the user to a saved place through GpsService. onCreate reads the place's type from the
 * intent, builds a NavigationView with that place as the target marker, and binds GpsService. Once
 * the binder arrives, the service is told to navigate to the same type. While the screen is
 * resumed, a navigation-info receiver is armed, and broadcastUpdate feeds the service's info and
 * position into the view. onDestroy interrupts only a navigation this screen started, then
 * unbinds.
 */
package com.zalberix.directme.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.zalberix.directme.managers.BroadcastManager;
import com.zalberix.directme.managers.PrefsManager;
import com.zalberix.directme.services.GpsService;
import com.zalberix.directme.views.NavigationView;

/**
 * Guides back to the saved place given as ExtraLocation, with the arrow, the distance and the map.
 */
public class CompassActivity extends AppCompatActivity {

    private NavigationView navigationView;
    private String locationType;
    private GpsService gpsService;
    private boolean isNavigating;
    private BroadcastManager.BroadcastReceiver navigationReceiver;

    /**
     * bindService returns before the service is connected, so navigation can only start here.
     * isNavigating records that it did, so onDestroy interrupts only its own navigation.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            gpsService = ((GpsService.GpsServiceBinder) service).getService();
            gpsService.navigateToTargetLocation(locationType);
            isNavigating = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference keeps onDestroy from calling a service that has gone.
            gpsService = null;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locationType = getIntent().getStringExtra(PrefsManager.EXTRA_LOCATION);
        setTitle(PrefsManager.locationTypeToNiceText(this, locationType));
        navigationView = new NavigationView(this);
        // The marker uses the same location type the service is later told to navigate to, so the
        // arrow and the map share one target.
        navigationView.setTargetMarker(PrefsManager.restoreLocation(this, locationType));
        setContentView(navigationView);
        // Expert mode switches the view to its debug display, which shows the raw angles.
        if (PrefsManager.isExpertMode(this))
            navigationView.changeDebugView();

        navigationReceiver = new BroadcastManager.BroadcastReceiver(
                BroadcastManager.BroadcastReceiver.BROADCAST_RECEIVER_NEW_NAVIGATION_INFO, this);

        bindService(new Intent(this, GpsService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Armed only between onResume and onPause, so updates that arrive while the screen is
        // hidden never reach the view.
        navigationReceiver.armReceiver();
    }

    @Override
    protected void onPause() {
        navigationReceiver.disarmReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (isNavigating && gpsService != null)
            gpsService.interruptLocationNavigation();
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * Reads the service's best fix and converts it to a LatLng. If the service has no fix yet, the
     * view gets the navigation info with a null position.
     */
    public void broadcastUpdate() {
        Location current = gpsService.getCurrentBestLocation();
        navigationView.newNavigationInfo(gpsService.getNavigationInfo(),
                current == null ? null : new LatLng(current.getLatitude(), current.getLongitude()));
    }
}
