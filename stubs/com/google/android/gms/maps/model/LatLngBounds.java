/*
 * Stand-in for Google Play services' LatLngBounds, which can't be had here: a rectangle from its
 * south-west to its north-east corner. A box whose west edge lies east of its east edge is taken
 * to cross the 180th meridian. The Builder grows a box over the points it is given; it does not
 * look for the smaller box across the 180th meridian.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		// No check that south lies below north, unlike the library, which throws
		// IllegalArgumentException.
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		if (point.latitude < southwest.latitude || point.latitude > northeast.latitude)
			return false;
		if (southwest.longitude <= northeast.longitude)
			return point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
		return point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
	}

	public LatLng getCenter() {
		double east = northeast.longitude;
		if (east < southwest.longitude)
			east += 360;
		double lon = (southwest.longitude + east) / 2;
		return new LatLng((southwest.latitude + northeast.latitude) / 2, lon > 180 ? lon - 360 : lon);
	}

	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
		private double west = Double.POSITIVE_INFINITY, east = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			west = Math.min(west, point.longitude);
			east = Math.max(east, point.longitude);
			return this;
		}

		/** Throws IllegalStateException when no point was included. */
		public LatLngBounds build() {
			if (south > north)
				throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}
}
