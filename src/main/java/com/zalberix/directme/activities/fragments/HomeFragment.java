/*
 * Builds the home screen's two action buttons, Navigate and Save, and sends each tap through a
 * location-settings check before acting. onCreateView fills the adapter, styles the buttons from
 * GPS and saved-location state, and prepares a Google API client plus a high-accuracy settings
 * request. A click sets the shared dialogOpened flag, so later taps are ignored, and then
 * requestGpsSettingsEnabled either runs btnFunction at once or asks for a settings resolution,
 * whose result onActivityResult maps back to the same button. The paths that finish a flow clear
 * dialogOpened again, and the public refresh methods re-run initSnmButton so the text follows
 * current state.
 */
package com.zalberix.directme.activities.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.zalberix.directme.R;
import com.zalberix.directme.activities.CompassActivity;
import com.zalberix.directme.activities.SaveLocationActivity;
import com.zalberix.directme.managers.PrefsManager;
import com.zalberix.directme.objects.SnmHomeButton;
import com.zalberix.directme.objects.SnmHomeButtonAdapter;
import com.zalberix.directme.services.DirectMeService;

public class HomeFragment extends Fragment {

    /**
     * Constants
     */
    private static final String BTN_NAME_NAVIGATE = "Navigate";
    /**
     * Button names double as adapter lookup keys and as switch labels in initSnmButton,
     * getOnClickListener and btnFunction, so all of them must use these constants.
     */
    private static final String BTN_NAME_SAVE = "Save";
    /**
     * Request codes given to startResolutionForResult. onActivityResult uses them to tell which
     * button asked, so they must differ from each other and from any other request this fragment
     * handles.
     */
    private static final int REQUEST_CODE_GPS_SETTINGS_SAVE = 101;
    private static final int REQUEST_CODE_GPS_SETTINGS_NAVIGATE = 3112;

    /**
     * Other Fields
     */
    private SnmHomeButtonAdapter adapter;
    /**
     * Connected in onCreateView and disconnected in onDestroyView. The settings check in
     * requestGpsSettingsEnabled runs against this client.
     */
    private GoogleApiClient apiClient;
    /**
     * Built once per view. It asks for high-accuracy location, and setAlwaysShow(true) marks
     * location as required for the resolution dialog.
     */
    private LocationSettingsRequest settingsRequest;
    /**
     * Guard shared by both click listeners and every dialog callback. It is true from the moment a
     * tap starts the settings check until that flow ends, so a second tap meanwhile does nothing.
     */
    private boolean dialogOpened;


    /**
     * ==============================================================================================
     * Overrides
     * ==============================================================================================
     */

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating the layout
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Finding the buttons container
        LinearLayout btnContainer = (LinearLayout) view.findViewById(R.id.home_btn_container);
        // The adapter owns the buttons, so addButton must run before initSnmButton, which looks
        // each button up by name.
        adapter = new SnmHomeButtonAdapter(inflater, btnContainer);

        // Adding new buttons
        adapter.addButton(BTN_NAME_NAVIGATE);
        adapter.addButton(BTN_NAME_SAVE);

        // Initialize all the buttons
        this.initSnmButton(BTN_NAME_NAVIGATE);
        this.initSnmButton(BTN_NAME_SAVE);

        // Creating a GoogleApiClient and connect it
        apiClient = new GoogleApiClient.Builder(this.getActivity())
                .addApi(LocationServices.API)
                .build();
        // The connection completes asynchronously after this call returns.
        apiClient.connect();


