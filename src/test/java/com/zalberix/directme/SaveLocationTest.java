/*
 * Robolectric tests for saving the device's current position as a place. A GpsService gathers
 * fixes, averages the ones good enough for the accuracy level, and stores them in a PrefsManager
 * slot, while SaveLocationActivity shows progress and closes when the save ends. Before each test,
 * location permission is granted and a fresh GpsService is started; tests then feed fake fixes
 * through Fixtures.send and check the stored place, the toast, the debug accuracy records or the
 * timeout thread. The rest of the tests check helper rules directly: which of two fixes
 * GpsService.getBetterLocation keeps, how PrefsManager averages and deletes places, how debug
 * records read back, and that SnmTimer stays stopped.
 */
package com.zalberix.directme;

import static com.zalberix.directme.Fixtures.app;
import static com.zalberix.directme.Fixtures.fix;
import static com.zalberix.directme.Fixtures.idle;
import static com.zalberix.directme.Fixtures.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.zalberix.directme.activities.SaveLocationActivity;
import com.zalberix.directme.managers.BroadcastManager;
import com.zalberix.directme.managers.PrefsManager;
import com.zalberix.directme.objects.SnmTimer;
import com.zalberix.directme.services.GpsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveLocationTest {

    /**
     * Slot that screen-driven and direct saves write to, and whose debug records the tests read.
     */
    private static final String MANUAL = PrefsManager.TYPE_LOCATION_MANUAL;
    /**
     * Started again before every test; savesAfter and the timeout test call it without any screen.
     */
    private GpsService gps;

    @Before
    public void startGpsService() {
        // Permission goes in first so the service starts with location already granted.
        Fixtures.grantLocation();
        gps = Fixtures.startGpsService();
    }

    private static ActivityController<SaveLocationActivity> openSaveScreen() {
        // setup() takes the activity through create, start and resume. idle() then runs work
        // posted to the main looper, so the first timer text is in place before any assertion.
        ActivityController<SaveLocationActivity> screen = Robolectric.buildActivity(SaveLocationActivity.class).setup();
        idle();
        return screen;
    }

    @Test
    public void goodFixesAreAveragedIntoTheManualPlaceAndCloseTheScreen() {
        // Medium is the level later shown to need five fixes of 12 m or better.
        PrefsManager.setAccuracyLevel(app(), PrefsManager.TYPE_ACCURACY_MEDIUM);
        ActivityController<SaveLocationActivity> screen = openSaveScreen();
        assertEquals("Looking for an accurate fix",
                ((TextView) screen.get().findViewById(R.id.view_timer_info_text)).getText().toString());

        // The 40 m and 39.5 m fixes are too coarse for medium and are not averaged; the debug
        // record below marks 39.5 as Invalid.
        send(fix(48.0, 20.0, 40));
        send(fix(48.0, 20.0, 39.5f));
        // Four 12 m fixes at latitudes 47.5001 to 47.5004 are accepted, but four are one short, so
        // nothing is stored and the screen stays open.
        for (int i = 1; i <= 4; i++)
            send(fix(47.5 + i * 0.0001, 19.0, 12));
        assertFalse(PrefsManager.isSpecificLocationExist(app(), MANUAL));
        assertFalse(screen.get().isFinishing());
        // This fifth good fix completes the save.
        send(fix(47.5005, 19.0, 3));

        Location saved = PrefsManager.restoreLocation(app(), MANUAL);
        // The latitude is the mean of the five accepted fixes:
        // (47.5001+47.5002+47.5003+47.5004+47.5005)/5 = 47.5003. The two rejected fixes at 48.0,
        // 20.0 play no part.
        assertEquals(47.5003, saved.getLatitude(), 1e-9);
        assertEquals(19.0, saved.getLongitude(), 1e-9);
        // The accuracy is averaged too: (4×12 + 3)/5 = 10.2 m.
        assertEquals((12 * 4 + 3) / 5f, saved.getAccuracy(), 1e-4);
        assertEquals("Location saved", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
        String record = PrefsManager.extractLocationAccuracyForDebugging(app(), MANUAL).get(0);
        // Each entry is accuracy@provider@Valid or Invalid, joined by colons after a bracketed
        // timestamp.
        assertTrue(record, record.endsWith("]::39.5@gps@Invalid:12.0@gps@Valid:12.0@gps@Valid:12.0@gps@Valid:12.0@gps@Valid:3.0@gps@Valid"));
        screen.pause().stop().destroy();
    }

    @Test
    public void failedSaveShowsTheFailedToastAndClosesTheScreen() {
        ActivityController<SaveLocationActivity> screen = openSaveScreen();

        // The failure broadcast is sent directly, without GPS, to check only how the screen reacts
        // to it.
        BroadcastManager.sendBroadcast(app(), BroadcastManager.ACTION_PREFS_LOCATION_SAVE_FAILED);
        idle();

        assertEquals("No location found, nothing saved", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void backAfterAFirstFixInterruptsTheSaveAndRecordsTheAbortedAttempt() {
        ActivityController<SaveLocationActivity> screen = openSaveScreen();
        send(fix(47.5, 19.0, 10));

        // Back after one accepted fix ends the save before it has enough fixes.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        // Five 5 m fixes would satisfy the medium level, so nothing being stored proves that the
        // save really stopped.
        for (int i = 0; i < 5; i++)
            send(fix(47.5, 19.0, 5));

        assertFalse(PrefsManager.isSpecificLocationExist(app(), MANUAL));
        List<String> records = PrefsManager.extractLocationAccuracyForDebugging(app(), MANUAL);
        assertEquals(1, records.size());
        // The aborted attempt is still recorded: its one valid fix is followed by
        // Operation@Aborted.
        assertTrue(records.get(0), records.get(0).endsWith("]::10.0@gps@Valid:Operation@Aborted"));
    }

    @Test
    public void aSaveEndedByItsFixesEndsItsTimeoutToo() throws Exception {
        // The save runs without the screen; GpsService holds its timeout thread in the static
        // field saveLocationThread, which is read by reflection.
        gps.saveCurrentLocation();
        Thread timeout = ReflectionHelpers.getStaticField(GpsService.class, "saveLocationThread");
        for (int i = 0; i < 5; i++)
            send(fix(47.5, 19.0, 5));

        assertTrue(PrefsManager.isSpecificLocationExist(app(), MANUAL));
        // The bounded join makes the test fail, not hang, if the thread outlives the save.
        timeout.join(2000);
        assertFalse("no failure follows a minute later", timeout.isAlive());
    }

    @Test
    public void timerStartedTwiceThenStoppedStaysStoppedInItsFirstPhase() throws Exception {
        // The timer is built off-screen with a main-looper handler, so its UI updates run on
        // idle().
        SnmTimer timer = new SnmTimer(LayoutInflater.from(app()), null, new Handler(Looper.getMainLooper()));
        timer.setTime(3);
        timer.startTimer();
        Thread.sleep(50);
        // A second start while the first is running must not leave a runner that outlives
        // stopTimer.
        timer.startTimer();
        Thread.sleep(50);
        timer.stopTimer();
        // The sleep lets any leftover timer thread tick, and idle() applies what it posted; the
        // text must still be the first phase's.
        Thread.sleep(200);
        idle();

        assertEquals("Looking for an accurate fix",
                ((TextView) timer.getLayout().findViewById(R.id.view_timer_info_text)).getText().toString());
    }

    private boolean savesAfter(int fixes, float accuracy) {
        // The slot is cleared first so a place stored by an earlier call cannot count as a save.
        PrefsManager.deleteLocation(app(), MANUAL);
        gps.saveCurrentLocation();
        for (int i = 0; i < fixes; i++)
            send(fix(47.5, 19.0, accuracy));
        boolean saved = PrefsManager.isSpecificLocationExist(app(), MANUAL);
        // Interrupting afterwards ends any save still waiting, so the next call starts fresh.
        gps.interruptLocationSave();
        return saved;
    }

    @Test
    public void accuracyLevelSetsTheFixesASaveNeedsAndAnUnknownOneMeansMedium() {
        PrefsManager.setAccuracyLevel(app(), PrefsManager.TYPE_ACCURACY_HIGH);
        // High rejects 9 m fixes but accepts 8 m ones, so its limit is 8 m with six fixes.
        assertFalse(savesAfter(6, 9));
        assertTrue(savesAfter(6, 8));
        PrefsManager.setAccuracyLevel(app(), PrefsManager.TYPE_ACCURACY_LOW);
        // Low accepts four fixes at 16 m.
        assertTrue(savesAfter(4, 16));

        // The raw string is written past setAccuracyLevel to store a level the service does not
        // know.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(PrefsManager.PROPERTY_ACCURACY_LEVEL, "Bogus").apply();
        // Four fixes at 12 m fail and five succeed, the same as medium.
        assertFalse(savesAfter(4, 12));
        assertTrue(savesAfter(5, 12));
    }

    @Test
    public void betterLocationRules() {
        Location current = fix(47.5, 19.0, 10);
        Location older = fix(47.5, 19.0, 1);
        // A fix 1 ms older than the current one loses even at 1 m against 10 m.
        older.setTime(current.getTime() - 1);
        assertSame(current, GpsService.getBetterLocation(older, current));

        Location muchNewerButWorse = fix(47.5, 19.0, 500);
        muchNewerButWorse.setTime(current.getTime() + 30001);
        // A fix more than 30000 ms newer wins even at 500 m.
        assertSame(muchNewerButWorse, GpsService.getBetterLocation(muchNewerButWorse, current));

        Location newerFarWorse = fix(47.5, 19.0, 61);
        // Newer but 51 m worse (61 against 10) loses, while 20 m worse (30 against 10) wins from
        // the same provider. A different provider makes the same 30 m fix lose.
        assertSame(current, GpsService.getBetterLocation(newerFarWorse, current));

        Location newerSlightlyWorse = fix(47.5, 19.0, 30);
        assertSame(newerSlightlyWorse, GpsService.getBetterLocation(newerSlightlyWorse, current));
        newerSlightlyWorse.setProvider("network");
        assertSame(current, GpsService.getBetterLocation(newerSlightlyWorse, current));

        // With one argument null the other is returned; with both null the result is null.
        assertSame(current, GpsService.getBetterLocation(null, current));
        assertSame(current, GpsService.getBetterLocation(current, null));
        assertNull(GpsService.getBetterLocation(null, null));
    }

    @Test
    public void savedPlaceIsTheAverageOfItsFixesUntilDeleted() {
        Location first = fix(10, 20, 4);
        Location second = fix(12, 23, 8);
        PrefsManager.saveLocation(app(), PrefsManager.TYPE_LOCATION_AUTO, new ArrayList<>(Arrays.asList(first, second)));

        Location saved = PrefsManager.restoreLocation(app(), PrefsManager.TYPE_LOCATION_AUTO);
        // Each value is the mean of the two fixes: latitude (10+12)/2 = 11, longitude (20+23)/2 =
        // 21.5, accuracy (4+8)/2 = 6, time the mean of both times.
        assertEquals(11, saved.getLatitude(), 1e-9);
        assertEquals(21.5, saved.getLongitude(), 1e-9);
        assertEquals(6, saved.getAccuracy(), 1e-6);
        assertEquals((first.getTime() + second.getTime()) / 2, saved.getTime());
        // Only the slot that holds a place is listed.
        assertEquals(Arrays.asList(PrefsManager.TYPE_LOCATION_AUTO), Arrays.asList(PrefsManager.getAllAvailableLocationTypes(app())));

        PrefsManager.deleteLocation(app(), PrefsManager.TYPE_LOCATION_AUTO);
        // Once deleted, restoreLocation returns a location that isValidLocation rejects, and no
        // slot reports a place.
        assertFalse(PrefsManager.isValidLocation(PrefsManager.restoreLocation(app(), PrefsManager.TYPE_LOCATION_AUTO)));
        assertFalse(PrefsManager.isAnyLocationExist(app()));
    }

    @Test
    public void debugRecordsReadBackInOrderUntilErased() {
        // Each call adds one record for its type, with the list entries joined by colons.
        PrefsManager.rememberLocationAccuracyForDebugging(app(), MANUAL, new ArrayList<>(Arrays.asList("3.0@gps@Valid", "20.0@network@Invalid")), 0);
        PrefsManager.rememberLocationAccuracyForDebugging(app(), MANUAL, new ArrayList<>(Arrays.asList("Operation@Aborted")), 0);
        // Records are kept per type, so MANUAL sees only its own two, in the order they were
        // added.
        PrefsManager.rememberLocationAccuracyForDebugging(app(), "Nowhere", new ArrayList<>(Arrays.asList("1.0@gps@Valid")), 0);

        List<String> records = PrefsManager.extractLocationAccuracyForDebugging(app(), MANUAL);
        assertEquals(2, records.size());
        // The record starts with a bracketed dd/dd/dddd_dd:dd stamp, then "::".
        assertTrue(records.get(0), records.get(0).matches("\\[\\d\\d/\\d\\d/\\d{4}_\\d\\d:\\d\\d\\]::3.0@gps@Valid:20.0@network@Invalid"));
        assertTrue(records.get(1), records.get(1).endsWith("]::Operation@Aborted"));
        assertTrue(PrefsManager.extractLocationAccuracyForDebugging(app(), "Nowhere").isEmpty());

        // Erasing clears the history for every type.
        PrefsManager.eraseLocationAccuracyHistory(app());
        assertTrue(PrefsManager.extractLocationAccuracyForDebugging(app(), MANUAL).isEmpty());
    }
}
