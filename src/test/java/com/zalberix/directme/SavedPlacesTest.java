/*
 * Robolectric tests for the saved-places page of HomeActivity and for places received from other
 * apps. Setup saves a manual place and waits for the shadow geocoder's ADDRESS to reach the slot
 * summary. Tests then press the slot's share, delete and map buttons, or start HomeActivity with a
 * shared text. Results are checked through the summaries, intents, dialogs, the map fixture and
 * PrefsManager.
 */
package com.zalberix.directme;

import static com.zalberix.directme.Fixtures.ADDRESS;
import static com.zalberix.directme.Fixtures.app;
import static com.zalberix.directme.Fixtures.fix;
import static com.zalberix.directme.Fixtures.idle;
import static com.zalberix.directme.Fixtures.waitFor;
import static com.zalberix.directme.HomeActivityTest.homeButton;
import static com.zalberix.directme.HomeActivityTest.page;
import static com.zalberix.directme.HomeActivityTest.startHome;
import static com.zalberix.directme.HomeActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.preference.Preference;
import android.view.View;

import ch.hsr.geohash.GeoHash;
import ch.hsr.geohash.WGS84Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.zalberix.directme.activities.HomeActivity;
import com.zalberix.directme.activities.MapActivity;
import com.zalberix.directme.managers.PrefsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
/** A screen tall enough for the list to make all three slots, each with a two-line summary. */
@Config(shadows = Fixtures.OneAddressGeocoder.class, qualifiers = "h800dp")
public class SavedPlacesTest {

    /**
     * Shared text begins with this prefix and is followed by the geohash; received text is taken
     * as a place only when it starts the same way.
     */
    private static final String FIRST_PIECE = "Meet me at geohash ";

    private HomeActivity home;
    private Location place;

    @Before
    public void saveAPlace() throws Exception {
        Fixtures.grantLocation();
        home = startHome();
        place = fix(47.4979, 19.0402, 5);
        PrefsManager.saveLocation(home, PrefsManager.TYPE_LOCATION_MANUAL, place);
        // The address arrives after the save rather than at once, so the summary is polled for up
        // to 5 s.
        waitFor(() -> summary(home, "key_location_manual").endsWith(ADDRESS), 5000);
    }

    private static String summary(HomeActivity home, String key) {
        // Page 1 of the home screen holds the place slots; getSummary may be null, so
        // String.valueOf avoids a null pointer error.
        return String.valueOf(page(home, 1).findPreference(key).getSummary());
    }

    private void clickSlotButton(String button) {
        Preference slot = page(home, 1).findPreference("key_location_manual");
        // The slot's buttons are private View fields of the Preference, looked up by name through
        // reflection.
        ReflectionHelpers.<View>getField(slot, button).performClick();
        idle();
    }

    @Test
    public void slotShowsTheDateAndTheGeocodersAddress() {
        // The summary is the save time with a long date and short time in the default locale, a
        // newline, then the address.
        String date = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(new Date(place.getTime()));
        assertEquals(date + "\n" + ADDRESS, summary(home, "key_location_manual"));
        // A slot with no place reads "Nothing saved".
        assertEquals("Nothing saved", summary(home, "key_location_auto"));
    }

    @Test
    public void shareSendsTheFirstPieceAndTheGeohashOfThePlace() {
        clickSlotButton("shareBtn");

        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith(FIRST_PIECE));
        // The rest of the text is a 12-character geohash, whose cell is small enough to decode
        // within 1e-6 degrees of the place.
        String hash = text.substring(FIRST_PIECE.length());
        assertEquals(12, hash.length());
        WGS84Point point = GeoHash.fromGeohashString(hash).getPoint();
        assertEquals(place.getLatitude(), point.getLatitude(), 1e-6);
        assertEquals(place.getLongitude(), point.getLongitude(), 1e-6);
    }

    @Test
    public void deleteAsksAndOnlyOkEmptiesTheSlotAndDisablesNavigate() {
        clickSlotButton("deleteBtn");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete \"Saved place\"?", shadowOf(ask).getMessage().toString());
        // Cancel must leave both the stored place and its summary as they were.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(PrefsManager.isSpecificLocationExist(app(), PrefsManager.TYPE_LOCATION_MANUAL));
        assertTrue(summary(home, "key_location_manual").endsWith(ADDRESS));

        clickSlotButton("deleteBtn");
        // OK empties the slot.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Nothing saved", summary(home, "key_location_manual"));
        // With the slot empty its share button is disabled, and the navigate button on home page 0
        // shows "None" and is disabled.
        assertFalse(ReflectionHelpers.<View>getField(page(home, 1).findPreference("key_location_manual"), "shareBtn").isEnabled());
        View navigate = homeButton(home, 0);
        assertEquals("None", text(navigate, R.id.view_btn_home_second_line_subtext));
        assertFalse(navigate.findViewById(R.id.view_btn_home_img_btn).isEnabled());
    }

    @Test
    public void mapButtonShowsThePlaceWithAMarkerOnTheMap() {
        clickSlotButton("mapBtn");
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());

        // The map screen is built from the very intent the button sent, so the place reaches it
        // only through that intent.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        idle();
        GoogleMap shown = Fixtures.shownMap(map);

        assertEquals("Saved place", map.getTitle().toString());
        assertEquals(1, shown.getMarkers().size());
        Marker marker = shown.getMarkers().get(0);
        assertEquals(place.getLatitude(), marker.getPosition().latitude, 1e-9);
        assertEquals(place.getLongitude(), marker.getPosition().longitude, 1e-9);
        // The camera is centered on the place as well as marked.
        assertEquals(place.getLatitude(), shown.getCameraPosition().target.latitude, 1e-9);
    }

    private static HomeActivity receive(String text) {
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // This is the intent another app sends when it shares plain text.
        return Robolectric.buildActivity(HomeActivity.class, shared).setup().get();
    }

    @Test
    public void sharedTextWithTheFirstPieceFillsTheReceivedSlotAndOtherTextDoesNot() throws Exception {
        // The round trip yields the center of the 12-character geohash cell, so the place is
        // checked against hash.getPoint(), not against 51.5007, -0.1246.
        GeoHash hash = GeoHash.fromGeohashString(GeoHash.withCharacterPrecision(51.5007, -0.1246, 12).toBase32());

        // Text without the prefix is ignored even though it holds a valid geohash.
        receive("Look at " + hash.toBase32());
        idle();
        assertFalse(PrefsManager.isSpecificLocationExist(app(), PrefsManager.TYPE_LOCATION_RECEIVED));

        final HomeActivity received = receive(FIRST_PIECE + hash.toBase32());
        // The received slot fills in the new activity after geocoding, so its summary is polled.
        waitFor(() -> summary(received, "key_location_received").endsWith(ADDRESS), 5000);
        Location saved = PrefsManager.restoreLocation(app(), PrefsManager.TYPE_LOCATION_RECEIVED);
        assertEquals(hash.getPoint().getLatitude(), saved.getLatitude(), 1e-9);
        assertEquals(hash.getPoint().getLongitude(), saved.getLongitude(), 1e-9);
    }
}
