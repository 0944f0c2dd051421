/*
 * Robolectric tests of HomeActivity, driven through its pager pages and its two home buttons.
 * startHome creates the activity and then carries out any DirectMeService start the activity asked
 * for, because Robolectric only records service starts. It then takes the activity through the
 * rest of its lifecycle. The helpers find page fragments by the pager's fragment tags, read button
 * texts, and click a button's image and then run the main looper. Location permissions are granted
 * before each test, and individual tests revoke them where needed.
 */
package com.zalberix.directme;

import static com.zalberix.directme.Fixtures.app;
import static com.zalberix.directme.Fixtures.fix;
import static com.zalberix.directme.Fixtures.idle;
import static com.zalberix.directme.Fixtures.locationManager;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalberix.directme.activities.CompassActivity;
import com.zalberix.directme.activities.HomeActivity;
import com.zalberix.directme.activities.SaveLocationActivity;
import com.zalberix.directme.managers.BroadcastManager;
import com.zalberix.directme.managers.PrefsManager;
import com.zalberix.directme.services.DirectMeService;
import com.zalberix.directme.services.GpsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Child positions of the navigate and save buttons inside home_btn_container.
     */
    private static final int NAVIGATE = 0;
    private static final int SAVE = 1;

    /** Starts Home as the app does; the test plays the host and runs the DirectMeService start it asks for. */
    static HomeActivity startHome() {
        // Only created at first, so DirectMeService can be built before the activity starts and
        // lays out its pages.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).create();
        // Each recorded start aimed at DirectMeService is replayed by building the service with
        // that intent. Starts of other services are left as records only.
        for (Intent service : shadowOf(app()).getAllStartedServices())
            if (DirectMeService.class.getName().equals(service.getComponent().getClassName()))
                Robolectric.buildService(DirectMeService.class, service).create().startCommand(0, 0);
        // postCreate and topActivityResumed complete the calls the framework would make, so the
        // pages exist when the test reads them.
        return home.start().postCreate(null).resume().visible().topActivityResumed(true).get();
    }

    static PreferenceFragment page(HomeActivity home, int position) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_pager);
        // Page fragments are found by the tag the pager gives them, "android:switcher:" followed
        // by the pager id and the position. Position 1 is Saved data and 2 is Settings.
        return (PreferenceFragment) home.getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    static View homeButton(Activity home, int index) {
        return ((ViewGroup) home.findViewById(R.id.home_btn_container)).getChildAt(index);
    }

    static String text(View button, int id) {
        return ((TextView) button.findViewById(id)).getText().toString();
    }

    static void click(Activity home, int index) {
        // The click goes to the image button inside the row. idle then runs whatever the click
        // posted to the main looper.
        homeButton(home, index).findViewById(R.id.view_btn_home_img_btn).performClick();
        idle();
    }

    /** The next activity started by its class, passing over the location settings. */
    private static String startedActivity() {
        // Intents without a component, such as an implicit location-settings intent, are skipped.
        // The result is the first explicit activity's class name, or null once the queue is empty.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; )
            if (intent.getComponent() != null) return intent.getComponent().getClassName();
        return null;
    }

    @Before
    public void grantLocation() {
        Fixtures.grantLocation();
    }

    @Test
    public void startShowsTheThreePagesAndTheHomeButtons() {
        // Fine location is denied and the static isActive flag is cleared, so onCreate must both
        // request the two permissions and start GpsService.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ReflectionHelpers.setStaticField(GpsService.class, "isActive", false);
        HomeActivity home = startHome();

        ViewPager pager = (ViewPager) home.findViewById(R.id.home_pager);
        assertEquals("Home", pager.getAdapter().getPageTitle(0));
        assertEquals("Saved data", pager.getAdapter().getPageTitle(1));
        assertEquals("Settings", pager.getAdapter().getPageTitle(2));
        View navigate = homeButton(home, NAVIGATE);
        assertEquals("GPS:", text(navigate, R.id.view_btn_home_first_line_text));
        assertEquals("On", text(navigate, R.id.view_btn_home_first_line_subtext));
        assertEquals("Location:", text(navigate, R.id.view_btn_home_second_line_text));
        // Nothing is saved yet, so the location line reads None and navigate is disabled. Save
        // stays enabled.
        assertEquals("None", text(navigate, R.id.view_btn_home_second_line_subtext));
        assertFalse(navigate.findViewById(R.id.view_btn_home_img_btn).isEnabled());
        View save = homeButton(home, SAVE);
        assertEquals("On", text(save, R.id.view_btn_home_first_line_subtext));
        assertTrue(save.findViewById(R.id.view_btn_home_img_btn).isEnabled());

        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);
        // With detection off, as here, GpsService is started first and DirectMeService second.
        assertEquals(GpsService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(DirectMeService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    /** On a short screen the list has not made the last slot's row when the broadcast comes. */
    @Test
    @Config(qualifiers = "h360dp")
    public void savedLocationBroadcastEnablesNavigateAndFillsTheSlot() throws Exception {
        // This test does not install a geocoder shadow, so the address lookup for the saved slot
        // finds nothing.
        HomeActivity home = startHome();

        PrefsManager.saveLocation(home, PrefsManager.TYPE_LOCATION_MANUAL, fix(47.5, 19.05, 5));
        idle();

        View navigate = homeButton(home, NAVIGATE);
        assertEquals("Saved", text(navigate, R.id.view_btn_home_second_line_subtext));
        assertTrue(navigate.findViewById(R.id.view_btn_home_img_btn).isEnabled());
        String slot = page(home, 1).findPreference("key_location_manual").getSummary().toString();
        // The summary ends with the no-address text, although the short screen had not built the
        // row when the broadcast arrived.
        assertTrue(slot, slot.endsWith("\nAddress not available"));

        // Real sleeps give any background address lookup time to finish, and each idle runs what
        // it posted back. Only then are the saved broadcasts counted.
        Thread.sleep(300);
        idle();
        Thread.sleep(300);
        idle();
        int saved = 0;
        for (Intent broadcast : shadowOf(app()).getBroadcastIntents())
            if (BroadcastManager.ACTION_PREFS_LOCATION_SAVED.equals(broadcast.getAction())) saved++;
        assertEquals("a lookup that finds no address announces nothing", 1, saved);
    }

    @Test
    public void gpsLinesFollowGpsWithDetectionOff() {
        HomeActivity home = startHome();
        assertEquals("On", text(homeButton(home, NAVIGATE), R.id.view_btn_home_first_line_subtext));
        assertEquals("On", text(homeButton(home, SAVE), R.id.view_btn_home_first_line_subtext));

        // Disabling the provider reaches Home through the providers-changed receiver armed in
        // onResume. idle delivers the change to both GPS lines.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();

        assertEquals("Off", text(homeButton(home, NAVIGATE), R.id.view_btn_home_first_line_subtext));
        assertEquals("Off", text(homeButton(home, SAVE), R.id.view_btn_home_first_line_subtext));
    }

    @Test
    public void detectionOnLeavesTheRunningServiceWithOneListener() {
        // With detection on and DirectMeService already running, Home must not start it again. A
        // second start would add a second passive listener, so the expected count is exactly one.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("key_auto_detect", true).apply();
        Robolectric.buildService(DirectMeService.class).create().startCommand(0, 0);
        startHome();

        assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners("passive").size());
    }

    @Test
    public void locationSettingsResultResumesOrFreesTheSaveButton() {
        HomeActivity home = startHome();
        // With GPS off, a save click asks for the location-source settings. A second click before
        // the answer starts nothing more.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        click(home, SAVE);
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, asked.intent.getAction());
        click(home, SAVE);
        assertNull("a second click waits for the answer", shadowOf(home).getNextStartedActivityForResult());

        // The cancelled answer goes through Home's onActivityResult to the home page. Nothing
        // starts, but the next click asks again. The OK answer then opens the save screen.
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertNull(startedActivity());
        click(home, SAVE);
        asked = shadowOf(home).getNextStartedActivityForResult();
        assertNotNull("the buttons respond again", asked);

        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(SaveLocationActivity.class.getName(), startedActivity());
    }

    @Test
    public void noGpsProviderFreesTheButtons() {
        HomeActivity home = startHome();
        // With no GPS provider at all, a click neither saves nor asks for settings, yet the
        // buttons stay usable, as the click after re-enabling shows.
        shadowOf(locationManager()).removeProvider(LocationManager.GPS_PROVIDER);

        click(home, SAVE);
        assertNull(startedActivity());
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(home, SAVE);
        assertEquals(SaveLocationActivity.class.getName(), startedActivity());
    }

    @Test
    public void expertModeMenuItemShowsTheExpertSwitch() {
        HomeActivity home = startHome();
        // The expert preference is absent until the single menu item is used. That item adds the
        // preference and turns the pager to the Settings page.
        assertNull(page(home, 2).findPreference("expert"));

        assertTrue(shadowOf(home).clickMenuItem(0));

        assertNotNull(page(home, 2).findPreference("expert"));
        assertEquals(2, ((ViewPager) home.findViewById(R.id.home_pager)).getCurrentItem());
    }

    @Test
    public void navigateWithOneSavedPlaceStartsTheCompassForIt() {
        HomeActivity home = startHome();
        // With only one saved place, navigate skips the chooser and passes that place's type as
        // the compass extra.
        PrefsManager.saveLocation(home, PrefsManager.TYPE_LOCATION_AUTO, fix(47.5, 19.05, 5));
        idle();

        click(home, NAVIGATE);

        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(CompassActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(PrefsManager.TYPE_LOCATION_AUTO, started.getStringExtra(PrefsManager.EXTRA_LOCATION));
    }

    @Test
    public void navigateWithTwoSavedPlacesStartsThePickedOne() {
        HomeActivity home = startHome();
        PrefsManager.saveLocation(home, PrefsManager.TYPE_LOCATION_MANUAL, fix(47.5, 19.05, 5));
        PrefsManager.saveLocation(home, PrefsManager.TYPE_LOCATION_RECEIVED, fix(47.6, 19.06, 5));
        idle();

        click(home, NAVIGATE);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // With two places, the chooser lists them in that order. Nothing starts until an item is
        // picked and the positive button is pressed.
        assertArrayEquals(new CharSequence[]{"Saved place", "Received place"}, shadowOf(chooser).getItems());
        assertNull(startedActivity());
        shadowOf(chooser).clickOnItem(1);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(CompassActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(PrefsManager.TYPE_LOCATION_RECEIVED, started.getStringExtra(PrefsManager.EXTRA_LOCATION));
    }

    @Test
    public void saveOverASavedPlaceAsksFirstAndCancelFreesTheButtons() {
        HomeActivity home = startHome();
        PrefsManager.saveLocation(home, PrefsManager.TYPE_LOCATION_MANUAL, fix(47.5, 19.05, 5));
        idle();

        click(home, SAVE);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Saving over a saved place asks first. The negative button starts nothing, and the next
        // click builds a fresh dialog instead of reusing the old one.
        assertEquals("Replace saved place?", shadowOf(ask).getTitle());
        assertNull(startedActivity());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(startedActivity());

        click(home, SAVE);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(ask, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SaveLocationActivity.class.getName(), startedActivity());
    }
}
