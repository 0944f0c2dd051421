/*
 * Collects location fixes from the GPS and network providers, either to store a position or to
 * guide the user back toward a stored one. Clients get the running instance through
 * GpsServiceBinder. The service fields stay null until onStartCommand creates the listener,
 * location manager and limits. In save mode, the inner listener keeps fixes that pass limits taken
 * from the accuracy preference. A timer thread loosens those limits after a while and later forces
 * a save; whichever comes first stops updates and hands the chosen fixes to PrefsManager. In
 * navigate mode, the listener keeps the best fix and fills a shared NavigationInfo with distance,
 * bearing and declination, while the sensor callbacks feed the compass azimuth into it, and each
 * change is broadcast.
 */
package com.zalberix.directme.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.zalberix.directme.managers.BroadcastManager;
import com.zalberix.directme.managers.PrefsManager;
import com.zalberix.directme.managers.UnitsManager;
import com.zalberix.directme.objects.UpdateIntervals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Service for gathering GPS/Network location data (and save it to preferences)
 */
public class GpsService extends Service implements SensorEventListener {

    /**
     * Set in onStartCommand and cleared in onDestroy, so callers can check through isActive()
     * without binding.
     */
    static boolean isActive = false;

    /**
     * Both limits are seconds; the getters multiply by 1000 for milliseconds. The timer thread
     * loosens limits at 40 s and forces a save at 60 s after the save starts.
     */
    private static final int MAX_TIME_BEFORE_ACCURACY_REDUCTION = 40;  //40 seconds
    private static final int MAX_TIME_FOR_SAVING_REQUEST = 60;    //1 minute

    /**
     * Milliseconds, compared with the difference of two Location.getTime() values in
     * isBetterLocation; a fix more than 30 s newer wins outright.
     */
    private static final int TOO_MUCH_TIME = 30000;
    /**
     * Meters; a newer fix from the same provider still wins if its accuracy is worse by at most
     * this much.
     */
    private static final int BAD_ACCURACY = 50;
    /**
     * In save mode a kept fix counts as valid when its accuracy is at or under the value for the
     * current level.
     */
    private static final int VALID_GPS_ACCURACY_METERS_HIGH = 8;
    private static final int VALID_GPS_ACCURACY_METERS_MEDIUM = 12;
    private static final int VALID_GPS_ACCURACY_METERS_LOW = 16;

    /**
     * In save mode a fix from either provider is kept only when its accuracy is strictly below the
     * value for the current level.
     */
    private static final int VALID_NETWORK_ACCURACY_METERS_HIGH = 30;
    private static final int VALID_NETWORK_ACCURACY_METERS_MEDIUM = 40;
    private static final int VALID_NETWORK_ACCURACY_METERS_LOW = 50;

    /**
     * Number of valid fixes that ends a save early.
     */
    private static final int VALID_ACCURACY_COUNT_HIGH = 6;
    private static final int VALID_ACCURACY_COUNT_MEDIUM = 5;
    private static final int VALID_ACCURACY_COUNT_LOW = 4;

    /**
     * Number of kept fixes that ends a save.
     */
    private static final int TOTAL_LOCATION_COUNT_HIGH = 18;
    private static final int TOTAL_LOCATION_COUNT_MEDIUM = 15;
    private static final int TOTAL_LOCATION_COUNT_LOW = 12;

    /**
     * How many of the earliest kept fixes are saved when too few are valid. The timer thread
     * treats any value above the low one (4) as not yet reduced, and both high (5) and medium (6)
     * pass that test.
     */
    private static final int BEST_OF_TOTAL_LOCATION_COUNT_HIGH = 5;
    private static final int BEST_OF_TOTAL_LOCATION_COUNT_MEDIUM = 6;
    private static final int BEST_OF_TOTAL_LOCATION_COUNT_LOW = 4;

    private final String TAG = getClass().getSimpleName();
    /**
     * One timer reference shared by the class. Each saveCurrentLocation replaces it, and
     * onLocationChanged, interruptLocationSave and onDestroy interrupt it.
     */
    private static Thread saveLocationThread;

    /**
     * Assigned only in navigateToTargetLocation and null before that, which is why onDestroy
     * checks it.
     */
    private static SensorManager sensorManager;
    /**
     * Each holds the values array of the latest event from its sensor, and both must be non-null
     * before a heading is computed.
     */
    float[] geomagnetic;
    float[] gravity;

    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Starts as the zero location from PrefsManager and is replaced from preferences when
     * navigation starts.
     */
    private Location targetLocation;

