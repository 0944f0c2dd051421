package com.zalberix.directme.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import ch.hsr.geohash.GeoHash;

import com.zalberix.directme.R;
import com.zalberix.directme.activities.fragments.HomeFragment;
import com.zalberix.directme.activities.fragments.PrefsFragment;
import com.zalberix.directme.activities.fragments.SavedDataFragment;
import com.zalberix.directme.managers.BroadcastManager;
import com.zalberix.directme.managers.PrefsManager;
import com.zalberix.directme.objects.SnmHomeFragmentPagerAdapter;
import com.zalberix.directme.services.DirectMeService;
import com.zalberix.directme.services.GpsService;

/**
 * Start screen: the Home, Saved data and Settings pages in a pager. It also takes a place shared
 * to the app as text and saves it as the received location.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * PAGE_SETTINGS is the pager index of the third page added in onCreate. It must follow the
     * order of the addItem calls.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1;
    private static final int PAGE_SETTINGS = 2;

    private HomeFragment homeFragment;
    private SavedDataFragment savedDataFragment;
    private PrefsFragment prefsFragment;
    private ViewPager pager;
    private BroadcastManager.BroadcastReceiver locationReceiver;
    private BroadcastManager.BroadcastReceiver gpsReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        homeFragment = new HomeFragment();
        savedDataFragment = new SavedDataFragment();
        prefsFragment = new PrefsFragment();
        SnmHomeFragmentPagerAdapter adapter = new SnmHomeFragmentPagerAdapter(getFragmentManager());
        adapter.addItem(homeFragment, getString(R.string.page_home));
        adapter.addItem(savedDataFragment, getString(R.string.page_saved_data));
        adapter.addItem(prefsFragment, getString(R.string.page_settings));
        pager = (ViewPager) findViewById(R.id.home_pager);
        // All three pages stay created, so every broadcast refresh finds its fragment
        pager.setOffscreenPageLimit(adapter.getCount() - 1);
        pager.setAdapter(adapter);

        locationReceiver = new BroadcastManager.BroadcastReceiver(
                BroadcastManager.BroadcastReceiver.BROADCAST_RECEIVER_SAVED_LOCATION, this);
        gpsReceiver = new BroadcastManager.BroadcastReceiver(
                BroadcastManager.BroadcastReceiver.BROADCAST_RECEIVER_GPS_PROVIDER_CHANGED, this);
        gpsReceiver.defineFilter(LocationManager.PROVIDERS_CHANGED_ACTION);

        // Both permissions are asked for together when either one is missing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_PERMISSIONS);
        }

        // isActive is a static flag on GpsService, so a running service is not started a second
        // time.
        if (!GpsService.isActive())
            startService(new Intent(this, GpsService.class));
        // The GPS lines read DirectMeService's location manager. With detection on the service
        // already runs, and a second start would only begin its detection again.
        if (!PrefsManager.isAutoDetect(this))
            startService(new Intent(this, DirectMeService.class));

        // Only the intent that created this activity is read for a shared place.
        saveReceivedLocation(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both receivers are armed only while the activity is resumed.
        locationReceiver.armReceiver();
        gpsReceiver.armReceiver();
    }

    @Override
    protected void onPause() {
        locationReceiver.disarmReceiver();
        gpsReceiver.disarmReceiver();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The location settings dialog is started for the activity, so its answer goes back to
        // the fragment that asked
        homeFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.menu_expert_mode);
        return true;
    }

    /**
     * The menu holds only the expert mode item, so any selection turns expert mode on and shows
     * the Settings page.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        prefsFragment.activateExpertMode();
        pager.setCurrentItem(PAGE_SETTINGS);
        return true;
    }

    /**
     * The pages' fragments are added at the pager's first layout; a broadcast before that has
     * nothing to refresh, and the pages read the current state when they are made.
     */
    public void broadcastUpdateGps() {
        if (homeFragment.isAdded())
            homeFragment.refreshByBroadcastGeneral();
    }

    /**
     * Both fragments are added at the same first layout, so one isAdded check covers the Saved
     * data page too.
     */
    public void broadcastUpdateLocation() {
        if (homeFragment.isAdded()) {
            homeFragment.refreshByBroadcastSave();
            savedDataFragment.refreshByBroadcast();
        }
    }

    /**
     * Saves a place shared as text: the share's first piece followed by the place's geohash
     */
    private void saveReceivedLocation(Intent intent) {
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        String firstPiece = getString(R.string.share_first_piece);
        // A share is taken only for ACTION_SEND with text that starts with the first piece. The
        // rest, trimmed of spaces, is read as the geohash; any other intent is ignored.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && text != null && text.startsWith(firstPiece)) {
            GeoHash geo = GeoHash.fromGeohashString(text.substring(firstPiece.length()).trim());
            PrefsManager.saveLocation(this, PrefsManager.TYPE_LOCATION_RECEIVED, geo);
        }
    }
}
