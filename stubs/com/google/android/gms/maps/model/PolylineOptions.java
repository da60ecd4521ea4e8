/*
 * Stand-in for Google Play services' PolylineOptions, which can't be had here: a builder that
 * keeps the points and colour that GoogleMap.addPolyline copies into a Polyline. Width and z-index
 * only concern drawing, which the stand-in map does not do, so they are accepted and dropped.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
	final List<LatLng> points = new ArrayList<LatLng>();
	int color = 0xff000000;

	public PolylineOptions add(LatLng... points) {
		this.points.addAll(Arrays.asList(points));
		return this;
	}

	public PolylineOptions width(float width) {
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		return this;
	}
}
