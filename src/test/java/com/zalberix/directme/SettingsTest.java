/*
 * Robolectric tests for the settings page, page 2 of HomeActivity, and for the automatic parking
 * detection run by DirectMeService. Settings tests click list rows by position, answer any dialog,
 * and check the stored preference and its summary. Detection tests set the switches directly in
 * shared preferences, start the service, feed fixes with speeds, and read the current mode from
 * the text of the debug notification. They also check which GPS or passive listeners the service
 * holds at each stage, and that boot and destruction start or release them.
 */
package com.zalberix.directme;

import static com.zalberix.directme.Fixtures.ADDRESS;
import static com.zalberix.directme.Fixtures.app;
import static com.zalberix.directme.Fixtures.fix;
import static com.zalberix.directme.Fixtures.idle;
import static com.zalberix.directme.Fixtures.locationManager;
import static com.zalberix.directme.Fixtures.send;
import static com.zalberix.directme.Fixtures.waitFor;
import static com.zalberix.directme.HomeActivityTest.page;
import static com.zalberix.directme.HomeActivityTest.startHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.widget.EditText;
import android.widget.ListView;

import com.zalberix.directme.activities.HomeActivity;
import com.zalberix.directme.managers.PrefsManager;
import com.zalberix.directme.managers.UnitsManager;
import com.zalberix.directme.services.DirectMeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Fixtures.OneAddressGeocoder.class)
public class SettingsTest {

    /**
     * Row positions on the settings list; clickSetting depends on them matching the order the rows
     * are laid out in.
     */
    private static final int UNITS = 0;
    private static final int ACCURACY = 1;
    private static final int AUTO_DETECT = 2;
    private static final int EXPERT = 3;

    @Before
    public void grantLocation() {
        Fixtures.grantLocation();
    }

    /** Clicks a row of the settings page and returns the dialog it opened, if any. */
    private static AlertDialog clickSetting(HomeActivity home, int row) {
        // Reset first, so the latest dialog is null when a row toggles without asking.
        ShadowAlertDialog.reset();
        idle();
        ListView list = (ListView) page(home, 2).getView().findViewById(android.R.id.list);
        // Clicks the row with its view, position and id, as a real tap would.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static boolean checked(HomeActivity home, String key) {
        return ((TwoStatePreference) page(home, 2).findPreference(key)).isChecked();
    }

    @Test
    public void usUnitsMakeDistancesShowInFeet() {
        HomeActivity home = startHome();

        // Item 1 of the units dialog is US.
        shadowOf(clickSetting(home, UNITS)).clickOnItem(1);
        idle();

        assertEquals(UnitsManager.UNITS_US, PrefsManager.getUnit(home));
        assertEquals("US (ft, mi)", page(home, 2).findPreference("key_units").getSummary());
        // 100 m is 100/0.3048 ≈ 328.08 ft, shown rounded as 328 ft.
        assertEquals("328 ft", UnitsManager.formatUnit(home, 100));
    }

    @Test
    public void accuracyListStoresTheLevelGpsServiceReads() {
        HomeActivity home = startHome();

        // Item 2 is High, whose summary names the 8 m limit that SaveLocationTest shows the
        // service using.
        shadowOf(clickSetting(home, ACCURACY)).clickOnItem(2);
        idle();
        assertEquals(PrefsManager.TYPE_ACCURACY_HIGH, PrefsManager.getAccuracyLevel(home));
        assertEquals("High (8 m)", page(home, 2).findPreference("key_accuracies").getSummary());

        shadowOf(clickSetting(home, ACCURACY)).clickOnItem(0);
        idle();
        assertEquals(PrefsManager.TYPE_ACCURACY_LOW, PrefsManager.getAccuracyLevel(home));
    }

