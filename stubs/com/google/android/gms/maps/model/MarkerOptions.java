/*
 * Stand-in for Google Play services' MarkerOptions, which can't be had here: a builder that
 * keeps the position, title and snippet GoogleMap.addMarker copies into a Marker. Icon, anchor and
 * flat only concern drawing, which the stand-in map does not do, so they are accepted and dropped.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	LatLng position;
	String title;
	String snippet;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		return this;
	}

	public MarkerOptions flat(boolean flat) {
		return this;
	}
}
