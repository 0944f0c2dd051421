/*
 * Shows one saved place on a map. onCreate reads the place of the intent's type from PrefsManager,
 * stores its position and display name in fields, and places a SupportMapFragment in a container
 * built in code. The map arrives later through onMapReady, which puts a marker titled with the
 * name on the place and animates the camera there, so the fields must be set before the fragment
 * is committed.
 */
package com.zalberix.directme.activities;

import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalberix.directme.managers.PrefsManager;

/**
 * Shows the saved place given as ExtraLocation on a map, with a marker on it.
 */
public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Zoom level that the camera settles at over the place.
     */
    private static final float MAP_ZOOM = 17f;
    /**
     * Length of the camera animation, in milliseconds as animateCamera expects.
     */
    private static final int CAMERA_MOVE_DURATION = 300;

    private LatLng place;
    private String title;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String locationType = getIntent().getStringExtra(PrefsManager.EXTRA_LOCATION);
        Location location = PrefsManager.restoreLocation(this, locationType);
        // Converted once, so the marker and the camera target are the same point.
        place = new LatLng(location.getLatitude(), location.getLongitude());
        title = PrefsManager.locationTypeToNiceText(this, locationType);
        setTitle(title);

        FrameLayout mapContainer = new FrameLayout(this);
        // The fragment transaction needs a container id. generateViewId supplies one that cannot
        // clash with ids from layouts.
        mapContainer.setId(View.generateViewId());
        setContentView(mapContainer);
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        // Registered before the commit. The callback can only come after the fragment has created
        // its map, by which point place and title are already set.
        mapFragment.getMapAsync(this);
        getSupportFragmentManager().beginTransaction().replace(mapContainer.getId(), mapFragment).commit();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.addMarker(new MarkerOptions().position(place).title(title));
        CameraPosition position = CameraPosition.builder().target(place).zoom(MAP_ZOOM).build();
        // No callback is passed, so nothing is told when the animation ends or is cancelled.
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), CAMERA_MOVE_DURATION, null);
    }
}
