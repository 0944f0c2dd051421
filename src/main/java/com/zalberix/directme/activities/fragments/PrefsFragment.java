/*
 * Shows the settings screen from an XML resource and applies changes to units, accuracy and
 * automatic location detection through PrefsManager and the DirectMe service. onCreate looks up
 * the list and switch preferences, sets their summaries and registers this fragment as their
 * change listener. It also builds an expert-mode switch that is not on screen until
 * activateExpertMode adds it. onPreferenceChange maps each list choice to a PrefsManager constant
 * by its position in the matching value array. For auto detection it either stops the service or
 * asks for agreement before starting it, and onPreferenceClick turns expert mode off directly or
 * asks for a numeric code to turn it on.
 */
package com.zalberix.directme.activities.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.widget.EditText;

import com.zalberix.directme.R;
import com.zalberix.directme.managers.PrefsManager;
import com.zalberix.directme.managers.UnitsManager;
import com.zalberix.directme.services.DirectMeService;

public class PrefsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    private final String TAG = this.getClass().getSimpleName();

    /* Fields */
    private SwitchPreference autoDetect;
    private ListPreference units;
    private ListPreference accuracies;
    private SwitchPreference expert;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adding xml file
        addPreferencesFromResource(R.xml.fragment_prefs);

        // Setting up units
        units = (ListPreference) findPreference(getString(R.string.key_units));
        units.setOnPreferenceChangeListener(this);
        // The summary starts as the stored value. After a change, onPreferenceChange sets it to
        // the display entry instead.
        units.setSummary(units.getValue());

        // Setting up accuracy
        accuracies = (ListPreference) findPreference(getString(R.string.key_accuracies));
        accuracies.setOnPreferenceChangeListener(this);
        accuracies.setSummary(accuracies.getValue());

        // Setting up the expert mode switch
        expert = new SwitchPreference(this.getActivity());
        expert.setKey("expert");
        expert.setTitle("ExpertMode v1.3.10");
        expert.setSummary("FOR DEVELOPERS ONLY");
        // Both listeners are set. onPreferenceChange returns false for this key, so only the click
        // handler below changes the switch.
        expert.setOnPreferenceClickListener(this);
        expert.setOnPreferenceChangeListener(this);

        // Setting up the auto detect switch
        autoDetect = (SwitchPreference) findPreference(getString(R.string.key_auto_detect));
        autoDetect.setOnPreferenceChangeListener(this);
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {

        switch (preference.getKey()) {
            case "expert":
                if (expert.isChecked()) {
                    // Expert mode deactivation
                    expert.setChecked(false);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                    builder.setTitle("ExpertMode Pass");
                    final EditText input = new EditText(this.getActivity());
                    // Number-only keyboard. The switch is checked only when the typed text equals
                    // the fixed code; any other input closes the dialog with nothing changed.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    builder.setView(input);
                    builder.setPositiveButton("GO!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String in = input.getText().toString();
                            if (in.equals("31133113")) {
                                expert.setChecked(true);
                            }
                        }
                    });
                    builder.setNegativeButton("Give up...", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                break;
        }

        // Returning false leaves the framework's other click handling in place.
        return false;
    }


    /**
     * Listens to the changes in the preferences
     * and acts accordingly
     *
     * @param preference The current changed preference
     * @param newValue   Its new data
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        boolean eventConsumed = false;
        String key = preference.getKey();

        // Units use position: the first entry of prefs_units_values means metric, and any other
        // value means US.
        if (key.equals(getString(R.string.key_units))) {
            units.setValue((String) newValue);
            // getEntry returns the display label for the value just set.
            units.setSummary(units.getEntry());
            String[] values = this.getActivity().getResources().getStringArray(R.array.prefs_units_values);
            if (values[0].equals(newValue)) {
                PrefsManager.setUnit(this.getActivity(), UnitsManager.UNITS_METRIC);
            } else {
                PrefsManager.setUnit(this.getActivity(), UnitsManager.UNITS_US);
            }
            // Returning true lets the framework persist the new value as well.
            eventConsumed = true;

        } else if (key.equals(getString(R.string.key_accuracies))) {
            accuracies.setValue((String) newValue);
            accuracies.setSummary(accuracies.getEntry());
            String[] values = this.getActivity().getResources().getStringArray(R.array.prefs_accuracies_values);
            String value = (String) newValue;
            // Position decides the level: index 0 is low, index 1 is medium, and anything else is
            // high. For example, the third array value maps to high.
            if (value.equals(values[0])) {
                PrefsManager.setAccuracyLevel(this.getActivity(), PrefsManager.TYPE_ACCURACY_LOW);
            } else if (value.equals(values[1])) {
                PrefsManager.setAccuracyLevel(this.getActivity(), PrefsManager.TYPE_ACCURACY_MEDIUM);
            } else {
                PrefsManager.setAccuracyLevel(this.getActivity(), PrefsManager.TYPE_ACCURACY_HIGH);
            }
            eventConsumed = true;

        } else if (key.equals(getString(R.string.key_auto_detect))) {
            final SwitchPreference switchPreference = (SwitchPreference) preference;
            final boolean value = (Boolean) newValue;
            final Intent intent = new Intent(this.getActivity(), DirectMeService.class);
            // Turning detection on needs consent. The change is refused now (false), and
            // setChecked plus startService run only if the user agrees. Disagreeing leaves the
            // switch off.
            if (value) {
                // Asking for agreement before starting the DirectMe service
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                builder.setTitle(R.string.prefs_dialog_auto_location_title);
                builder.setMessage(R.string.prefs_dialog_auto_location_msg);
                builder.setNegativeButton(R.string.prefs_dialog_auto_location_btn_disagree, null);
                builder.setPositiveButton(R.string.prefs_dialog_auto_location_btn_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switchPreference.setChecked(value);
                        getActivity().startService(intent);
                    }
                });
                builder.show();
                eventConsumed = false;
            } else {
                // Stop DirectMe service
                switchPreference.setChecked(value);
                getActivity().stopService(intent);
                eventConsumed = true;
            }

        } else if (key.equals("expert")) {
            // Expert mode toggles only through onPreferenceClick, so direct changes are refused.
            eventConsumed = false;
        }

        return eventConsumed;
    }


    /**
     * Add the Expert Mode preference to the preference screen
     */
    public void activateExpertMode() {
        // Adds the switch built in onCreate, so this must run after onCreate.
        this.getPreferenceScreen().addPreference(expert);
    }
}
