/*
 * A settings row that shows one saved location, picked by locationType, with its time and address
 * as the summary. It has three round buttons: share the location as a geohash, delete it after
 * confirmation, or open it on the map. refreshContent reads the location through PrefsManager on
 * every call and enables or greys the buttons to match. onCreateView creates the buttons and
 * onBindView calls refreshContent, so the buttons exist only after the list has made a view for
 * this row.
 */
package com.zalberix.directme.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ch.hsr.geohash.GeoHash;

import com.zalberix.directme.R;
import com.zalberix.directme.activities.MapActivity;
import com.zalberix.directme.managers.PrefsManager;

import java.text.DateFormat;
import java.util.Date;

public class SnmExtendedPreference extends Preference implements View.OnClickListener {

	/**
	 * Stays empty until setLocationType accepts a value; only values that
	 * PrefsManager.isValidLocationType passes are kept.
	 */
	private String locationType = "";
	private Context context;
	private ImageButton shareBtn, deleteBtn, mapBtn;
	private int shareBg, deleteBg, mapBg, disableBg;

	public SnmExtendedPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Binding would otherwise enable every view of the row with the preference, turning the
		// buttons of an empty slot back on.
		setShouldDisableView(false);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {

		// PROGRAMMATICALLY INFLATE MY LAYOUT REPLACING THE
		// LinearLayout'S PREFERENCE
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		LinearLayout layout = (LinearLayout) super.onCreateView(parent);
		// The custom RelativeLayout is returned in place of the default row; attachToRoot false
		// leaves adding it to the list to the caller.
		RelativeLayout customLayout = (RelativeLayout) layoutInflater.inflate(
				R.layout.view_extended_preference, parent, false);

		shareBtn = (ImageButton) customLayout
				.findViewById(R.id.view_extended_preference_share_btn);
		deleteBtn = (ImageButton) customLayout
				.findViewById(R.id.view_extended_preference_delete_btn);
		mapBtn = (ImageButton) customLayout
				.findViewById(R.id.view_extended_preference_map_btn);
		shareBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);
		mapBtn.setOnClickListener(this);
		// The drawable ids are kept so the enable setters can swap between each button's colour
		// and the shared grey.
		shareBg = R.drawable.circle_background_blue;
		deleteBg = R.drawable.circle_background_red;
		mapBg = R.drawable.circle_background_green;
		disableBg = R.drawable.circle_background_disabled;

		return customLayout;
	}

	@Override
	protected void onBindView(View view) {
		// refreshContent runs before super.onBindView, so the summary it sets is the one the base
		// binding then writes into the row's text.
		refreshContent();
		super.onBindView(view);
	}

	@Override
	public void onClick(View v) {
		// //// SHARE THE LOCATION ASSOCIATED TO THIS MENU
		if (v.getId() == shareBtn.getId()) {
			// The button is enabled only while the last refreshContent found a valid location, so
			// l is expected to be present here.
			Location l = getMyLocation();

			// Twelve base32 characters of five bits each encode 60 interleaved bits of latitude
			// and longitude.
			GeoHash geo = GeoHash.withCharacterPrecision(l.getLatitude(),
					l.getLongitude(), 12);

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT,
					context.getString(R.string.share_first_piece)
							+ geo.toBase32());
			sendIntent.setType("text/plain");
			// The chooser lets the user pick which app receives the plain text.
			context.startActivity(Intent.createChooser(sendIntent,
					context.getString(R.string.share_title)));
		}
		// //// ASK FOR CONFIRMATION AND DELETE LOCATION
		else if (v.getId() == deleteBtn.getId()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.saved_data_dialog_delete_title);
			builder.setMessage(context
					.getString(R.string.saved_data_dialog_delete_msg)
					+ " \""
					+ getTitle() + "\"?");
			builder.setPositiveButton(
					R.string.saved_data_dialog_delete_btn_positive,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// User clicked OK button
							PrefsManager.deleteLocation(context, locationType);
							refreshContent();
						}
					});
			builder.setNegativeButton(
					R.string.saved_data_dialog_delete_btn_negative,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// User cancelled the dialog
						}
					});
			// Create and show the AlertDialog
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		// //// SHOW THE PLACE ON THE MAP
		else if (v.getId() == mapBtn.getId()) {
			Intent i = new Intent(context, MapActivity.class);
			// MapActivity receives only the type key and loads the location itself.
			i.putExtra(PrefsManager.EXTRA_LOCATION, locationType);
			context.startActivity(i);
		}
	}

	private Location getMyLocation() {
		return PrefsManager.restoreLocation(context, locationType);
	}

	public void refreshContent() {
		Location l = getMyLocation();
		if (PrefsManager.isValidLocation(l)) {
			// getTime is in milliseconds since the epoch; the format pairs a LONG date with a
			// SHORT time.
			Date d = new Date(l.getTime());
			DateFormat f = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
			// The address lives in the location's extras, and a missing key yields "", so it is
			// treated the same as an empty address.
			String address = l.getExtras().getString(PrefsManager.PROPERTY_ADDRESS, "");
			if (address.equals(""))
			{
				setSummary(f.format(d) + "\n"
						+ context.getString(R.string.saved_data_address_not_available));
				// PrefsManager is asked to find and store the address; this summary keeps saying
				// it is unavailable until a later refresh.
				PrefsManager.saveLocationAddress(context, locationType, l);
			}
			else
				setSummary(f.format(d) + "\n" + address);
			
			setShareButtonEnabled(true);
			setDeleteButtonEnabled(true);
			setMapButtonEnabled(true);
		} else {
			setSummary(context
					.getString(R.string.saved_data_location_not_available));
			setShareButtonEnabled(false);
			setDeleteButtonEnabled(false);
			setMapButtonEnabled(false);
		}
	}

	/**
	 * An invalid type is ignored and the previous type is kept. refreshContent is not called here,
	 * so the row shows the new location only after a refresh or rebind.
	 */
	public void setLocationType(String locationType) {
		if (PrefsManager.isValidLocationType(locationType))
			this.locationType = locationType;
	}

	/**
	 * The disabled state also swaps the image to the shared grey background, so enabled and look
	 * stay in step. A slot the list has not made a view for yet has no buttons; onBindView sets
	 * them once it does.
	 */
	private void setShareButtonEnabled(boolean enabled) {
		if (shareBtn == null) return;
		shareBtn.setEnabled(enabled);
		shareBtn.setImageResource(enabled ? shareBg : disableBg);
	}

	private void setDeleteButtonEnabled(boolean enabled) {
		if (deleteBtn == null) return;
		deleteBtn.setEnabled(enabled);
		deleteBtn.setImageResource(enabled ? deleteBg : disableBg);
	}

	private void setMapButtonEnabled(boolean enabled) {
		if (mapBtn == null) return;
		mapBtn.setEnabled(enabled);
		mapBtn.setImageResource(enabled ? mapBg : disableBg);
	}
}