    @Test
    public void autoDetectionStartsTheServiceOnlyOnAgreementAndStopsIt() {
        HomeActivity home = startHome();
        // Earlier service starts are cleared, so the next started service can only come from the
        // dialog.
        shadowOf(app()).clearStartedServices();

        // Declining leaves the switch off and starts nothing.
        press(clickSetting(home, AUTO_DETECT), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(checked(home, "key_auto_detect"));
        assertNull(shadowOf(app()).getNextStartedService());

        press(clickSetting(home, AUTO_DETECT), DialogInterface.BUTTON_POSITIVE);
        assertTrue(checked(home, "key_auto_detect"));
        assertTrue(PrefsManager.isAutoDetect(home));
        // Agreeing turns the switch on and starts DirectMeService.
        assertEquals(DirectMeService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // Turning it off opens no dialog but stops the service.
        assertNull("turning it off asks nothing", clickSetting(home, AUTO_DETECT));
        assertFalse(PrefsManager.isAutoDetect(home));
        assertEquals(DirectMeService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void expertSwitchNeedsItsPassAndTurnsOffWithAClick() {
        HomeActivity home = startHome();
        shadowOf(home).clickMenuItem(0);

        AlertDialog pass = clickSetting(home, EXPERT);
        ((EditText) shadowOf(pass).getView()).setText("1234");
        press(pass, DialogInterface.BUTTON_POSITIVE);
        assertFalse(PrefsManager.isExpertMode(home));

        pass = clickSetting(home, EXPERT);
        ((EditText) shadowOf(pass).getView()).setText("31133113");
        press(pass, DialogInterface.BUTTON_POSITIVE);
        assertTrue(checked(home, "expert"));
        assertTrue(PrefsManager.isExpertMode(home));

        // Turning expert mode off needs no pass.
        assertNull(clickSetting(home, EXPERT));
        assertFalse(PrefsManager.isExpertMode(home));
    }

    private static void switchOn(String key) {
        // Writes straight to shared preferences, skipping the dialogs the settings page would
        // show.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, true).apply();
    }

    private static DirectMeService startDetection() {
        switchOn("key_auto_detect");
        switchOn("expert");
        // Both switches are on before the service starts, so the debug notification shows the mode
        // from the start. startCommand(0, 0) passes no flags and start id 0.
        return Robolectric.buildService(DirectMeService.class).create().startCommand(0, 0).get();
    }

    /** Drives three fast fixes, then walks one, which starts saving the parking place */
    private static void driveThenWalk() {
        startDetection();
        // Three fixes at 8 m/s make the mode driving; the next fix at 1 m/s counts as walking and
        // starts the save.
        for (int i = 0; i < 3; i++)
            send(moving(47.5, 10, 8));
        send(moving(47.51, 5, 1));
    }

    private static Location moving(double latitude, float accuracy, float speed) {
        Location location = fix(latitude, 19.0, accuracy);
        // Location speed is in metres per second.
        location.setSpeed(speed);
        return location;
    }

    private static String notified(int id) {
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(id);
        // Null when no notification with this id was posted; otherwise its main text.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void drivingNeedsThreeFastFixesInARow() {
        startDetection();
        assertEquals("Mode: parking", notified(DirectMeService.DEBUG_NOTIFICATION_ID));

        // Speeds 6, 6, 5, 6, 6, 6: the 5 breaks the run, so driving begins only at the third 6
        // after it.
        send(moving(47.5, 10, 6));
        send(moving(47.5, 10, 6));
        send(moving(47.5, 10, 5));
        send(moving(47.5, 10, 6));
        send(moving(47.5, 10, 6));
        assertEquals("a slow fix starts the count again", "Mode: parking", notified(DirectMeService.DEBUG_NOTIFICATION_ID));
        send(moving(47.5, 10, 6));
        assertEquals("Mode: driving", notified(DirectMeService.DEBUG_NOTIFICATION_ID));
    }

    @Test
    public void walkingAfterDrivingSavesTheBestHalfAsTheParkingPlace() throws Exception {
        driveThenWalk();
        assertEquals("Mode: saving", notified(DirectMeService.DEBUG_NOTIFICATION_ID));
        // While saving, the service holds exactly one GPS listener.
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners("gps").size());
        // With the 1 m/s walking fix the save gets four fixes: 47.51 at 5 m, 47.53 at 4 m, 47.6 at
        // 30 m and 47.7 at 40 m. The better half, at 4 m and 5 m, averages to (47.51+47.53)/2 =
        // 47.52.
        send(moving(47.53, 4, 0.5f));
        send(moving(47.6, 30, 1));
        send(moving(47.7, 40, 0));

        // The save ends by itself, so the test waits up to 25 s for the place to appear.
        waitFor(() -> PrefsManager.isSpecificLocationExist(app(), PrefsManager.TYPE_LOCATION_AUTO), 25000);
        assertEquals(47.52, PrefsManager.restoreLocation(app(), PrefsManager.TYPE_LOCATION_AUTO).getLatitude(), 1e-9);
        assertEquals("Mode: post saving", notified(DirectMeService.DEBUG_NOTIFICATION_ID));
        // After the save the GPS listener is released.
        assertEquals(0, shadowOf(locationManager()).getLocationUpdateListeners("gps").size());
        waitFor(() -> notified(DirectMeService.NOTIFICATION_ID_PARKED) != null, 5000);
        assertEquals("Your parking place:\n" + ADDRESS, notified(DirectMeService.NOTIFICATION_ID_PARKED));

        // From post saving, one fix at 3 m/s is enough to return to driving.
        send(moving(47.7, 10, 3));
        assertEquals("Mode: driving", notified(DirectMeService.DEBUG_NOTIFICATION_ID));
    }

    @Test
    public void drivingOffAgainWhileSavingReleasesGps() throws Exception {
        driveThenWalk();
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners("gps").size());

        // An 8 m/s fix during the save returns to driving; the GPS listener is released a little
        // later, so it is polled for up to 2 s.
        send(moving(47.52, 5, 8));

        assertEquals("Mode: driving", notified(DirectMeService.DEBUG_NOTIFICATION_ID));
        waitFor(() -> shadowOf(locationManager()).getLocationUpdateListeners("gps").isEmpty(), 2000);
    }

    @Test
    public void expertModeTurnedOnAfterTheStartShowsTheMode() {
        switchOn("key_auto_detect");
        Robolectric.buildService(DirectMeService.class).create().startCommand(0, 0);
        // Expert mode is switched on after the service has started, yet the mode still appears
        // once driving begins.
        switchOn("expert");

        for (int i = 0; i < 3; i++)
            send(moving(47.5, 10, 8));

        assertEquals("Mode: driving", notified(DirectMeService.DEBUG_NOTIFICATION_ID));
    }

    @Test
    public void destroyingTheServiceReleasesWhatDetectionHeld() {
        // A service with detection off is created and destroyed first; then one with detection on
        // is destroyed.
        Robolectric.buildService(DirectMeService.class).create().startCommand(0, 0).destroy();

        startDetection().onDestroy();

        // Nothing may be left afterwards: no location listener of any provider, and no debug
        // notification.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        assertNull(notified(DirectMeService.DEBUG_NOTIFICATION_ID));
    }

    @Test
    public void bootStartsTheServiceWhichDetectsOnlyWhenSwitchedOn() {
        // The boot broadcast alone starts DirectMeService.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(DirectMeService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // With the switch off the service registers no listener; with it on, it holds one passive
        // listener.
        Robolectric.buildService(DirectMeService.class).create().startCommand(0, 0);
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        switchOn("key_auto_detect");
        Robolectric.buildService(DirectMeService.class).create().startCommand(0, 0);
        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners("passive").size());
    }
}
