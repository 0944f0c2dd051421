/*
 * Stand-in for Google Maps' GoogleMap. Nothing is drawn: the map keeps its markers and its camera,
 * and animateCamera moves the camera to the update's position at once. The layer switches have
 * nothing to show or hide on a blank map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private static final float MAX_ZOOM_LEVEL = 21f;
    private static final float MIN_ZOOM_LEVEL = 2f;

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = CameraPosition.builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM_LEVEL).build();

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    public void setBuildingsEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        markers.add(marker);
        return marker;
    }

    /**
     * Not in the real map: the markers it holds, for reading what the blank map would show.
     */
    public List<Marker> getMarkers() {
        return markers;
    }

    /**
     * The blank map takes no touches, so no marker is ever clicked.
     */
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM_LEVEL;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM_LEVEL;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // Zoom is not clamped to the min and max levels, as Google Maps does.
        cameraPosition = update.getCameraPosition();
        // onFinish runs at once, not after an animation.
        if (callback != null)
            callback.onFinish();
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }
}
