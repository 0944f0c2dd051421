package com.zalberix.directme.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.zalberix.directme.R;
import com.zalberix.directme.activities.HomeActivity;
import com.zalberix.directme.managers.PrefsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Main Service Class
 * Runs in the background and detects parking automatically from the speed of location updates
 */

public class DirectMeService extends Service {
    public static final int NOTIFICATION_ID_PARKED = 3021;
    /**
     * This ID is kept distinct from the parked notification ID (3021 + 1872 = 4893), so the two
     * notifications never replace each other.
     */
    public static final int DEBUG_NOTIFICATION_ID = NOTIFICATION_ID_PARKED + 1872;
    /**
     * Share of the most accurate readings collected while saving that are
     * used to average the parking location.
     */
    private static final float LOCATION_RATIO_FOR_PARKING_LIST = 0.50f; // 50% locations for avg

    /**
     * Time for collecting locations (with GPS updates requested) before the parking location is saved.
     */
    private static final long TIME_FOR_EXACT_LOCATION_RECEIVE = 20000; // 20 seconds

    /**
     * Time after saving the parking location before returning to parking mode
     */
    private static final long TIME_FOR_PRE_PARKING = 150000; // 2.5 minutes

    /**
     * Driving Speed i.e. 20Km/h means 5.56 m/s
     */
    private static final double DRIVING_SPEED = 5.555555555555555;

    /**
     * Walking Speed i.e. 7Km/h means 1.94 m/s
     */
    private static final double WALKING_SPEED = 1.9444444444444444;

    /**
     * Re-Driving Speed i.e. 10Km/h means 2.78 m/s
     */
    private static final double RE_DRIVING_SPEED = 2.7777777777777777;

    /**
     * Driving speed count limit
     * If we are parked and driving speed remains more than this limit then only we say that now we are driving
     */
    private static final int DRIVING_SPEEDS_COUNT_TO_DRIVE = 3;

    /**
     * Tag for logging
     */
    private String TAG = getClass().getSimpleName();

    /**
     * Minimum Location update frequency
     */
    private static final long UPDATE_INTERVAL_GPS_TIME = 1000; // 1 second
    /**
     * A distance of zero means updates are limited by time only.
     */
    private static final float UPDATE_INTERVAL_GPS_DISTANCE = 0; // no distance

    private static final long UPDATE_INTERVAL_PASSIVE_TIME = 1000; // 1 second
    private static final float UPDATE_INTERVAL_PASSIVE_DISTANCE = 0; // no distance

    /**
     * Mode of operation of this service, read and set by the location callbacks and the threads
     */
    private volatile MODES mode;
    private Notification.Builder debugNotificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Flags to hold all modes of the operations
     */
    private enum MODES {
        DRIVING,
        PARKING,
        SAVING,
        POST_SAVING
    }

    /**
     * Binder for the service which binds components to communicate with each other
     */
    public final IBinder binder = new DirectMeBinder();

    /**
     * Location manager
     */
    private static LocationManager locationManager;

    /**
     * Location Listener for automatically notice new location
     */
    private LocationListener locationListener;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Initialize location manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // It starts automatic detection only if settings are enabled
        if (!PrefsManager.isAutoDetect(this)) {
            // The service is not recreated by the system when auto detection is off.
            return START_NOT_STICKY;
        }

        // Initialize variables
        mode = MODES.PARKING;

        // Notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, HomeActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // build builder for debug notification, also for expert mode turned on later
        debugNotificationBuilder = new Notification.Builder(this)
                .setContentTitle(getString(R.string.notification_title_debug))
                .setSmallIcon(R.drawable.notification_svg)
                .setShowWhen(false)
                .setOngoing(true)
                .setContentIntent(pendingIntent);
        if (PrefsManager.isExpertMode(this)) {
            popDebugNotification();
        }

