/*
 * Stand-in for Google Play services' CameraUpdate, which can't be had here: the camera position
 * that GoogleMap.moveCamera moves to, worked out by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
