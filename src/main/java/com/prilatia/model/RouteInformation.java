/*
 * Turns route JSON into display values for an Android view: a leg's "type" string picks a label,
 * an icon, a line colour and two circle drawables, and a route's "duration" becomes readable text.
 * Each method taking a JSONObject reads "type", which throws JSONException if it is absent, and
 * passes it to a method that takes the type string, so callers holding only the string get the
 * same mapping. The four type-to-value methods share one grouping of type codes, so a new code has
 * to be added to all four for icons, colours and circles to agree. All members are static and hold
 * no state.
 */
package com.prilatia.model;

import android.app.Activity;
import android.graphics.Color;

import com.welsavan.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteInformation {

	public final static int CYCLE = -1;
	public final static int EMPTY = -2;
	public final static int POINT = -3;
	public final static int LINE = -4;
	
	/**
	 * For "walk" the label is the localized walk string only when showAll is set, otherwise the
	 * empty string. Type "1" reads "code" with no fallback, so a missing code throws JSONException
	 * to the caller. Every other type catches the failure and uses the localized unknown string
	 * instead.
	 */
	public static String label(final JSONObject leg, final boolean showAll, final Activity activity) throws JSONException {
		String ret;
		final String legType = leg.getString("type");
		if (legType.equals("walk")) {
			if (showAll) {
				ret = activity.getString(R.string.WALK);
			}
			else {
				ret = "";
			}
		} else if (legType.equals("1")) {
			ret = leg.getString("code");
		} else {
			try {
				ret = leg.getString("code");
			} catch (Exception e) {
				ret = activity.getString(R.string.UNKNOWN);
			}
		}
		return ret;
	}

	/**
	 * Keeps the text before the first space, e.g. "550 A" gives "550". A code with no space is
	 * returned whole, and an empty code yields "".
	 */
	public static String lineLabel(final Activity ac, final String code) {
		return code.split(" ")[0];
	}
	
	public static int imagesResourceId(final JSONObject leg) throws JSONException {
		final String legType = leg.getString("type");
		return transportTypeToImage(legType);
	}
	
	/**
	 * Unlisted codes fall back to the bus image, the same as the long group. Only "walk", "2",
	 * "6", "7", and the pair "12"/"13" get a distinct icon.
	 */
	public static int transportTypeToImage(final String legType){
		int ret;
		if (legType.equals("walk")) {
			ret = R.drawable.walking_man;
		} else if (legType.equals("1") || legType.equals("3") || legType.equals("4") || legType.equals("5") 
			|| legType.equals("8") || legType.equals("22") || legType.equals("21") || legType.equals("23")
			|| legType.equals("24") || legType.equals("25") || legType.equals("36") || legType.equals("39")
			|| legType.equals("38") || legType.equals("9")  || legType.equals("10") || legType.equals("11")
			|| legType.equals("14")) {
			ret = R.drawable.bus;
		} else if (legType.equals("2")) {
			ret = R.drawable.tram;
		} else if (legType.equals("6")) {
			ret = R.drawable.metro;
		} else if (legType.equals("7")) {
			ret = R.drawable.ship;
		} else if (legType.equals("12") || legType.equals("13")) {
			ret = R.drawable.train;
		} else {
			ret = R.drawable.bus;
		}
		return ret;
	}
	
	public static String durationMinutes(final JSONObject route) throws NumberFormatException, JSONException {
		// Make duration to human format
		float lfTime = Float.parseFloat(route.getString("duration"));
		int liTime = (int) lfTime;
		liTime = liTime / 60;
		int liHours = liTime / 60;
		liTime = liTime % 60;

		String retStr;
		if (liHours > 0) {
			retStr = liHours + " h " + liTime + " min";
		} else {
			retStr = liTime + " min";
		}
		return retStr;
	}
	
	public static int getColor(final JSONObject leg) throws JSONException {
		final String legType = leg.getString("type");
		return getColorWithType(legType);
	}
	
	/**
	 * Uses the same code grouping and order as transportTypeToImage. The default branch returns
	 * the bus colour, so unknown codes are drawn like buses.
	 */
	public static int getColorWithType(final String legType) {
		int ret;
		if (legType.equals("walk")) {
			ret = Color.BLACK;
		} else 
			if (legType.equals("1") || legType.equals("3") || legType.equals("4") || legType.equals("5") 
			|| legType.equals("8") || legType.equals("22") || legType.equals("21") || legType.equals("23")
			|| legType.equals("24") || legType.equals("25") || legType.equals("36") || legType.equals("39")
			|| legType.equals("38") || legType.equals("9")  || legType.equals("10") || legType.equals("11")
			|| legType.equals("14")) {
			ret = Color.rgb(0, 153, 204);
		} else if (legType.equals("2")) {
			ret = Color.rgb(102, 153, 0);
		} else if (legType.equals("6")) {
			ret = Color.rgb(255, 136, 0);
		} else if (legType.equals("7")) {
			ret = Color.rgb(51, 181, 229);
		} else if (legType.equals("12") || legType.equals("13")) {
			ret = Color.rgb(204, 0, 0);
		} else {
			ret = Color.rgb(0, 153, 204);
		}
		return ret;
	}
	
	public static int getCircle(final JSONObject leg) throws JSONException {
		final String legType = leg.getString("type");
		return getCircleWithType(legType);
	}
	
	/**
	 * Mirrors the grouping of getColorWithType so a leg's circle matches its line colour. Code "7"
	 * gives the ferry circle, and unknown codes get the bus circle.
	 */
	public static int getCircleWithType(final String legType){
		int ret;
		if (legType.equals("walk")) {
			ret = R.drawable.walk_circle;
		} else if (legType.equals("1") || legType.equals("3") || legType.equals("4") || legType.equals("5") 
			|| legType.equals("8") || legType.equals("22") || legType.equals("21") || legType.equals("23")
			|| legType.equals("24") || legType.equals("25") || legType.equals("36") || legType.equals("39")
			|| legType.equals("38") || legType.equals("9")  || legType.equals("10") || legType.equals("11")
			|| legType.equals("14")) {
			ret = R.drawable.bus_circle;
		} else if (legType.equals("2")) {
			ret = R.drawable.tram_circle;
		} else if (legType.equals("6")) {
			ret = R.drawable.metro_circle;
		} else if (legType.equals("7")) {
			ret = R.drawable.ferry_circle;
		} else if (legType.equals("12") || legType.equals("13")) {
			ret = R.drawable.train_circle;
		} else {
			ret = R.drawable.bus_circle;
		}
		return ret;
	}
	
	/**
	 * Unlike the other lookups, this compares "type" against cycle leg values and has no "walk"
	 * branch. Any value other than the three listed gives black.
	 */
	public static int getCycleColor(final JSONObject leg) throws JSONException {
		final String legType = leg.getString("type");
		int ret;
		if (legType.equals("unknown")) {
			ret = Color.rgb(102, 153, 0);
		} else if (legType.equals("tarmac")) {
			ret = Color.rgb(51, 51, 51);
		} else if (legType.equals("gravel")) {
			ret = Color.rgb(204, 0, 0);
		} else {
			ret = Color.BLACK;
		}
		return ret;
	}
	
	public static int getCircleInner(final JSONObject leg) throws JSONException {
		final String legType = leg.getString("type");
		return getCircleInnerWithType(legType);
	}
	
	/**
	 * Same grouping and bus fallback as getCircleWithType, returning the inner circle drawables.
	 */
	public static int getCircleInnerWithType(final String legType) {
		int ret;
		if (legType.equals("walk")) {
			ret = R.drawable.walk_inner_circle;
		} else if (legType.equals("1") || legType.equals("3") || legType.equals("4") || legType.equals("5") 
			|| legType.equals("8") || legType.equals("22") || legType.equals("21") || legType.equals("23")
			|| legType.equals("24") || legType.equals("25") || legType.equals("36") || legType.equals("39")
			|| legType.equals("38") || legType.equals("9")  || legType.equals("10") || legType.equals("11")
			|| legType.equals("14")) {
			ret = R.drawable.bus_inner_circle;
		} else if (legType.equals("2")) {
			ret = R.drawable.tram_inner_circle;
		} else if (legType.equals("6")) {
			ret = R.drawable.metro_inner_circle;
		} else if (legType.equals("7")) {
			ret = R.drawable.ferry_inner_circle;
		} else if (legType.equals("12") || legType.equals("13")) {
			ret = R.drawable.train_inner_circle;
		} else {
			ret = R.drawable.bus_inner_circle;
		}
		return ret;
	}
}
