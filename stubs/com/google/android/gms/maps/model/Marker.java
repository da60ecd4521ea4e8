/*
 * Stand-in for Google Play services' Marker, which can't be had here: a marker the GoogleMap
 * stand-in keeps in its list until remove() drops it (it is then no longer visible). It draws
 * nothing; the info window is only a flag, and one marker at a time has it shown.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> mapMarkers;
	private final LatLng position;
	private final String snippet;
	private String title;
	private boolean visible = true;
	private boolean infoWindowShown;

	/** Made by GoogleMap.addMarker, which hands over the map's list of live markers. */
	public Marker(MarkerOptions options, List<Marker> mapMarkers) {
		this.mapMarkers = mapMarkers;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public boolean isVisible() {
		return visible;
	}

	public void showInfoWindow() {
		if (!visible)
			return;
		for (Marker m : mapMarkers)
			m.infoWindowShown = false;
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		mapMarkers.remove(this);
		visible = false;
		infoWindowShown = false;
	}
}