    /**
     * Latest compass azimuth in degrees, written by onSensorChanged and copied into NavigationInfo
     * on every getNavigationInfo call.
     */
    private float angleMagneticCompass;
    /**
     * Read by the listener and changed by the timer thread, which can lower the limits in the
     * middle of a save.
     */
    private AccuracyIntervals accuracyIntervals;


    public static boolean isActive() {
        return isActive;
    }


    /**
     * Holds the five active limits for a save; the listener, processInformation and the timer
     * thread read its fields directly.
     */
    private class AccuracyIntervals {

        private int validAccuracyCount;
        private int bestOfTotalLocationCount;
        private int totalLocationCount;
        private int validGpsAccuracyMeters;
        private int validNetworkAccuracyMeters;

        private Context context;

        AccuracyIntervals(Context context) {
            this.context = context;
        }

        /**
         * Any level string other than the three known ones falls back to the medium values. Each
         * save and navigation start calls this, so a changed preference takes effect on the next
         * run.
         */
        void updateIntervals() {
            String intervalType;

            intervalType = PrefsManager.getAccuracyLevel(context);
            switch ( intervalType ) {
                case PrefsManager.TYPE_ACCURACY_HIGH:
                    validAccuracyCount = VALID_ACCURACY_COUNT_HIGH;
                    validGpsAccuracyMeters = VALID_GPS_ACCURACY_METERS_HIGH;
                    validNetworkAccuracyMeters = VALID_NETWORK_ACCURACY_METERS_HIGH;
                    totalLocationCount = TOTAL_LOCATION_COUNT_HIGH;
                    bestOfTotalLocationCount = BEST_OF_TOTAL_LOCATION_COUNT_HIGH;
                    break;
                case PrefsManager.TYPE_ACCURACY_MEDIUM:
                    validAccuracyCount = VALID_ACCURACY_COUNT_MEDIUM;
                    validGpsAccuracyMeters = VALID_GPS_ACCURACY_METERS_MEDIUM;
                    validNetworkAccuracyMeters = VALID_NETWORK_ACCURACY_METERS_MEDIUM;
                    totalLocationCount = TOTAL_LOCATION_COUNT_MEDIUM;
                    bestOfTotalLocationCount = BEST_OF_TOTAL_LOCATION_COUNT_MEDIUM;
                    break;
                case PrefsManager.TYPE_ACCURACY_LOW:
                    validAccuracyCount = VALID_ACCURACY_COUNT_LOW;
                    validGpsAccuracyMeters = VALID_GPS_ACCURACY_METERS_LOW;
                    validNetworkAccuracyMeters = VALID_NETWORK_ACCURACY_METERS_LOW;
                    totalLocationCount = TOTAL_LOCATION_COUNT_LOW;
                    bestOfTotalLocationCount = BEST_OF_TOTAL_LOCATION_COUNT_LOW;
                    break;
                default:
                    validAccuracyCount = VALID_ACCURACY_COUNT_MEDIUM;
                    validGpsAccuracyMeters = VALID_GPS_ACCURACY_METERS_MEDIUM;
                    validNetworkAccuracyMeters = VALID_NETWORK_ACCURACY_METERS_MEDIUM;
                    totalLocationCount = TOTAL_LOCATION_COUNT_MEDIUM;
                    bestOfTotalLocationCount = BEST_OF_TOTAL_LOCATION_COUNT_MEDIUM;
                    break;
            }
        }

        /**
         * Sets the low values whatever the current level is. From medium, for example, the valid
         * GPS limit goes from 12 to 16 m and the needed valid count goes from 5 to 4.
         */
        void reduceAccuracy() {
            validAccuracyCount = VALID_ACCURACY_COUNT_LOW;
            validGpsAccuracyMeters = VALID_GPS_ACCURACY_METERS_LOW;
            validNetworkAccuracyMeters = VALID_NETWORK_ACCURACY_METERS_LOW;
            totalLocationCount = TOTAL_LOCATION_COUNT_LOW;
            bestOfTotalLocationCount = BEST_OF_TOTAL_LOCATION_COUNT_LOW;
        }

    }

