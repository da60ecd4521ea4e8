/*
 * Stand-in for Google Play services' GoogleMap, which can't be had here. It renders nothing, but
 * keeps what the app puts on it: the live markers (removed ones drop out), the added polylines,
 * the camera and the map type. As on a real map, the camera-change listener is called after the
 * map's view is first attached and after each camera move, posted to the main thread. The visible
 * region is a box around the camera target, 360 / 2^zoom degrees on each side.
 *
 * For tests and runs: getMarkers(), getPolylines() and getCameraPosition() read what is on the
 * map; longClick, click, clickMarker and clickInfoWindow stand for a user's taps and call the
 * registered listeners.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLongClickListener {
		void onMapLongClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private OnCameraChangeListener cameraChangeListener;
	private OnMapClickListener mapClickListener;
	private OnMapLongClickListener mapLongClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
		cameraChanged();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		// At zoom 2, half is 45, so the box is 90 degrees wide; its longitudes are cut at ±180,
		// not wrapped across the 180th meridian as a real map's region can be.
		double half = 180 / Math.pow(2, camera.zoom);
		LatLng t = camera.target;
		LatLng sw = new LatLng(t.latitude - half, Math.max(-180, t.longitude - half));
		LatLng ne = new LatLng(t.latitude + half, Math.min(180, t.longitude + half));
		return new Projection(new VisibleRegion(new LatLngBounds(sw, ne)));
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener) {
		mapLongClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/** Tells the listener set at the time the posted call runs, with the camera as it is then. */
	void cameraChanged() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null)
					cameraChangeListener.onCameraChange(camera);
			}
		});
	}

	/** Test access: the markers now on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	/** Test access: the polylines added to the map. */
	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(polylines);
	}

	/** Test access: a tap on the map at point. */
	public void click(LatLng point) {
		if (mapClickListener != null)
			mapClickListener.onMapClick(point);
	}

	/** Test access: a long press on the map at point. */
	public void longClick(LatLng point) {
		if (mapLongClickListener != null)
			mapLongClickListener.onMapLongClick(point);
	}

	/**
	 * Test access: a tap on a marker. Unless the listener returns true, the map then shows the
	 * marker's info window and centres the camera on it.
	 */
	public void clickMarker(Marker marker) {
		if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
			moveCamera(new CameraUpdate(new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing)));
		}
	}

	/** Test access: a tap on the marker's info window. */
	public void clickInfoWindow(Marker marker) {
		if (infoWindowClickListener != null)
			infoWindowClickListener.onInfoWindowClick(marker);
	}
}
