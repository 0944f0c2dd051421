package com.zalberix.directme.activities.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.zalberix.directme.R;
import com.zalberix.directme.managers.PrefsManager;
import com.zalberix.directme.views.SnmExtendedPreference;

/**
 * Shows the three saved location slots: manual, auto and received.
 */
public class SavedDataFragment extends PreferenceFragment {

    /**
     * <p>
     * Fields
     * <p>
     */
    private SnmExtendedPreference manualLocation;
    private SnmExtendedPreference autoLocation;
    private SnmExtendedPreference receivedLocation;


    /**
     * <p>
     * Overrides
     * <p>
     */


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adding xml file
        addPreferencesFromResource(R.xml.fragment_saved_data);

        // Setting up all the fields
        manualLocation = (SnmExtendedPreference) findPreference(getString(R.string.key_location_manual));
        autoLocation = (SnmExtendedPreference) findPreference(getString(R.string.key_location_auto));
        receivedLocation = (SnmExtendedPreference) findPreference(getString(R.string.key_location_received));
        manualLocation.setLocationType(PrefsManager.TYPE_LOCATION_MANUAL);
        autoLocation.setLocationType(PrefsManager.TYPE_LOCATION_AUTO);
        receivedLocation.setLocationType(PrefsManager.TYPE_LOCATION_RECEIVED);
    }


    /**
     * <p>
     * User Defined Methods
     * <p>
     */

    /**
     * Method perform a refresh call on the SnmExtendedPreference objects
     * in order to keep them up-to-date
     */
    public void refreshByBroadcast() {
        // Called when a broadcast reports changed location data.
        this.refreshPreferences();
    }


    /**
     * Simple refresh of all the preferences in the fragment
     */
    private void refreshPreferences() {
        manualLocation.refreshContent();
        autoLocation.refreshContent();
        receivedLocation.refreshContent();
    }
}