    /**
     * A single instance serves both modes; mode chooses what onLocationChanged does, and reset
     * clears the per-run state.
     */
    private class LocationListener implements android.location.LocationListener {

        /**
         * Compared with equals; after reset the mode is empty, so incoming fixes are ignored.
         */
        static final String MODE_SAVE = "Save";
        static final String MODE_NAVIGATE = "Nav";

        /**
         * reset never clears this, so a best fix from an earlier navigation stays and a new fix
         * must beat it through isBetterLocation.
         */
        private Location currentBestLocation = null;
        private String mode;
        private boolean isFirstLocationReceived;
        private NavigationInfo navigationInfo;

        private boolean providerGps;
        private boolean providerNetwork;

        private ArrayList<Location> locationList; //List for SAVE usage count valid gps positions
        private ArrayList<String> debugAccuracyList;
        private long debugTakenTime;
        /**
         * Counts kept fixes that were within validGpsAccuracyMeters when they arrived.
         */
        private int validCount;


        LocationListener() {
            reset();
        }

        /**
         * Also clears both provider flags and makes a new NavigationInfo. An object handed out
         * earlier by getNavigationInfo keeps the old values.
         */
        void reset() {
            mode = "";
            providerGps = false;
            providerNetwork = false;
            navigationInfo = new NavigationInfo();
            locationList = new ArrayList<>();
            debugAccuracyList = new ArrayList<>();
            debugTakenTime = 0;
            validCount = 0;
            isFirstLocationReceived = false;
        }

