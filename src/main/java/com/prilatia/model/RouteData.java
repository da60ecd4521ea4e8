/*
 * Holds one route's summary fields and its leg objects, and provides a comparator that orders
 * routes by their depTime strings.
 */
package com.prilatia.model;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONObject;

public class RouteData {
	public String depTime = "", arrTime = "", firststop = "", laststop = "",
			totalduration = "", totalwalklength = "";
	public float walkDistance = 0f;
	public int numberOfLegs;
	public int originalPosition;
	public ArrayList<JSONObject> legs = new ArrayList<JSONObject>();
	

	public static class RouteDataCompator implements Comparator<RouteData> {

		/**
		 * Plain string comparison is chronological only when every depTime has the same
		 * fixed-width format.
		 */
		@Override
		public int compare(RouteData lhs, RouteData rhs) {
			return lhs.depTime.compareTo(rhs.depTime);

		}

	}
}
