/*
 * Stand-in for Google Play services' CameraUpdateFactory, which can't be had here. There is no
 * screen size behind the stand-in map, so newLatLngBounds centres on the bounds and picks the
 * largest zoom whose visible span (360 / 2^zoom degrees, see GoogleMap) still holds them; the
 * padding is not used.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	static final float MAX_ZOOM = 21;

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(position);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
		double lonSpan = bounds.northeast.longitude - bounds.southwest.longitude;
		if (lonSpan < 0)
			lonSpan += 360;
		double span = Math.max(latSpan, lonSpan);
		// A 0.1 degree span gives zoom log2(3600), about 11.8.
		float zoom = span > 0 ? (float) Math.min(MAX_ZOOM, Math.log(360 / span) / Math.log(2)) : MAX_ZOOM;
		return new CameraUpdate(new CameraPosition(bounds.getCenter(), Math.max(0, zoom), 0, 0));
	}
}
