/*
 * Stand-in for Google Play services' UiSettings, which can't be had here. The stand-in map shows
 * no toolbar or other controls, so the setting changes nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {
	public void setMapToolbarEnabled(boolean enabled) {
	}
}