        // Listen for locations in background, in place of the listener of an earlier start
        if (locationListener != null)
            locationListener.stopAutomaticDetection();
        locationListener = new LocationListener(this);
        locationListener.startAutomaticDetection();
        Log.d(TAG, "OnStartCommand...");
        // The default from Service is returned, so the system may restart the service while
        // detection is enabled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Tear down what automatic detection set up; a start with detection off set up nothing
        if (locationListener != null) {
            locationListener.stopAutomaticDetection();
            // The debug notification is cancelled even if expert mode was never on; cancelling an
            // unknown ID is harmless.
            notificationManager.cancel(DEBUG_NOTIFICATION_ID);
            stopForeground(true);
        }
        super.onDestroy();
    }

    private void popDebugNotification() {
        // The debug notification shows only in expert mode
        if (PrefsManager.isExpertMode(this)) {
            int color;
            String text;
            switch (mode) {
                case PARKING:
                    // Context.getColor requires API 23; older versions use the Resources method.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        color = getColor(R.color.base_green_darker);
                    } else {
                        color = getResources().getColor(R.color.base_green_darker);
                    }
                    text = getString(R.string.notification_text_debug_parking);
                    break;
                case DRIVING:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        color = getColor(R.color.base_blue_4);
                    } else {
                        color = getResources().getColor(R.color.base_blue_4);
                    }
                    text = getString(R.string.notification_text_debug_driving);
                    break;
                case SAVING:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        color = getColor(R.color.base_yellow_darker);
                    } else {
                        color = getResources().getColor(R.color.base_yellow_darker);
                    }
                    text = getString(R.string.notification_text_debug_saving);
                    break;
                // POST_SAVING shares the SAVING color and differs only in its text.
                case POST_SAVING:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        color = getColor(R.color.base_yellow_darker);
                    } else {
                        color = getResources().getColor(R.color.base_yellow_darker);
                    }
                    text = getString(R.string.notification_text_debug_post_saving);
                    break;
                default:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        color = getColor(R.color.base_blue_4);
                    } else {
                        color = getResources().getColor(R.color.base_blue_4);
                    }
                    text = getString(R.string.notification_text);
                    break;
            }

            // Notification color is only supported from Lollipop
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                debugNotificationBuilder.setColor(color);
            }
            notificationManager.notify(DEBUG_NOTIFICATION_ID, debugNotificationBuilder
                    .setContentText(text)
                    .build());
        }
    }

    /**
     * Checks if GPS provider is available or not
     *
     * @return true if GPS is enabled otherwise false
     */
    public static boolean isGpsProviderEnabled() {
        boolean isEnabled = false;
        // The manager is static and is set in onStartCommand, which runs when the app opens (with
        // detection off) and when detection starts. Before the service first starts, this returns
        // false.
        if (locationManager != null) {
            // Only enabled providers are listed, so true means GPS is currently switched on.
            List<String> provider = locationManager.getProviders(true);
            if (!provider.isEmpty()) {
                for (String s : provider) {
                    if (s.equals(LocationManager.GPS_PROVIDER)) {
                        isEnabled = true;
                        break;
                    }
                }
            }
        }
        return isEnabled;
    }

    /**
     * Class to call and handle the location updates and process it for
     * automatically parse the location
     */
    private class LocationListener implements android.location.LocationListener, Runnable {
        private Context context;
        private final String TAG = getClass().getSimpleName();

        private long timer;

        private int drivingSpeedsCounter; // how many continuous is driving speed received

        private Thread savingThread; // thread to detect location from waiting to saving
        private Thread postSavingThread; // thread to detect location from saving to parking

        private ArrayList<Location> parkingLocationList; // list of parking location to filter out and save in preference

        /**
         * This listener exists only so that GPS updates can be requested. Its callbacks are
         * intentionally empty.
         */
        private android.location.LocationListener exactLocationListener; // for exact location to save in parking

        /**
         * Default Constructor
         *
         * @param context context used for permission checks
         */
        LocationListener(Context context) {
            this.context = context;
            // Exact location listener initialization
            exactLocationListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            };
        }

        /**
         * When automatic detection starts
         */
        void startAutomaticDetection() {
            // Both location permissions must be granted before passive updates are requested.
            // Without them no fixes arrive, but the list and counter are still initialised.
            if (ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // request passive location updates
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                        UPDATE_INTERVAL_PASSIVE_TIME, UPDATE_INTERVAL_PASSIVE_DISTANCE, this);
                Log.d(TAG, "Network detection started");
            }
            // list to be initialized when automatic detection starts
            parkingLocationList = new ArrayList<>();
            drivingSpeedsCounter = 0;
        }

        /**
         * When location updates has been stopped
         */
        void stopAutomaticDetection() {
            if (ActivityCompat.checkSelfPermission(DirectMeService.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(DirectMeService.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Removing this listener does not remove the separate GPS listener. That one is
                // removed by the saving thread.
                locationManager.removeUpdates(this);
                Log.d(TAG, "Network detection stopped");
            }
        }

        /**
         * Callback when new location is detected
         * Mode will be calculated according to the speed and mode
         *
         * @param location new location calculated
         */
        @Override
        public void onLocationChanged(Location location) {
            // log every received location
            Log.d(TAG, "Got New Location from "
                    + location.getProvider()
                    + " with accuracy: "
                    + location.getAccuracy()
                    + " and speed: "
                    + location.getSpeed());
            // Check for speed
            if (location.hasSpeed()) {
                // Fixes without a speed never reach this point, so they change neither the mode
                // nor the counter.
                float speed = location.getSpeed();
                switch (mode) {
                    // Detect the driving speed
                    case PARKING:
                        // check for driving speed
                        if (speed >= DirectMeService.DRIVING_SPEED) {
                            drivingSpeedsCounter++;

                            if (drivingSpeedsCounter >= DRIVING_SPEEDS_COUNT_TO_DRIVE) {
                                mode = MODES.DRIVING;
                                // The counter is cleared so that a later return to PARKING starts
                                // counting from zero.
                                drivingSpeedsCounter = 0;

                                // debug popups
                                if (PrefsManager.isExpertMode(DirectMeService.this)) {
                                    popDebugNotification();
                                }
                            }
                        } else if (speed < DirectMeService.DRIVING_SPEED) {
                            // reset if the speed is not continuous
                            drivingSpeedsCounter = 0;
                        }
                        break;
                    // Detect the walking speed and start the GPS listener to
                    // immediately detect the location using GPS
                    case DRIVING:
                        // walking
                        if (speed <= DirectMeService.WALKING_SPEED) {
                            // request location update to get the location asap
                            if (ActivityCompat.checkSelfPermission(context,
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED &&
                                    ActivityCompat.checkSelfPermission(context,
                                            Manifest.permission.ACCESS_COARSE_LOCATION)
                                            == PackageManager.PERMISSION_GRANTED) {
                                // GPS updates are requested with a listener that does nothing with
                                // them. The fixes GPS produces also reach the passive listener
                                // above, which collects them while in SAVING.
                                locationManager.requestLocationUpdates(
                                        LocationManager.GPS_PROVIDER,
                                        UPDATE_INTERVAL_GPS_TIME,
                                        UPDATE_INTERVAL_GPS_DISTANCE,
                                        exactLocationListener);
                            }
                            // clear the list and start it with the current location
                            parkingLocationList.clear();
                            parkingLocationList.add(location);
                            // reset the timer to collect locations for TIME_FOR_EXACT_LOCATION_RECEIVE
                            timer = TIME_FOR_EXACT_LOCATION_RECEIVE;
                            // start saving thread
                            savingThread = new Thread(this);
                            savingThread.start();
                            // The mode is set right after the thread starts. The thread sleeps
                            // before reading it, so it sees SAVING.
                            mode = MODES.SAVING;

                            // debug popups
                            if (PrefsManager.isExpertMode(DirectMeService.this)) {
                                popDebugNotification();
                            }
                        }
                        break;
                    case SAVING:
                        // check speed
                        if (speed >= DirectMeService.DRIVING_SPEED) {
                            mode = MODES.DRIVING;
                            // interrupt saving thread to get out of stillness
                            savingThread.interrupt();

                            // debug popups
                            if (PrefsManager.isExpertMode(DirectMeService.this)) {
                                popDebugNotification();
                            }
                        } else {
                            // still walking
                            parkingLocationList.add(location);
                        }
                        break;
                    case POST_SAVING:
                        // only check for driving speed to interrupt post saving,
                        // and stop savingThread if it is alive
                        if (savingThread != null && savingThread.isAlive()) {
                            savingThread.interrupt();
                        }

                        // Leaving post-saving uses the lower re-driving threshold, 2.78 m/s rather
                        // than 5.56 m/s. A single fix at that speed is enough, with no consecutive
                        // count.
                        if (speed >= DirectMeService.RE_DRIVING_SPEED) {
                            mode = MODES.DRIVING;
                            // interrupt post saving thread
                            postSavingThread.interrupt();

                            // debug popups
                            if (PrefsManager.isExpertMode(DirectMeService.this)) {
                                popDebugNotification();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        /**
         * Thread for parking and post parking detection
         */
        @Override
        public void run() {
            try {
                // go to sleep for the specified time
                Thread.sleep(timer);
                // check parking or saving condition
                switch (mode) {
                    case SAVING:
                        // GPS updates are removed when permissions are granted, the condition under
                        // which they were requested, also when GPS was switched off meanwhile.
                        if (ActivityCompat.checkSelfPermission(DirectMeService.this,
                                android.Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED &&
                                ActivityCompat.checkSelfPermission(DirectMeService.this,
                                        android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                        == PackageManager.PERMISSION_GRANTED) {
                            locationManager.removeUpdates(exactLocationListener);
                        }
                        // save parking locations and start post save thread
                        timer = TIME_FOR_PRE_PARKING; //2.5 minute
                        postSavingThread = new Thread(this);
                        postSavingThread.start();
                        // The mode changes only after the post-saving thread starts. That thread
                        // sleeps first, so on waking it finds POST_SAVING unless a re-driving
                        // speed has moved the mode to DRIVING.
                        mode = MODES.POST_SAVING;

                        // debug popups
                        if (PrefsManager.isExpertMode(DirectMeService.this)) {
                            popDebugNotification();
                        }

                        // save average location
                        if (parkingLocationList.size() == 1) {
                            PrefsManager.saveLocation(DirectMeService.this,
                                    PrefsManager.TYPE_LOCATION_AUTO, parkingLocationList);
                        } else if (parkingLocationList.size() > 1) {
                            // sort according to accuracy
                            Collections.sort(parkingLocationList, new Comparator<Location>() {
                                @Override
                                public int compare(Location lhs, Location rhs) {
                                    return Float.compare(lhs.getAccuracy(), rhs.getAccuracy());
                                }
                            });
                            ArrayList<Location> avgLocationList = new ArrayList<>();
                            // take very accurate locations
                            for (int i = 0;
                                 i < Math.ceil(parkingLocationList.size() * LOCATION_RATIO_FOR_PARKING_LIST);
                                 i++) {
                                avgLocationList.add(parkingLocationList.get(i));
                            }
                            PrefsManager.saveLocation(DirectMeService.this,
                                    PrefsManager.TYPE_LOCATION_AUTO, avgLocationList);
                        }

                        break;
                    case POST_SAVING:
                        // set back to parking mode
                        mode = MODES.PARKING;
                        // This call repeats the expert-mode check itself, so no outer guard is
                        // needed.
                        popDebugNotification();
                        break;
                    default:
                        break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();

                // GPS updates are removed when the saving thread is interrupted while it collects;
                // the mode has already moved on to DRIVING by then.
                if (Thread.currentThread() == savingThread) {
                    if (ActivityCompat.checkSelfPermission(DirectMeService.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(DirectMeService.this,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {
                        locationManager.removeUpdates(exactLocationListener);
                    }
                }
            }
        }
    }

    /**
     * Class for get instance of the service
     */
    public class DirectMeBinder extends Binder {
        /**
         * Bound components receive the running service instance directly through this.
         */
        public DirectMeService getService() {
            return DirectMeService.this;
        }
    }
}
