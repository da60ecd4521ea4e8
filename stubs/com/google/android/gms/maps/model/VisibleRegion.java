/*
 * Stand-in for Google Play services' VisibleRegion, which can't be had here: only the bounding
 * box of the area the map shows, as the GoogleMap stand-in works it out from its camera.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
