/*
 * Saves the current place by hand. onCreate shows an SnmTimer countdown set from GpsService's
 * maximum saving time and starts it at once, then binds GpsService. Once connected, the service is
 * asked to save the current location. While resumed, the screen listens for saved-location and
 * accuracy-reduction broadcasts. onDestroy interrupts a save it started if the service is still
 * connected, stops the timer and unbinds, in that order.
 */
package com.zalberix.directme.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.ViewGroup;

import com.zalberix.directme.managers.BroadcastManager;
import com.zalberix.directme.objects.SnmTimer;
import com.zalberix.directme.services.GpsService;

/**
 * Saves the current place by hand through GpsService, showing the countdown while it collects
 * fixes. BroadcastManager closes this screen once the save is done or has failed.
 */
public class SaveLocationActivity extends Activity {

    private GpsService gpsService;
    private SnmTimer timer;
    private boolean isSaving;
    private BroadcastManager.BroadcastReceiver savedReceiver;
    private BroadcastManager.BroadcastReceiver accuracyReceiver;

    /**
     * Binding is asynchronous, so the save can only begin once the binder arrives. isSaving tells
     * onDestroy that there is something to interrupt.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            gpsService = ((GpsService.GpsServiceBinder) service).getService();
            gpsService.saveCurrentLocation();
            isSaving = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            gpsService = null;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The timer inflates its layout against the content frame. The Handler is created in
        // onCreate, so it runs the countdown ticks on the main thread.
        timer = new SnmTimer(getLayoutInflater(), (ViewGroup) findViewById(android.R.id.content), new Handler());
        setContentView(timer.getLayout());
        timer.setTime(GpsService.getMaxTimeForSavingRequest(true));
        // The countdown starts before the service is even bound, so it runs from the moment the
        // screen opens.
        timer.startTimer();

        // Both receivers are built here but armed only between onResume and onPause.
        savedReceiver = new BroadcastManager.BroadcastReceiver(
                BroadcastManager.BroadcastReceiver.BROADCAST_RECEIVER_SAVED_LOCATION, this);
        accuracyReceiver = new BroadcastManager.BroadcastReceiver(
                BroadcastManager.BroadcastReceiver.BROADCAST_RECEIVER_ACCURACY_REDUCTION, this);

        bindService(new Intent(this, GpsService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        savedReceiver.armReceiver();
        accuracyReceiver.armReceiver();
    }

    @Override
    protected void onPause() {
        savedReceiver.disarmReceiver();
        accuracyReceiver.disarmReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels a save still running; after a result this only stops the pending timeout
        if (isSaving && gpsService != null)
            gpsService.interruptLocationSave();
        // Stopped on every destroy, so no tick runs after the screen has gone.
        timer.stopTimer();
        unbindService(connection);
        super.onDestroy();
    }
}