        /**
         * setProviders must be called first because reset clears both flags. If either permission
         * is missing, nothing is requested; a save then reaches its timeout with an empty list and
         * broadcasts failure.
         */
        public void start(UpdateIntervals updateIntervals, String mode) {
            this.mode = mode;
            isFirstLocationReceived = false;
            if ( ActivityCompat.checkSelfPermission(GpsService.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(GpsService.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {

                if ( providerGps )
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateIntervals.getTimeInterval(),
                                                           updateIntervals.getDistanceInterval(), this);
                if ( providerNetwork )
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, updateIntervals.getTimeInterval(),
                                                           updateIntervals.getDistanceInterval(), this);
            }
        }

        /**
         * Uses the same lock as onLocationChanged, so the timer's save cannot interleave with
         * adding a fix; a call from onLocationChanged reenters the lock. Stopping first keeps
         * further fixes out while the lists are processed.
         */
        synchronized void save() {
            stop();
            processInformation();
        }

        /**
         * Removes this listener from every provider it was registered with; the permission check
         * mirrors start.
         */
        void stop() {
            if ( ActivityCompat.checkSelfPermission(GpsService.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(GpsService.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                locationManager.removeUpdates(this);
            }
        }

        /**
         * Used when the user aborts a save. An abort entry is stored only if some fix was kept,
         * and reset then makes any late fixes be ignored.
         */
        void destroy() {
            stop();
            if ( debugTakenTime != 0 ) { //add final "operation aborted" entry to the debug list
                debugAccuracyList.add("Operation@Aborted");
                PrefsManager.rememberLocationAccuracyForDebugging(GpsService.this, PrefsManager.TYPE_LOCATION_MANUAL,
                                                                  debugAccuracyList, debugTakenTime);
                debugAccuracyList = new ArrayList<>();
                debugTakenTime = 0;
            }
            reset();
        }

        private void failed() {
            BroadcastManager.sendBroadcast(GpsService.this, BroadcastManager.ACTION_PREFS_LOCATION_SAVE_FAILED);
        }

        /**
         * Both service entry points pass true for both providers.
         */
        void setProviders(boolean gps, boolean network) {
            providerGps = gps;
            providerNetwork = network;
        }


        /**
         * Three outcomes: no kept fixes gives a failure broadcast; enough valid fixes saves only
         * those within the current GPS limit; otherwise the earliest bestOfTotalLocationCount
         * fixes are saved.
         */
        void processInformation() {

            ArrayList<Location> avgLocationList = new ArrayList<>();

            // Reached when the timer forces a save with nothing kept, including when no updates
            // were ever requested.
            if ( locationList.isEmpty() ) {
                failed();
                //No locations were collected, just reset all information
                reset();
            } else { //Otherwise do average processing

                // The limits in force now apply, even after a reduction. From medium, 4 valid
                // fixes meet the low count of 4, and a 14 m fix counted invalid under 12 m passes
                // the 16 m filter.
                if ( validCount >= accuracyIntervals.validAccuracyCount ) {
                    for ( Location l : locationList )
                        if ( l.getAccuracy() <= accuracyIntervals.validGpsAccuracyMeters )
                            avgLocationList.add(l);
                } else { //Not enough valid locations were collected

                    //Sort in order from earlier to later location records
                    Collections.sort(locationList, new Comparator<Location>() {
                        @Override
                        public int compare(Location lhs, Location rhs) {
                            // Sorting by fix time puts the oldest first. With medium limits, 15
                            // kept fixes and 3 valid ones, the first 6 by time are saved.
                            return Float.compare(lhs.getTime(), rhs.getTime());
                        }
                    });

                    //Take the earliest bestOfTotalLocationCount records
                    if ( locationList.size() > accuracyIntervals.bestOfTotalLocationCount )
                        for ( int i = 0; i < accuracyIntervals.bestOfTotalLocationCount; i++ )
                            avgLocationList.add(locationList.get(i));
                    else
                        avgLocationList.addAll(locationList);
                }

                // The chosen list is stored under the manual location type, followed by the debug
                // trail for the same type.
                PrefsManager.saveLocation(GpsService.this, PrefsManager.TYPE_LOCATION_MANUAL, avgLocationList);
                PrefsManager.rememberLocationAccuracyForDebugging(GpsService.this, PrefsManager.TYPE_LOCATION_MANUAL,
                                                                  debugAccuracyList, debugTakenTime);
                // Clears the mode, so fixes that arrive after saving do nothing.
                reset();
            }
        }

        /**
         * Copying the compass angle also recomputes calculatedAngles. The same object is returned
         * each time until reset, so the caller sees later updates; clone gives a fixed copy.
         */
        NavigationInfo getNavigationInfo() {
            navigationInfo.updateAngleMagneticCompass(angleMagneticCompass);
            return navigationInfo;
        }

        // Synchronized with save(), which the timeout thread runs on the lists this fills
        @Override
        public synchronized void onLocationChanged(Location location) {
            Log.d(TAG, getClass().getSimpleName() + " # onLocationChanged: " + location.getProvider() + " | Accuracy = "
                    + location.getAccuracy() +
                    ", valid accuracy =  " + accuracyIntervals.validNetworkAccuracyMeters);

            if ( mode.equals(MODE_SAVE) ) {
                // The strict network limit applies to GPS fixes too. With medium limits, a 35 m
                // fix is kept as invalid, a 40 m fix is dropped and a 12 m fix is valid.
                if ( location.getAccuracy() < accuracyIntervals.validNetworkAccuracyMeters ) {
                    locationList.add(location);
                    if ( location.getAccuracy() <= accuracyIntervals.validGpsAccuracyMeters ) {
                        validCount++;
                        debugAccuracyList.add(location.getAccuracy() + "@" + location.getProvider() + "@Valid");
                    } else
                        debugAccuracyList.add(location.getAccuracy() + "@" + location.getProvider() + "@Invalid");
                    debugTakenTime = location.getTime();

                    // Saving ends at whichever limit is reached first: the list reaching
                    // totalLocationCount or validCount reaching validAccuracyCount. With medium
                    // settings that is 15 collected fixes or 5 fixes at 12 m or better. An accuracy
                    // reduction can lower a limit below what is already reached. The timeout is
                    // ended too, or it would save again and announce a failure.
                    if ( locationList.size() >= accuracyIntervals.totalLocationCount || validCount >= accuracyIntervals.validAccuracyCount ) {
                        // The interrupt makes the timer's sleep throw, and its run returns without
                        // saving a second time.
                        saveLocationThread.interrupt();
                        save();
                    }
                }
            } else if ( mode.equals(MODE_NAVIGATE) ) {
                Log.d(TAG, getClass().getSimpleName() + " # onLocationChanged: " + location.getProvider() +
                        " | distanceTo = " + location.distanceTo(targetLocation));

                // Only a fix that beats the current best updates distance and angles, so an older
                // or much worse fix leaves the display unchanged.
                if ( isBetterLocation(location, currentBestLocation) ) {
                    currentBestLocation = location;
                    isFirstLocationReceived = true;
                    if ( !navigationInfo.getFirstLocationReceived() )
                        navigationInfo.updateFirstLocationReceived(true);

                    // Declination is computed at the fix's own position and altitude, using the
                    // current clock time.
                    GeomagneticField geoField = new GeomagneticField(
                            (float) location.getLatitude(),
                            (float) location.getLongitude(),
                            (float) location.getAltitude(),
                            System.currentTimeMillis());

                    // Distance is in meters and bearing is in degrees east of true north, both
                    // measured from this fix to the target.
                    navigationInfo.updateDistance(location.distanceTo(targetLocation));
                    navigationInfo.updateAngleBeringToTarget(location.bearingTo(targetLocation));
                    // Declination turns the magnetic compass heading into a true one when it is
                    // added in updateCalculatedAngles.
                    navigationInfo.updateAngleDeclinationFix(geoField.getDeclination());
                    navigationInfo.updateTargetAccuracy(targetLocation.getAccuracy());
                    navigationInfo.updateCurrentAccuracy(location.getAccuracy());

                    broadcastNewNavigationInfo();
                }
            }
        }

        /**
         * Provider status changes leave the listener's state unchanged.
         */
        @Override
        public void onStatusChanged(String s, int i, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String s) {
        }

        @Override
        public void onProviderDisabled(String s) {
        }
    }

    /**
     * For example, false gives 40000 (milliseconds) and true gives 40.
     */
    public static int getMaxTimeBeforeAccuracyReduction(boolean inSeconds) {
        return (inSeconds ? 1 : 1000) * MAX_TIME_BEFORE_ACCURACY_REDUCTION;
    }

    public static int getMaxTimeForSavingRequest(boolean inSeconds) {
        return (inSeconds ? 1 : 1000) * MAX_TIME_FOR_SAVING_REQUEST;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, getClass().getSimpleName() + " # onBind");
        // A new binder on every bind, each returning this same service instance.
        return new GpsServiceBinder();
    }

    /**
     * Every start command builds a new listener and limits object, replacing any from an earlier
     * start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Loading...");
        isActive = true;

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        locationListener = new LocationListener();
        // Until navigation loads a target, distances are measured against this zero location.
        targetLocation = PrefsManager.generateZeroLocation();
        accuracyIntervals = new AccuracyIntervals(this);
        accuracyIntervals.updateIntervals();

        angleMagneticCompass = 0;

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // Ending the timer first keeps it from saving or broadcasting after the service is gone.
        if ( saveLocationThread != null && saveLocationThread.isAlive() )
            saveLocationThread.interrupt();
        // A save or navigation still running holds location updates and the compass sensors
        if ( locationListener != null )
            locationListener.stop();
        // Null until navigation has run once; the compass sensors are registered to this service.
        if ( sensorManager != null )
            sensorManager.unregisterListener(this);
        isActive = false;

        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The two sensors report separately; each event replaces one stored reading.
        if ( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER )
            gravity = event.values;
        else if ( event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD )
            geomagnetic = event.values;

        if ( gravity != null && geomagnetic != null ) {
            float R[] = new float[9];
            float I[] = new float[9];
            // Returns false when no matrix can be formed from the readings; no heading is then
            // computed or broadcast.
            boolean success = SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);
            if ( success ) {
                float orientation[] = new float[3];
                // getOrientation gives angles in radians, and index 0 is the azimuth used as the
                // compass heading.
                SensorManager.getOrientation(R, orientation);
                //orientation[0] is the azimuth, rotation around -z axis
                angleMagneticCompass = UnitsManager.convertFromRadToDegrees(orientation[0]);
                // Each usable sensor event sends a broadcast, so receivers are updated at the
                // sensor rate as well as on location fixes.
                broadcastNewNavigationInfo();
            }
        }
    }

    private void broadcastNewNavigationInfo() {
        BroadcastManager.sendBroadcast(this, BroadcastManager.ACTION_NEW_NAVIGATION_INFO);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    /**
     * The timer is assigned before the listener starts, so a fix that ends the save early finds a
     * thread to interrupt. With medium limits, saving ends at 15 kept or 5 valid fixes; otherwise
     * limits drop at 40 s and a save is forced at 60 s.
     */
    public void saveCurrentLocation() {

        accuracyIntervals.updateIntervals();
        locationListener.setProviders(true, true);

        //Thread for accuracy reduction and stopping listener on time out
        saveLocationThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(GpsService.getMaxTimeBeforeAccuracyReduction(false));
                } catch ( InterruptedException e ) {
                    e.printStackTrace();
                    return;
                }

                //reduce accuracy level unless it is already low
                if ( accuracyIntervals.bestOfTotalLocationCount > BEST_OF_TOTAL_LOCATION_COUNT_LOW ) {
                    accuracyIntervals.reduceAccuracy();
                    BroadcastManager.sendBroadcast(GpsService.this, BroadcastManager.ACTION_TEMP_ACCURACY_REDUCTION);
                    Log.d(TAG, getClass().getSimpleName() + " # saveCurrentLocation : Accuracy reduction");
                }

                try {
                    // 60000 minus 40000 gives 20000 ms more of collection before the forced save.
                    Thread.sleep(GpsService.getMaxTimeForSavingRequest(false) - GpsService.getMaxTimeBeforeAccuracyReduction(false));
                } catch ( InterruptedException e ) {
                    e.printStackTrace();
                    return;
                }
                // Saves whatever was kept, which broadcasts failure if the list is empty.
                locationListener.save();

            }
        });
        locationListener.start(new UpdateIntervals(UpdateIntervals.UPDATE_INTERVALS_TYPE_SAVE), LocationListener.MODE_SAVE);
        saveLocationThread.start();
    }

    /**
     * Needs a prior saveCurrentLocation for the thread reference. destroy stores the abort entry
     * and resets the listener.
     */
    public void interruptLocationSave() {
        saveLocationThread.interrupt();
        locationListener.destroy();
    }

    /**
     * Registers both compass sensors, reloads the limits, loads the target and starts navigate
     * mode. From then on, fixes and sensor events both broadcast new navigation info.
     */
    public void navigateToTargetLocation(String locationType) {

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, magnetometerSensor, SensorManager.SENSOR_DELAY_NORMAL);

        accuracyIntervals.updateIntervals();
        // The target is loaded before updates start, so the first fix is measured against it.
        targetLocation = PrefsManager.restoreLocation(this, locationType);
        locationListener.setProviders(true, true);
        locationListener.start(new UpdateIntervals(UpdateIntervals.UPDATE_INTERVALS_TYPE_NAVIGATE), LocationListener.MODE_NAVIGATE);
    }

    /**
     * Stops the sensors and location updates without reset, so the last NavigationInfo and best
     * fix stay readable.
     */
    public void interruptLocationNavigation() {
        sensorManager.unregisterListener(this);
        locationListener.stop();
    }

    public NavigationInfo getNavigationInfo() {
        return locationListener.getNavigationInfo();
    }

    @Nullable
    public Location getCurrentBestLocation() {
        // Null until a navigation fix arrives, then kept across resets.
        return locationListener.currentBestLocation;
    }

    private static boolean compareLocations(Location loc1, Location loc2) {
        // True only when both are non-null and longitude, latitude, altitude and accuracy match
        // exactly; time and provider are ignored.
        return (loc1 != null && loc2 != null && loc1.getLongitude() == loc2.getLongitude()
                && loc1.getLatitude() == loc2.getLatitude() && loc1.getAltitude() == loc2.getAltitude()
                && loc1.getAccuracy() == loc2.getAccuracy());
    }


    /**
     * Returns the better of two locations, either of which may be null
     *
     * @param l1 The first Location
     * @param l2 The second Location
     */
    @Nullable
    public static Location getBetterLocation(@Nullable Location l1, @Nullable Location l2) {

        final Location location;

        // Both null gives null and a single non-null one is returned. With both present, l1 wins
        // only when isBetterLocation prefers it over l2, otherwise l2.
        if ( l1 == null && l2 == null ) location = null;
        else if ( l1 != null && l2 != null )
            location = isBetterLocation(l1, l2) ? l1 : l2;
        else location = l1 != null ? l1 : l2;

        return location;
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if ( currentBestLocation == null ) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // For example, a fix 31000 ms newer returns true at once, whatever its accuracy.
        boolean isSignificantlyNewer = timeDelta > TOO_MUCH_TIME;
        boolean isOlder = timeDelta < 0;
        boolean isNewer = timeDelta > 0;

        if ( isSignificantlyNewer ) {
            // If the new location is significantly newer, use it because the user has likely moved
            return true;
        } else if ( isOlder ) {
            // An older location is never better
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // The delta is cut to an int, so a fix 0.9 m worse gives 0 and counts as more accurate.
        // Ties, and fixes with the same time, also reach this test.
        boolean isMoreAccurate = accuracyDelta <= 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > BAD_ACCURACY;
        boolean isFromSameProvider =
                isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if ( isMoreAccurate ) {
            return true;
        } else if ( isNewer && !isSignificantlyLessAccurate && isFromSameProvider ) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether two providers are the same
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same; one null and one set do not.
        if ( provider1 == null ) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }


    /**
     * Values shown while navigating. The three angle setters and the public constructor keep
     * calculatedAngles in step with the angles.
     */
    public static class NavigationInfo implements Cloneable {

        private boolean firstLocationReceived;
        private float distance;
        private float angleBeringToTarget;
        private float angleMagneticCompass;
        private float angleDeclinationFix;
        private float calculatedAngles;
        private float targetAccuracy;
        private float currentAccuracy;

        NavigationInfo() {
            this.firstLocationReceived = false;
            // NaN marks that no distance has been measured yet.
            this.distance = Float.NaN;
            this.angleMagneticCompass = 0;
            this.angleBeringToTarget = 0;
            this.angleDeclinationFix = 0;
            this.calculatedAngles = 0;
            this.targetAccuracy = 0;
            this.currentAccuracy = 0;
        }

        /**
         * targetAccuracy and every angle come from the caller, and calculatedAngles is derived
         * from the angles at the end.
         */
        public NavigationInfo(boolean firstLocationReceived, float distance, float angleMagneticCompass,
                              float angleBeringToTarget, float angleDeclinationFix,
                              float targetAccuracy, float currentAccuracy) {
            this.firstLocationReceived = firstLocationReceived;
            this.distance = distance;
            this.angleMagneticCompass = angleMagneticCompass;
            this.angleBeringToTarget = angleBeringToTarget;
            this.angleDeclinationFix = angleDeclinationFix;
            this.targetAccuracy = targetAccuracy;
            this.currentAccuracy = currentAccuracy;

            updateCalculatedAngles();
        }

        boolean getFirstLocationReceived() {
            return firstLocationReceived;
        }

        public float getDistance() {
            return distance;
        }

        public float getAngleMagneticCompass() {
            return angleMagneticCompass;
        }

        public float getAngleBeringToTarget() {
            return angleBeringToTarget;
        }

        public float getAngleDeclinationFix() {
            return angleDeclinationFix;
        }

        public float getTargetAccuracy() {
            return targetAccuracy;
        }

        public float getCurrentAccuracy() {
            return currentAccuracy;
        }


        void updateFirstLocationReceived(boolean firstLocationReceived) {
            this.firstLocationReceived = firstLocationReceived;
        }

        void updateDistance(float distance) {
            this.distance = distance;
        }

        void updateAngleMagneticCompass(float angleMagneticCompass) {
            this.angleMagneticCompass = angleMagneticCompass;

            updateCalculatedAngles();
        }

        void updateAngleBeringToTarget(float angleBeringToTarget) {
            this.angleBeringToTarget = angleBeringToTarget;

            updateCalculatedAngles();
        }

        void updateAngleDeclinationFix(float angleDeclinationFix) {
            this.angleDeclinationFix = angleDeclinationFix;

            updateCalculatedAngles();
        }

        void updateTargetAccuracy(float targetAccuracy) {
            this.targetAccuracy = targetAccuracy;
        }

        void updateCurrentAccuracy(float currentAccuracy) {
            this.currentAccuracy = currentAccuracy;
        }

        private void updateCalculatedAngles() {
            // Bearing minus compass plus declination; for example, 90, 30 and 5 give 65. The
            // result is not wrapped into any range.
            this.calculatedAngles = angleBeringToTarget - angleMagneticCompass + angleDeclinationFix;
        }

        public float getCalculatedAngles() {
            return calculatedAngles;
        }

        @Override
        public NavigationInfo clone() {
            NavigationInfo info;
            try {
                info = (NavigationInfo) super.clone();
            } catch ( CloneNotSupportedException e ) {
                info = new NavigationInfo();
            }
            return info;
        }
    }

    public class GpsServiceBinder extends Binder {
        public GpsService getService() {
            return GpsService.this;
        }
    }
}
