/*
 * Keeps one shared holder of the map and view and records the map's visible region whenever stops
 * are shown or the camera moves.
 */
package com.prilatia.tasks;

import com.fenvario.RouteMapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;

public class StopsOnMap {
	private static StopsOnMap instance = null;
	GoogleMap map;
	RouteMapView parent;

	LatLngBounds bounds = null;

	/**
	 * Later calls rebind the existing instance to the new map and view instead of creating
	 * another.
	 */
	public static synchronized StopsOnMap getInstance(GoogleMap gmap, RouteMapView parent){
		if(instance == null){
			instance = new StopsOnMap(gmap, parent);
		}
		else {
			instance.map = gmap;
			instance.parent = parent;
		}
		return instance;
	}

	private StopsOnMap(GoogleMap gmap, RouteMapView parent){
		map = gmap;
		this.parent = parent;
	}

	public void showStops() {
		onCameraChange();
	}

	public void onCameraChange() {
		bounds = map.getProjection().getVisibleRegion().latLngBounds;
		bounds.getCenter();
	}

}
