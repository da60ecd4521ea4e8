/*
 * Helpers that turn location and stop JSON objects into display names, code snippets and small
 * HTML labels, plus a converter that condenses one route's legs into a RouteData summary.
 * getProperStopName picks between two object layouts: objects with "name" go through
 * getProperName, and the others are read from their name_fi, code_short and city_fi keys. Most
 * helpers catch JSON errors and fall back to a partial string rather than failing.
 */
package com.prilatia.model;

import com.prilatia.reittiopasapi.Locator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHandler {

	/**
	 * Coordinates are written as "longitude,latitude", the layout the stored points reuse from
	 * "coords".
	 */
	public static JSONObject locationTOJSONObject(Locator.LocationCapsule cap)
			throws JSONException {

		String coords = cap.loc.getLongitude() + "," + cap.loc.getLatitude();
		JSONObject loc = new JSONObject();
		loc.put("coords", coords);
		loc.put("name", "My Location");
		loc.put("mylocation", true);
		loc.put("city", "");
		return loc;
	}

	/**
	 * A "details" object takes precedence: when present, top-level code keys are never consulted.
	 * Returns null if nothing is found or any read fails.
	 */
	public static String getCode(JSONObject jsonObject) {
		String cStop = null;
		try {
			if (jsonObject.has("details")) {
				JSONObject details = jsonObject.getJSONObject("details");
				if (details.has("code"))
					cStop = details.getString("code");
				else if (details.has("shortCode"))
					cStop = details.getString("shortCode");
			} else if (jsonObject.has("code"))
				cStop = jsonObject.getString("code");
			else if (jsonObject.has("code_short"))
				cStop = jsonObject.getString("code_short");
			else if (jsonObject.has("shortCode"))
				cStop = jsonObject.getString("shortCode");
		} catch (Exception e) {

		}
		return cStop;
	}

	/**
	 * Returns " (X)" for a non-empty short code X, otherwise an empty string.
	 */
	public static String getShortCode(JSONObject jobj) {
		String shortcode;
		String snippet = "";
		try {
			if (jobj.has("details")
					&& jobj.getJSONObject("details").has("shortCode")) {
				shortcode = jobj.getJSONObject("details")
						.getString("shortCode");
				if (shortcode != null && shortcode.length() > 0)
					snippet = " (" + shortcode + ")";

			} else if (jobj.has("shortCode")) {
				shortcode = jobj.getString("shortCode");
				if (shortcode != null && shortcode.length() > 0)
					snippet = " (" + shortcode + ")";
			} else if (jobj.has("code_short")) {
				shortcode = jobj.getString("code_short");
				if (shortcode != null && shortcode.length() > 0)
					snippet = " (" + shortcode + ")";
			}
		} catch (Exception e) {
		}

		return snippet;
	}

	/**
	 * Only objects with a non-null "matchedName" get suffixes. For example, name "Main St",
	 * locType "address", houseNumber 5 and city "Town" give "Main St 5, Town". A missing locType
	 * throws before anything is appended, so the plain name is returned.
	 */
	public static String getProperName(JSONObject obj) throws JSONException {
		String result = obj.getString("name");
		int hn;

		try {
			if (!obj.isNull("matchedName")) {
				if (obj.getString("locType").equalsIgnoreCase("address")) {
					
					try {
						hn = obj.getJSONObject("details").getInt("houseNumber");
						result += " " + hn; 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (obj.has("details")
						&& obj.getJSONObject("details").has("shortCode")) {
					String shortCode = obj.getJSONObject("details").getString(
							"shortCode");
					if (shortCode != null && shortCode.length() > 0)
						result += " (" + shortCode + ")";
				}
				result += ", " + obj.getString("city");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Without "name", name_fi "Square", code_short "12" and city_fi "Town" give "Square (12),
	 * Town"; any read error returns whatever was built so far.
	 */
	public static String getProperStopName(JSONObject obj) throws JSONException {
		String result = "";

		try {
			if (obj.has("name")) {
				result = getProperName(obj);
			} else {
				if (obj.has("name_fi"))
					result = obj.getString("name_fi");
				if (obj.has("code_short")) {
					String sc = obj.getString("code_short");
					result += sc.length() > 0 ? " (" + sc + ")" : "";
				}
				if (obj.has("city_fi"))
					result += ", " + obj.getString("city_fi");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * A missing locType, details or shortCode throws, which switches to the code_short layout
	 * handled by getStopHTMLforStop.
	 */
	public static String getStopHTML(JSONObject obj) throws JSONException {
		String properName = getProperStopName(obj);
		try {
			if (obj.getString("locType").equalsIgnoreCase("stop")) {
				String shortcode = obj.getJSONObject("details").getString(
						"shortCode");
				if (shortcode.length() > 0)
					properName += "<br><b>" + shortcode + "</b>";
			}
		} catch (JSONException e) {
			properName = getStopHTMLforStop(obj);
		}
		return properName;
	}

	public static String getStopHTMLforStop(JSONObject obj)
			throws JSONException {
		String properName = getProperStopName(obj);
		try {
			String shortCode = obj.getString("code_short");
			if (shortCode != null && shortCode.length() > 0)
				properName += "<br><b>" + shortCode + "</b>";
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return properName;
	}

	/**
	 * Summarizes only the first route in the array; every other element is ignored.
	 */
	public static RouteData JSONArrayToRouteData(JSONArray arr)
			throws NumberFormatException, JSONException {

		RouteData result = new RouteData();
		JSONObject jsonObject = arr.getJSONObject(0);

		JSONArray legs = jsonObject.getJSONArray("legs");
		result.numberOfLegs = legs.length();
		result.totalduration = RouteInformation.durationMinutes(jsonObject);

		for (int i = 0; i < legs.length(); i++) {
			String legArrival;
			String legType;
			JSONObject leg;
			String legDeparture;

			leg = legs.getJSONObject(i);
			// Each leg contributes its first location's arrTime and its last location's depTime.
			legArrival = leg.getJSONArray("locs").getJSONObject(0)
					.getString("arrTime");
			legDeparture = leg
					.getJSONArray("locs")
					.getJSONObject(leg.getJSONArray("locs").length() - 1)
					.getString("depTime");
			legType = leg.getString("type");
			// The route's depTime comes from the first leg's first location and its arrTime from
			// the last leg's last location.
			if (i == 0)
				result.depTime = legArrival;
			if (i == (legs.length() - 1))
				result.arrTime = legDeparture;
			// firststop is set once, from the first non-walk leg, while laststop is overwritten by
			// each later one. With legs walk, bus, tram, walk, they come from the bus and the
			// tram.
			if (!legType.equals("walk")) {
				// first and last non-walking legs
				if (result.firststop.equals("")) {
					result.firststop = legArrival;
				}
				result.laststop = legDeparture;
			}
			if (legType.equals("walk"))
				result.walkDistance += Float.parseFloat(leg.getString("length"));
			result.legs.add(leg);

		}

		return result;
	}
}