        // Creating a settings request
        LocationSettingsRequest.Builder apiGpsDialogBuilder = new LocationSettingsRequest.Builder()
                .addLocationRequest(new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)).setAlwaysShow(true);
        settingsRequest = apiGpsDialogBuilder.build();

        // Flagging that no dialog has yet been opened
        dialogOpened = false;

        // Returning the created view
        return view;
    }


    @Override
    public void onDestroyView() {
        // The next onCreateView connects a client of its own
        apiClient.disconnect();
        super.onDestroyView();
    }


    /**
     * Resumes a click flow after the settings resolution. RESULT_OK continues into the button's
     * action as if the check had passed, and RESULT_CANCELED only clears the guard so a button can
     * be tapped again. Any other result code leaves dialogOpened as it was, and unknown request
     * codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {
            case REQUEST_CODE_GPS_SETTINGS_SAVE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        this.btnFunction(BTN_NAME_SAVE);
                        break;
                    case Activity.RESULT_CANCELED:
                        dialogOpened = false;
                        break;

                }
                break;

            case REQUEST_CODE_GPS_SETTINGS_NAVIGATE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        this.btnFunction(BTN_NAME_NAVIGATE);
                        break;
                    case Activity.RESULT_CANCELED:
                        dialogOpened = false;
                        break;
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    /**
     * ==============================================================================================
     * User Defined Methods
     * ==============================================================================================
     */


    /**
     * General broadcast refresh method
     */
    public void refreshByBroadcastGeneral() {
        // Both buttons show GPS state, so both are rebuilt.
        this.initSnmButton(BTN_NAME_NAVIGATE);
        this.initSnmButton(BTN_NAME_SAVE);
    }


    /**
     * Save related broadcast refresh method
     */
    public void refreshByBroadcastSave() {
        // Only Navigate shows whether a location is saved, so only it is rebuilt here.
        this.initSnmButton(BTN_NAME_NAVIGATE);
    }


    /**
     * Initializing a specific button on the HomeFragment, performing operations
     * in order to setting it as it should behave
     *
     * @param name Button's name
     */
    private void initSnmButton(final String name) {

        // Getting some String resources
        final String StringGPS = getString(R.string.src_gps);
        // Labels are read on every call, so the fragment must be attached to its activity for
        // getString to work. Each call also replaces the button's click listener.
        final String StringLOC = getString(R.string.src_location);
        final String StringON = getString(R.string.src_enabled);
        final String StringOFF = getString(R.string.src_disabled);
        final String StringYES = getString(R.string.src_exist);
        final String StringNO = getString(R.string.src_exist_not);

        // Getting the SnmHomeButton object
        SnmHomeButton btn = adapter.getButtonByName(name);

        // Setting the click func
        btn.setButtonOnClickListener(this.getOnClickListener(name));


        // Different configurations for each button
        switch (name) {

            case BTN_NAME_NAVIGATE:
                // Icon
                btn.setImgRes(R.drawable.navigate);
                // Checking if GPS is on and putting values to the first line
                boolean isGpsOn = DirectMeService.isGpsProviderEnabled();
                // For example, with GPS enabled the first line pairs the src_gps label with
                // src_enabled and its status is true; with GPS off it shows src_disabled and
                // status false.
                btn.setFirstLine(StringGPS, (isGpsOn) ? StringON : StringOFF);
                btn.setFirstLineStatus(isGpsOn);
                // Checking if any location is saved and putting values to the second line
                boolean isAnyExist = PrefsManager.isAnyLocationExist(this.getActivity());
                btn.setSecondLine(StringLOC, (isAnyExist) ? StringYES : StringNO);
                btn.setSecondLineStatus(isAnyExist);
                break;

            // Save depends only on GPS. The second line's status is forced true, and its text is
            // left unset here.
            case BTN_NAME_SAVE:
                // Icon
                btn.setImgRes(R.drawable.save);
                // Checking if GPS is on and putting values to the first line
                isGpsOn = DirectMeService.isGpsProviderEnabled();
                btn.setFirstLine(StringGPS, (isGpsOn) ? StringON : StringOFF);
                btn.setFirstLineStatus(isGpsOn);
                // The second line isn't needed here
                btn.setSecondLineStatus(true);
                break;

            // Fallback styling for any name other than the two constants.
            default:
                btn.setImgRes(R.drawable.android);
                btn.setFirstLine("Text", "On Subtext");
                btn.setFirstLineStatus(true);
                btn.setSecondLine("Text", "Off Subtext");
        }
    }


    /**
     * Provide a click listener function according to the button name
     *
     * @param btnName Button's name
     * @return The OnClickListener object
     */
    private View.OnClickListener getOnClickListener(String btnName) {

        View.OnClickListener listener;

        // Each listener only starts the settings check. The request code and button name travel
        // with it, so the result path knows which action to run.
        switch (btnName) {

            case BTN_NAME_NAVIGATE:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is shared by both buttons, so a tap on either is ignored while
                        // the other's flow is still open.
                        if (!dialogOpened) {
                            dialogOpened = true;
                            HomeFragment.this.requestGpsSettingsEnabled(apiClient, settingsRequest, REQUEST_CODE_GPS_SETTINGS_NAVIGATE, BTN_NAME_NAVIGATE);
                        }
                    }
                };
                break;

            case BTN_NAME_SAVE:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!dialogOpened) {
                            dialogOpened = true;
                            HomeFragment.this.requestGpsSettingsEnabled(apiClient, settingsRequest, REQUEST_CODE_GPS_SETTINGS_SAVE, BTN_NAME_SAVE);
                        }
                    }
                };
                break;

            // Unknown names get a listener that does nothing.
            default:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                };
                break;
        }

        return listener;
    }


    /**
     * Method that determines what is the operation of each button
     *
     * @param btnName Button's name
     */
    private void btnFunction(String btnName) {

        // Reached only after location settings are satisfied, either directly from the settings
        // check or from onActivityResult.
        switch (btnName) {

            case BTN_NAME_NAVIGATE:

                // Preparing an intent
                final Intent intent = new Intent(this.getActivity(), CompassActivity.class);
                final String[] availableLocations = PrefsManager.getAllAvailableLocationTypes(this.getActivity());
                // The extra defaults to the first available type. A single location therefore
                // navigates straight to it, and the dialog's preselected row 0 matches the same
                // default.
                intent.putExtra(PrefsManager.EXTRA_LOCATION, availableLocations[0]);

                // Check for the amount of locations...
                if (availableLocations.length > 1) {

                    // More than one, showing a dialog
                    String[] locationsNiceText = PrefsManager.locationTypesToNiceText(this.getActivity(), availableLocations);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                    builder.setTitle(getActivity().getString(R.string.home_dialog_navigate_title));
                    // The intent is shared by these listeners, so picking row "which" overwrites
                    // the extra. For example, choosing row 2 sends availableLocations[2].
                    builder.setSingleChoiceItems(locationsNiceText, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            intent.putExtra(PrefsManager.EXTRA_LOCATION, availableLocations[which]);
                        }
                    });
                    builder.setNegativeButton(getActivity().getString(R.string.src_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialogOpened = false;
                        }
                    });
                    // Starts navigation with whichever row was selected last, or row 0 if the
                    // selection never changed.
                    builder.setPositiveButton(getActivity().getString(R.string.src_nav), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(intent);
                            dialogOpened = false;
                        }
                    });
                    // Back or an outside touch must also clear the guard, or both buttons would
                    // stay locked.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialogOpened = false;
                        }
                    });
                    builder.show();

                } else {

                    // Only one, navigate to it immediately.
                    startActivity(intent);
                    // No dialog is waiting in this branch, so the guard is cleared right away.
                    dialogOpened = false;
                }

                // That's it
                break;

            case BTN_NAME_SAVE:

                // Checking if a manual location already exists...
                if (PrefsManager.isSpecificLocationExist(this.getActivity(), PrefsManager.TYPE_LOCATION_MANUAL)) {

                    // Asking the user whether he really wants to change
                    // his saved location
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                    builder.setTitle(getActivity().getString(R.string.home_dialog_save_new_location_title));
                    builder.setMessage(getActivity().getString(R.string.home_dialog_save_new_location_msg));
                    // Confirming replaces the manual location by opening the save screen.
                    builder.setPositiveButton(getString(R.string.home_dialog_save_new_location_btn_positive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startSavingOperation();
                            dialogOpened = false;
                        }
                    });
                    builder.setNegativeButton(getString(R.string.home_dialog_save_new_location_btn_negative), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialogOpened = false;
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialogOpened = false;
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                } else {

                    // No manual location saved, start saving the current location
                    startSavingOperation();
                    dialogOpened = false;
                }
                break;

            default:

        }
    }


    /**
     * Starts the SaveLocationActivity
     */
    private void startSavingOperation() {
        // startActivity is used rather than startActivityForResult, so no result from
        // SaveLocationActivity comes back to this fragment.
        Intent intent = new Intent(this.getActivity(), SaveLocationActivity.class);
        startActivity(intent);
    }


    /**
     * Checks the location settings and asks the user to turn GPS on when needed
     *
     * @param client       apiClient object from HomeFragment
     * @param settings     settings object from HomeFragment
     * @param requestCode  Request code used when asking the user to resolve the settings
     * @param nextBtnClick defines which button function to perform
     */
    private void requestGpsSettingsEnabled(final GoogleApiClient client, LocationSettingsRequest settings, final int requestCode, final String nextBtnClick) {

        // The check runs asynchronously, and the callback below picks the next step from the
        // status code.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(client, settings);
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    // Settings already meet the request, so the button's action runs directly.
                    case LocationSettingsStatusCodes.SUCCESS: {
                        btnFunction(nextBtnClick);
                        break;
                    }
                    // Shows the system dialog for changing settings, and its outcome is reported
                    // with requestCode.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                        try {
                            status.startResolutionForResult(getActivity(), requestCode);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignoring the error.
                        }
                        break;
                    }
                    // Settings cannot be changed from here, so the flow ends with no action and
                    // the guard is cleared.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: {
                        dialogOpened = false;
                        break;
                    }
                }
            }
        });
    }
}
