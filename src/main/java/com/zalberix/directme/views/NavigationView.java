/*
 * A full-screen navigation widget built on FrameLayout, with four stacked layers: a Google map, an
 * interaction layer (arrow, distance text, toggle button), a full-screen indicator overlay, and
 * red debug text on top. newNavigationInfo receives each GpsService.NavigationInfo and an optional
 * new location. It rotates the arrow through a queue that runs one animation at a time, updates
 * the distance text, and shows or hides the overlay near the target. While the map is visible it
 * also re-aims the camera through updateMapAngle and calculateMapZoom. Clicking the button swaps
 * between compass and map by fading the map layer. setTargetMarker must run before the map reports
 * ready, or no marker is placed.
 */
package com.zalberix.directme.views;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.location.Location;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v13.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalberix.directme.R;
import com.zalberix.directme.managers.UnitsManager;
import com.zalberix.directme.services.GpsService;

import java.util.LinkedList;
import java.util.Queue;

public class NavigationView
		extends FrameLayout
		implements View.OnClickListener, Animator.AnimatorListener, OnMapReadyCallback {

	private static final String TAG_FAB_MAP = "tagFabMap";
	private static final String TAG_FAB_COMPASS = "tagFabCompass";
	/**
	 * SRC makes the tint colour replace the button's background instead of blending with it.
	 */
	private static final PorterDuff.Mode FAB_TINT_MODE = PorterDuff.Mode.SRC;
	/**
	 * MAP_ZOOM_MAX and MAP_ZOOM_MIN are the clamp range for calculateMapZoom.
	 */
	private static final float MAP_ZOOM_MAX = 17.5f;
	private static final float MAP_ZOOM_MIN = 15.75f;
	/**
	 * Multiplied by the cosine of the current latitude in calculateMapZoom to turn the target
	 * distance into a ratio.
	 */
	private static final float EARTH_AVERAGE_RADIUS_IN_METERS = 6371000f; // m
	/**
	 * World width in pixels at zoom 0; each zoom step doubles it, which is why calculateMapZoom
	 * takes a base-2 logarithm.
	 */
	private static final float GOOGLE_MAP_EARTH_CIRCUMFERENCE_AT_ZOOM_ZERO_IN_PX = 256;
	/**
	 * Below this distance the on-target overlay covers the view.
	 */
	public static final int DISTANCE_THRESHOLD_TO_TARGET = 6; //m
	/**
	 * Minimum change from the last shown distance that makes a new location move the camera.
	 */
	public static final int DISTANCE_THRESHOLD = 3; //m
	/**
	 * Arrow rotations that differ from the current one by this many degrees or fewer are ignored.
	 */
	private static final int ANGLE_THRESHOLD = 4; // degrees
	private static final float ARROW_SCALE_OUT_RATIO = 0.25f;
	/**
	 * One duration shared by the fades, the arrow and text animations and the camera animation.
	 */
	private static final  long ANIMATION_DURATION = 300;

	/**
	 * These four statics are filled lazily on the first calculateMapZoom call after layout and are
	 * shared by every instance, so they keep the first measured size.
	 */
	private static float VIEW_WIDTH_SIZE_IN_PX;
	private static float VIEW_HEIGHT_SIZE_IN_PX;
	private static float ANGLE_OF_LINE_FROM_CENTER_TO_TOP_RIGHT_CORNER;
	private static float ANGLE_OF_LINE_FROM_CENTER_TO_BOTTOM_RIGHT_CORNER;

	/**
	 * Pending arrow animations, run strictly one after another: addArrowAnimation starts the head
	 * when idle, and onAnimationEnd starts the next.
	 */
	private Queue<ViewPropertyAnimator> arrowAnimationQueue;
	private Animation.AnimationListener fadeAnimationListener;
	private Animation fadeIn;
	private Animation fadeOut;
	private FloatingActionButton fabChangeView;
	private FrameLayout mapContainer;
	private FrameLayout interactionContainer;
	private FrameLayout indicatorContainer;
	private ImageView arrow;
	private ImageView indicator;
	private TextView textIndicator;
	private TextView textDistance;
	private TextView textDebug;
	private GoogleMap mMap;
	/**
	 * Last location given to newNavigationInfo; null until the first one arrives.
	 */
	private LatLng myPos;
	/**
	 * Read only in onMapReady.
	 */
	private LatLng targetPoint;
	// Navigation
	private boolean isMapVisible;
	/**
	 * Blocks changeView while a fade runs; the shared fade listener clears it when either fade
	 * ends.
	 */
	private boolean isChangingView;
	private boolean isArrowAnimating;
	private boolean debugView;
	/**
	 * Last applied arrow rotation in degrees, also used by calculateMapZoom to find the target's
	 * direction on screen.
	 */
	private float rotationAngleArrow;
	/**
	 * Camera bearing: magnetic compass angle minus the declination fix, updated only when the
	 * arrow angle changes.
	 */
	private float rotationAngleMap;
	/**
	 * Starts as NaN, so calculateMapZoom falls back to MAP_ZOOM_MIN and the inequality check in
	 * newNavigationInfo always passes until a real distance arrives.
	 */
	private float distance;
	private BackgroundColorSpan debugBg;

	public NavigationView(Context context) {
		super(context);
		init();
	}

	/**
	 * Inflation constructor; like the plain one, it builds the whole view through init.
	 */
	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The order of addView calls sets z-order: map at the bottom, then interaction, then the
	 * overlay, then debug text on top. The overlay starts opaque with the no-signal image, so it
	 * hides everything until the first non-NaN distance at or above the target threshold.
	 */
	private void init() {
		initMap();
		initInteraction();
		initIndicator();
		initAnim();
		initDebug();
		setKeepScreenOn(true);
	}

	/**
	 * The host context is cast to AppCompatActivity to get its fragment manager. Any exception
	 * while creating or committing the map fragment is caught and ignored.
	 */
	private void initMap() {
		isMapVisible = false;
		rotationAngleMap = 0;
		distance = Float.NaN;
		mapContainer = new FrameLayout(getContext());
		// The fragment transaction locates its container by id, so the new container needs a
		// generated one.
		mapContainer.setId(generateViewId());
		// Kept fully transparent until the first toggle, so the map cannot show through before the
		// user asks for it.
		mapContainer.setAlpha(0);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		addView(mapContainer, params);
		try {
			SupportMapFragment mapFragment = SupportMapFragment.newInstance();
			// The map arrives later in onMapReady; until then mMap is null.
			mapFragment.getMapAsync(this);
			FragmentManager fm = ((AppCompatActivity) getContext()).getSupportFragmentManager();
			fm.beginTransaction().replace(mapContainer.getId(), mapFragment).commit();
		} catch (Exception e) {
		}
	}

	private void initInteraction() {
		interactionContainer = new FrameLayout(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		addView(interactionContainer, params);
		initArrow();
		initText();
		initFab();
	}

	private void initArrow() {
		// The bottom margin lifts the centred arrow; the map toggle moves it down by the same
		// margin and the compass toggle moves it back.
		int size = (int) getResources().getDimension(R.dimen.compass_image_size);
		rotationAngleArrow = 0;
		arrow = new ImageView(getContext());
		arrow.setImageResource(R.drawable.arrow);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
		params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.map_arrow_bottom_margin));
		params.gravity = Gravity.CENTER;
		interactionContainer.addView(arrow, params);
	}

	private void initText() {
		int paddingTopBottom = (int) getResources().getDimension(R.dimen.map_text_padding_top_bottom);
		int paddingRightLeft = (int) getResources().getDimension(R.dimen.map_text_padding_right_left);
		textDistance = new TextView(getContext());
		textDistance.setBackgroundResource(R.color.base_blue);
		textDistance.setText(UnitsManager.formatUnit(getContext(), 0.0));
		textDistance.setPadding(paddingRightLeft, paddingTopBottom, paddingRightLeft, paddingTopBottom);
		textDistance.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.map_text_size));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.map_text_bottom_margin));
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		interactionContainer.addView(textDistance, params);
	}

	private void initFab() {
		int margins = (int) getResources().getDimension(R.dimen.map_fab_margin);
		fabChangeView = new FloatingActionButton(getContext());
		// The tag names the view a click switches to; changeView reads it and swaps it.
		fabChangeView.setTag(TAG_FAB_MAP);
		fabChangeView.setOnClickListener(this);
		fabChangeView.setImageResource(R.drawable.map);
		fabChangeView.setBackgroundTintMode(FAB_TINT_MODE);
		fabChangeView.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.base_green_darker)));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM | Gravity.END;
		params.setMargins(margins, margins, margins, margins);
		interactionContainer.addView(fabChangeView, params);
	}

	private void initIndicator() {
		indicatorContainer = new FrameLayout(getContext());
		indicatorContainer.setBackgroundResource(R.color.base_white);
		// Clickable so that while it is opaque, touches do not reach the button and map beneath.
		indicatorContainer.setClickable(true);
		FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		addView(indicatorContainer, containerParams);
		int size = (int) getResources().getDimension(R.dimen.compass_image_size);
		indicator = new ImageView(getContext());
		indicator.setImageResource(R.drawable.no_signal);
		FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(size, size);
		indicatorParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.map_arrow_bottom_margin));
		indicatorParams.gravity = Gravity.CENTER;
		textIndicator = new TextView(getContext());
		textIndicator.setText(R.string.compass_view_no_signal);
		textIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.map_text_size));
		textIndicator.setTextAlignment(TEXT_ALIGNMENT_CENTER);
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		textParams.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.map_text_bottom_margin));
		textParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		indicatorContainer.addView(textIndicator, textParams);
		// Added after the text, so the image draws above it if they overlap.
		indicatorContainer.addView(indicator, indicatorParams);
	}

	/**
	 * Both fades share one listener that clears isChangingView. Fill-after keeps the end alpha
	 * once a fade stops, so the map stays shown or hidden.
	 */
	private void initAnim() {
		isChangingView = false;
		isArrowAnimating = false;
		arrowAnimationQueue = new LinkedList<>();
		fadeAnimationListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isChangingView = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		};
		fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
		fadeIn.setFillAfter(true);
		fadeIn.setFillEnabled(true);
		fadeIn.setDuration(ANIMATION_DURATION);
		fadeIn.setAnimationListener(fadeAnimationListener);
		fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
		fadeOut.setFillAfter(true);
		fadeOut.setFillEnabled(true);
		fadeOut.setDuration(ANIMATION_DURATION);
		fadeOut.setAnimationListener(fadeAnimationListener);
	}

	private void initDebug() {
		// debugView only controls whether newNavigationInfo writes text; the debug TextView stays
		// empty until that happens.
		debugView = false;
		int margins = (int) getResources().getDimension(R.dimen.map_debug_text_margin);
		textDebug = new TextView(getContext());
		textDebug.setTextColor(getResources().getColor(R.color.base_red_s));
		textDebug.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.map_debug_text_size));
		debugBg = new BackgroundColorSpan(getResources().getColor(R.color.base_white));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(margins, margins, 0, 0);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		addView(textDebug, params);
	}

	@Override
	public void onClick(View v) {
		// Only the floating button reacts, and its current tag decides the direction of the
		// switch.
		if (v instanceof FloatingActionButton)
			changeView((String) v.getTag());
	}

	/**
	 * Ignored while a fade is running. Going to the map shrinks the arrow to a quarter, moves it
	 * down by the arrow margin, shifts the distance text, aims the camera and fades the map in.
	 * Going back reverses each offset exactly, so every pair of toggles returns the views to where
	 * they started.
	 */
	private void changeView(String tag) {
		if (!isChangingView) {
			isChangingView = true;
			// Needed only on the first toggle: the container's alpha of 0 from initMap would
			// otherwise hide the fade-in, because animation alpha is combined with the view's own
			// alpha.
			if (mapContainer.getAlpha() == 0)
				mapContainer.setAlpha(1);
			if (tag.equals(TAG_FAB_MAP)) {
				fabChangeView.setTag(TAG_FAB_COMPASS);
				fabChangeView.setImageResource(R.drawable.navigate);
				fabChangeView.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.base_blue_5)));
				addArrowAnimation(newScaleWithPositionAnimation(
						arrow,
						ARROW_SCALE_OUT_RATIO,
						0,
						(int) getResources().getDimension(R.dimen.map_arrow_bottom_margin)
				));
				// Started without the queue; a ViewPropertyAnimator starts by itself on the next
				// frame, so no start call is needed.
				newPositionAnimation(
						textDistance,
						-(int) getResources().getDimension(R.dimen.map_text_horizontal_offset),
						(int) getResources().getDimension(R.dimen.map_text_bottom_margin_offset)
				);
				// Called before the fade starts so the camera is already turning toward the target
				// as the map appears; this uses mMap.
				updateMapAngle();
				mapContainer.startAnimation(fadeIn);
			} else {
				fabChangeView.setTag(TAG_FAB_MAP);
				fabChangeView.setImageResource(R.drawable.map);
				fabChangeView.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.base_green_darker)));
				addArrowAnimation(newScaleWithPositionAnimation(
						arrow,
						1,
						0,
						-(int) getResources().getDimension(R.dimen.map_arrow_bottom_margin)
				));
				newPositionAnimation(
						textDistance,
						(int) getResources().getDimension(R.dimen.map_text_horizontal_offset),
						-(int) getResources().getDimension(R.dimen.map_text_bottom_margin_offset)
				);
				mapContainer.startAnimation(fadeOut);
			}
			isMapVisible = !isMapVisible;
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// setMyLocationEnabled needs location permission, so it is called only when both are
		// granted; it turns the built-in location dot off.
		if (ActivityCompat.checkSelfPermission(getContext(),
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(getContext(),
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			googleMap.setMyLocationEnabled(false);
		}
		googleMap.setIndoorEnabled(false);
		googleMap.setTrafficEnabled(false);
		googleMap.setBuildingsEnabled(false);
		googleMap.getUiSettings().setCompassEnabled(false);
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
		// Every gesture and control is turned off, so the camera moves only through
		// updateMapAngle.
		googleMap.getUiSettings().setScrollGesturesEnabled(false);
		googleMap.getUiSettings().setRotateGesturesEnabled(false);
		googleMap.getUiSettings().setZoomGesturesEnabled(false);
		googleMap.getUiSettings().setTiltGesturesEnabled(false);
		// The marker is placed only here, so a target set after the map is ready gets no marker.
		if (targetPoint != null) {
			MarkerOptions markerOptions = new MarkerOptions()
					.position(targetPoint)
					.title("");
			googleMap.addMarker(markerOptions);
		}
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Returning true consumes the tap, so the map's default marker behaviour does not
				// run.
				return true;
			}
		});
		Log.d("TestMap", "Max: " + googleMap.getMaxZoomLevel() + ", Min: " + googleMap.getMinZoomLevel());
		mMap = googleMap;
	}

	/**
	 * These builders configure the view's property animator and return it. The x and y offsets are
	 * relative, so repeated calls add up, and in RTL layouts x is mirrored.
	 */
	private ViewPropertyAnimator newRotateAnimation(View view, float newAngle) {
		return view.animate()
				.rotation(newAngle)
				.setDuration(ANIMATION_DURATION);
	}

	private ViewPropertyAnimator newScaleAnimation(View view, float scale) {
		return view.animate()
				.scaleX(scale)
				.scaleY(scale)
				.setDuration(ANIMATION_DURATION);
	}

	private ViewPropertyAnimator newPositionAnimation(View view, int xOffset, int yOffset) {
		xOffset = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? -xOffset : xOffset;
		return view.animate()
				.xBy(xOffset)
				.yBy(yOffset)
				.setDuration(ANIMATION_DURATION);
	}

	private ViewPropertyAnimator newScaleWithPositionAnimation(View view, float scale, int xOffset, int yOffset) {
		xOffset = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? -xOffset : xOffset;
		return view.animate()
				.xBy(xOffset)
				.yBy(yOffset)
				.scaleX(scale)
				.scaleY(scale)
				.setDuration(ANIMATION_DURATION);
	}

	/**
	 * Registers this view as the listener, so the animation's end triggers onAnimationEnd, which
	 * chains the next queued animation.
	 */
	private void addArrowAnimation(ViewPropertyAnimator anim) {
		anim.setListener(this);
		arrowAnimationQueue.add(anim);
		if (!isArrowAnimating) {
			isArrowAnimating = true;
			arrowAnimationQueue.remove().start();
		}
	}

	@Override
	public void onAnimationStart(Animator animation) {
		// None
	}

	/**
	 * Starts the next queued arrow animation, or marks the queue idle when nothing is left.
	 */
	@Override
	public void onAnimationEnd(Animator animation) {
		if (arrowAnimationQueue.size() > 0)
			arrowAnimationQueue.remove().start();
		else
			isArrowAnimating = false;
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		// None
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
		// None
	}

	/**
	 * Example for the angle test: with the arrow at 10°, a new angle of 13 differs by 3 and is
	 * ignored, while 15 differs by 5 and rotates the arrow. The difference is not wrapped, so 359
	 * to 1 counts as a 358° change.
	 */
	public void newNavigationInfo(GpsService.NavigationInfo navigationInfo, @Nullable LatLng newLoc) {
		boolean updateMap = false;
		if (Math.abs(navigationInfo.getCalculatedAngles() - rotationAngleArrow) > ANGLE_THRESHOLD) {
			Log.d("TestAngle", "Changing angle from " + rotationAngleArrow + " to " + navigationInfo.getCalculatedAngles());
			rotationAngleArrow = navigationInfo.getCalculatedAngles();
			rotationAngleMap = navigationInfo.getAngleMagneticCompass() - navigationInfo.getAngleDeclinationFix();
			if (isMapVisible)
				updateMap = true;
			addArrowAnimation(newRotateAnimation(arrow, rotationAngleArrow));
		}
		if (newLoc != null) {
			Log.d("TestPos", "Changing pos");
			myPos = newLoc;
			// Compared with the previously shown distance, because the field is updated further
			// down. While that field is NaN the difference is NaN, the test is false, and this
			// branch never moves the camera.
			if (isMapVisible && Math.abs(navigationInfo.getDistance() - distance) > DISTANCE_THRESHOLD)
				updateMap = true;
		}
		// A NaN distance leaves the overlay as it is, which keeps the no-signal screen up at
		// start.
		if (!Float.isNaN(navigationInfo.getDistance())) {
			if (navigationInfo.getDistance() < DISTANCE_THRESHOLD_TO_TARGET) {
				// The overlay is hidden with alpha rather than visibility, so clickable is
				// switched with it to stop a hidden overlay from swallowing touches.
				if (indicatorContainer.getAlpha() == 0) {
					indicatorContainer.setAlpha(1);
					indicatorContainer.setClickable(true);
				}
				// Compares the displayed text so the image and text are set only once. This code
				// never restores the no-signal state afterwards.
				if (!textIndicator.getText().equals(getResources().getString(R.string.compass_view_on_target))) {
					indicator.setImageResource(R.drawable.on_target);
					textIndicator.setText(R.string.compass_view_on_target);
				}
			} else if (indicatorContainer.getAlpha() == 1) {
				indicatorContainer.setAlpha(0);
				indicatorContainer.setClickable(false);
			}
		}
		// While distance is NaN this test is always true, because NaN equals nothing.
		if (distance != navigationInfo.getDistance()) {
			Log.d("TestDistance", "Changing distance and text");
			distance = navigationInfo.getDistance();
			textDistance.setText(UnitsManager.formatUnit(getContext(), distance));
		}
		if (updateMap)
			updateMapAngle();
		if (debugView) {
			// Adding 360 before the modulo shows angles from -360 upward in the range 0 to 360,
			// for example -30 shows as 330.
			String debugText = "Current Accuracy (m): " + navigationInfo.getCurrentAccuracy() +
					"\nTarget Accuracy (m): " + navigationInfo.getTargetAccuracy() +
					"\nFull Distance (m): " + navigationInfo.getDistance() +
					"\nDeclination fix angle (degrees): " + (navigationInfo.getAngleDeclinationFix() + 360) % 360 +
					"\nBearing to target angle (degrees): " + (navigationInfo.getAngleBeringToTarget() + 360) % 360 +
					"\nMagnetic compass angle (degrees): " + (navigationInfo.getAngleMagneticCompass() + 360) % 360 +
					"\nCalculated angles (bearing - magnetic - fix, degrees): " + (navigationInfo.getCalculatedAngles() + 360) % 360;
			Spannable spannable = new SpannableString(debugText);
			spannable.setSpan(debugBg, 0, debugText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			textDebug.setText(spannable);
		}
	}

	/**
	 * Centres on the last known position, or keeps the camera's current target if none has
	 * arrived; both cases need mMap to be set already.
	 */
	private void updateMapAngle() {
		LatLng myPosition;
		if (myPos != null)
			myPosition = myPos;
		else
			myPosition = mMap.getCameraPosition().target;
		CameraPosition pos = CameraPosition.builder().
				target(myPosition).
				zoom(calculateMapZoom()).
				bearing(rotationAngleMap).
				build();
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos), (int) ANIMATION_DURATION, null);
	}

	public void setTargetMarker(Location target) {
		targetPoint = new LatLng(target.getLatitude(), target.getLongitude());
	}

	/**
	 * Finds the pixel distance from the view centre to the border in the arrow's direction, then
	 * picks the zoom at which the target's real distance spans that many pixels. Example: 1000 px
	 * to the border, 100 m at the equator gives 1000 / (100 / 6371000) / 256 ≈ 248867, log2 ≈
	 * 17.92, which is clamped to 17.5.
	 */
	private float calculateMapZoom() {
		// Stays zero until the view is measured, so the sizes and angles are computed again on
		// each call until layout has happened.
		if (VIEW_WIDTH_SIZE_IN_PX == 0) {
			VIEW_WIDTH_SIZE_IN_PX = getMeasuredWidth();
			VIEW_HEIGHT_SIZE_IN_PX = getMeasuredHeight();
			ANGLE_OF_LINE_FROM_CENTER_TO_TOP_RIGHT_CORNER = (float) Math.toDegrees(Math.atan(VIEW_WIDTH_SIZE_IN_PX / VIEW_HEIGHT_SIZE_IN_PX));
			ANGLE_OF_LINE_FROM_CENTER_TO_BOTTOM_RIGHT_CORNER = 180 -
					((float) Math.toDegrees(Math.atan(VIEW_WIDTH_SIZE_IN_PX /
							(VIEW_HEIGHT_SIZE_IN_PX - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics())))));
		}

		float angle = (rotationAngleArrow + 360) % 360; // Normalize angle
		// Left and right are mirrored, so, for example, 270° folds to 90° and 200° folds to 160°.
		if (angle > 180)
			angle = Math.abs(angle - 360);

		float distanceToBorder; // (px)
		if (angle <= ANGLE_OF_LINE_FROM_CENTER_TO_TOP_RIGHT_CORNER) { // At top of the map
			distanceToBorder = (float) ((VIEW_HEIGHT_SIZE_IN_PX - getResources().getDimension(R.dimen.map_target_margin_from_border_at_top)) / Math.cos(Math.toRadians(angle)));
		} else if (angle <= ANGLE_OF_LINE_FROM_CENTER_TO_BOTTOM_RIGHT_CORNER) { // At right of the map
			distanceToBorder = (float) ((VIEW_WIDTH_SIZE_IN_PX - getResources().getDimension(R.dimen.map_target_margin_from_border_at_sides)) / Math.cos(Math.toRadians(Math.abs(angle - 90))));
		} else { // At the bottom of the map
			distanceToBorder = (float) ((VIEW_HEIGHT_SIZE_IN_PX - getResources().getDimension(R.dimen.map_target_margin_from_border_at_bottom)) / Math.cos(Math.toRadians(180 - angle)));
		}

		float zoom = MAP_ZOOM_MIN;
		// Falls back to MAP_ZOOM_MIN when there is no position, no measured size or no distance. A
		// distance of 0 makes the ratio 0, the pixel value infinite and the log infinite, so the
		// clamp below gives MAP_ZOOM_MAX.
		if (myPos != null && VIEW_WIDTH_SIZE_IN_PX != 0 && !Float.isNaN(distance)) {
			float earthCircumference = (float) (EARTH_AVERAGE_RADIUS_IN_METERS * Math.cos(Math.toRadians(myPos.latitude)));
			float distanceRatio = distance / earthCircumference;
			float distanceInDp = (distanceToBorder / distanceRatio) / GOOGLE_MAP_EARTH_CIRCUMFERENCE_AT_ZOOM_ZERO_IN_PX;
			zoom = (float) (Math.log(distanceInDp) / Math.log(2));
		}

		Log.d("TestZoom", "New zoom: " + zoom + "\t\t\t | for distance: " + distanceToBorder + "px");
		if (zoom < MAP_ZOOM_MIN)
			zoom = MAP_ZOOM_MIN;
		else if (zoom > MAP_ZOOM_MAX)
			zoom = MAP_ZOOM_MAX;
		return zoom;
	}

	/**
	 * Only the visibility changes here; the text is refreshed on the next newNavigationInfo call.
	 */
	public void changeDebugView() {
		debugView = !debugView;
		textDebug.setVisibility(debugView ? VISIBLE: INVISIBLE);
	}
}
