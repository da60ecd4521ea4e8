/*
 * Stand-in for Google Play services' BitmapDescriptor, which can't be had here: an empty token
 * for a marker icon. The stand-in map draws nothing, so no image is kept.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	BitmapDescriptor() {
	}
}
