/*
 * Robolectric tests of navigation toward a saved place, plus direct checks of NavigationInfo and
 * UnitsManager formatting. Setup grants location, registers an accelerometer and a magnetometer,
 * saves a manual target, and starts GpsService so that CompassActivity's bind receives its binder.
 * navigate opens the compass for that target and keeps its NavigationView, whose private parts are
 * read by reflection. Position fixes are placed due south of the target by a number of meters, and
 * compass readings are generated for a phone lying flat.
 */
package com.zalberix.directme;

import static com.zalberix.directme.Fixtures.app;
import static com.zalberix.directme.Fixtures.fix;
import static com.zalberix.directme.Fixtures.idle;
import static com.zalberix.directme.Fixtures.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.zalberix.directme.activities.CompassActivity;
import com.zalberix.directme.managers.PrefsManager;
import com.zalberix.directme.managers.UnitsManager;
import com.zalberix.directme.services.GpsService;
import com.zalberix.directme.views.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private static final double TARGET_LATITUDE = 47.5;
    private static final double TARGET_LONGITUDE = 19.0;
    /**
     * An approximation used only to place fixes. Distances are checked against
     * Location.distanceTo, so a fix meant to be 100 m away shows as 99 or 100 m.
     */
    private static final double METERS_PER_DEGREE_OF_LATITUDE = 111200;

    private GpsService gps;
    private SensorManager sensors;
    private ActivityController<CompassActivity> compass;
    private NavigationView navigationView;

    @Before
    public void saveATargetAndStartGpsService() {
        Fixtures.grantLocation();
        sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        PrefsManager.saveLocation(app(), PrefsManager.TYPE_LOCATION_MANUAL, fix(TARGET_LATITUDE, TARGET_LONGITUDE, 4));
        gps = Fixtures.startGpsService();
    }

    @After
    public void leave() {
        if (compass != null)
            compass.pause().stop().destroy();
    }

    private void navigate() {
        Intent intent = new Intent(app(), CompassActivity.class).putExtra(PrefsManager.EXTRA_LOCATION, PrefsManager.TYPE_LOCATION_MANUAL);
        compass = Robolectric.buildActivity(CompassActivity.class, intent).setup();
        idle();
        navigationView = (NavigationView) ((ViewGroup) compass.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A fix the given number of meters south of the target. */
    private static Location southOfTarget(double meters) {
        // Moves along the target's meridian only. For 100 m the latitude drops by 100 / 111200,
        // about 0.0009 degrees.
        return fix(TARGET_LATITUDE - meters / METERS_PER_DEGREE_OF_LATITUDE, TARGET_LONGITUDE, 4);
    }

    /** A compass reading from a phone lying flat, heading the given degrees from magnetic north. */
    private void heading(double degrees) {
        double radians = Math.toRadians(degrees);
        // Lying flat, gravity is on +z and the horizontal field has components (-30 sin h, 30 cos
        // h). A heading of 0 puts the field on +y, and a heading of 90 puts it on -x. The -40 is
        // the field's vertical part.
        float[] magnetic = {(float) (-30 * Math.sin(radians)), (float) (30 * Math.cos(radians)), -40};
        for (Sensor sensor : sensors.getSensorList(Sensor.TYPE_ALL)) {
            // Every registered sensor gets a reading: the accelerometer gets gravity and the
            // magnetometer gets the field.
            float[] values = sensor.getType() == Sensor.TYPE_ACCELEROMETER ? new float[]{0, 0, 9.81f} : magnetic;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
        }
        idle();
    }

    private <T> T part(String name) {
        return ReflectionHelpers.getField(navigationView, name);
    }

    private String text(String name) {
        return this.<TextView>part(name).getText().toString();
    }

    private float arrowRotation() {
        // Runs two seconds of the main looper so the arrow's rotation animation finishes before it
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return this.<View>part("arrow").getRotation();
    }

    @Test
    public void navigatingShowsTheDistanceTurnsTheArrowAndTellsOfArrival() {
        navigate();
        assertEquals("Saved place", compass.get().getTitle().toString());
        // Before any fix the indicator is fully shown. The first fix 100 m away hides it, and
        // outside expert mode the debug text stays empty.
        assertEquals(1f, this.<View>part("indicatorContainer").getAlpha(), 0);

        Location here = southOfTarget(100);
        send(here);
        assertEquals(UnitsManager.formatUnit(app(), here.distanceTo(PrefsManager.restoreLocation(app(), PrefsManager.TYPE_LOCATION_MANUAL))),
                text("textDistance"));
        assertTrue(text("textDistance"), text("textDistance").matches("(99|100) m"));
        assertEquals(0f, this.<View>part("indicatorContainer").getAlpha(), 0);
        assertEquals("", text("textDebug"));

        heading(0);
        float declination = gps.getNavigationInfo().getAngleDeclinationFix();
        // At heading 0 the arrow's rotation is the declination correction alone.
        assertEquals(declination, arrowRotation(), 0.5);
        heading(3);
        assertEquals(3, gps.getNavigationInfo().getAngleMagneticCompass(), 0.01);
        // A 3 degree turn does not move the arrow, while a 12 degree turn moves it to the
        // declination minus 12.
        assertEquals("a turn of 3 degrees leaves the arrow", declination, arrowRotation(), 0.5);
        heading(12);
        assertEquals(declination - 12, arrowRotation(), 0.5);

        // A fix 3 m away shows the arrival text, and moving back out to 20 m hides the indicator
        // again.
        send(southOfTarget(3));
        assertEquals(1f, this.<View>part("indicatorContainer").getAlpha(), 0);
        assertEquals("You have arrived", text("textIndicator"));
        send(southOfTarget(20));
        assertEquals(0f, this.<View>part("indicatorContainer").getAlpha(), 0);
    }

    @Test
    public void mapButtonShowsTheMapAtTheCurrentPositionWithTheCompassBearingAndBack() {
        navigate();
        Location here = southOfTarget(100);
        send(here);
        heading(12);
        GoogleMap map = Fixtures.shownMap(compass.get());
        View mapButton = part("fabChangeView");

        mapButton.performClick();
        CameraPosition camera = map.getCameraPosition();
        assertEquals(here.getLatitude(), camera.target.latitude, 1e-9);
        assertEquals(here.getLongitude(), camera.target.longitude, 1e-9);
        GpsService.NavigationInfo info = gps.getNavigationInfo();
        // The map's bearing is the compass angle minus the declination. The zoom depends on
        // distance, bounded by 15.75 at 20 km and 17.5 at 3 m.
        assertEquals(info.getAngleMagneticCompass() - info.getAngleDeclinationFix(), camera.bearing, 0.01);
        assertTrue("zoom " + camera.zoom, camera.zoom > 15.75f && camera.zoom < 17.5f);
        send(southOfTarget(20000));
        assertEquals(15.75f, map.getCameraPosition().zoom, 0);
        send(southOfTarget(3));
        assertEquals(17.5f, map.getCameraPosition().zoom, 0);

        // Letting the animations settle before and after the second click means the tag and
        // isMapVisible are read once the view is back on the arrow.
        arrowRotation();
        mapButton.performClick();
        arrowRotation();
        assertEquals("tagFabMap", mapButton.getTag());
        assertEquals(false, ReflectionHelpers.getField(navigationView, "isMapVisible"));
    }

    @Test
    public void expertModeShowsTheAnglesInTheDebugText() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("expert", true).apply();
        navigate();

        send(southOfTarget(100));
        heading(12);

        assertEquals(View.VISIBLE, this.<View>part("textDebug").getVisibility());
        assertTrue(text("textDebug"), text("textDebug").contains("\nMagnetic compass angle (degrees): 12.0"));
    }

    @Test
    public void calculatedAngleIsBearingMinusCompassPlusDeclinationAndACopyKeepsAll() {
        GpsService.NavigationInfo info = new GpsService.NavigationInfo(true, 10, 30, 90, 5, 4, 3);
        // 90 - 30 + 5 = 65. In the second case 240 - 350 + 10 = -100, which shows the result is
        // not wrapped into 0 to 360.
        assertEquals(65f, info.getCalculatedAngles(), 0);
        assertEquals(-100f, new GpsService.NavigationInfo(true, 10, 350, 240, 10, 0, 0).getCalculatedAngles(), 0);

        GpsService.NavigationInfo copy = info.clone();
        assertEquals(10f, copy.getDistance(), 0);
        assertEquals(65f, copy.getCalculatedAngles(), 0);
        assertEquals(3f, copy.getCurrentAccuracy(), 0);
    }

    @Test
    public void destroyedGpsServiceReleasesGpsAndSensorsAndHomeStartsItAgain() {
        // Navigation is started directly on the service, so destroying it has a GPS listener and a
        // sensor listener to release.
        gps.navigateToTargetLocation(PrefsManager.TYPE_LOCATION_MANUAL);

        gps.onDestroy();

        assertTrue(shadowOf(Fixtures.locationManager()).getLocationUpdateListeners().isEmpty());
        assertFalse(shadowOf(sensors).hasListener(gps));
        HomeActivityTest.startHome();
        // Home starting GpsService again shows that the destroyed service no longer counts as
        // active.
        assertEquals(GpsService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void distancesFormatInMetricAndUsUnitsWithTheirSwitchPoints() {
        assertEquals("0 m", UnitsManager.formatUnit(app(), 0));
        // Metric shows whole meters below 1000 and kilometers with two decimals from 1000. 999.9 m
        // gives "999 m" rather than rounding to 1000.
        assertEquals("999 m", UnitsManager.formatUnit(app(), 999.9));
        assertEquals("1.00 km", UnitsManager.formatUnit(app(), 1000));
        assertEquals("1.53 km", UnitsManager.formatUnit(app(), 1534));

        PrefsManager.setUnit(app(), UnitsManager.UNITS_US);
        // 10 m is 32.8 ft, shown as 32. At 1300 ft the unit switches to miles: 396.24 m / 1609.344
        // is 0.246, shown as 0.25.
        assertEquals("32 ft", UnitsManager.formatUnit(app(), 10));
        assertEquals("1299 ft", UnitsManager.formatUnit(app(), 1299 * 0.3048));
        assertEquals("0.25 mi", UnitsManager.formatUnit(app(), 1300 * 0.3048));
        assertEquals("1.00 mi", UnitsManager.formatUnit(app(), 1609.344));
    }

    @Test
    public void timeFormatsAsMinutesAndSeconds() {
        assertEquals("00:00", UnitsManager.formatTime(0));
        assertEquals("02:05", UnitsManager.formatTime(125));
        // 3700 s is 61 minutes and 40 seconds. Minutes do not roll over into hours.
        assertEquals("61:40", UnitsManager.formatTime(3700));
    }
}
