package com.prilatia.model;

import org.json.JSONObject;

/**
 * A location and the name it is listed under. Lists show the name, and two pairs with the same
 * name count as the same entry.
 */
public class StringJSONObjectPair {
	private JSONObject jsonObject;
	private String name;

	public StringJSONObjectPair(JSONObject jsonObject, String name) {
		this.jsonObject = jsonObject;
		this.name = name;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		// Only the name is compared and the location is ignored. A set keeps the first of two
		// places with the same name, and a null name throws.
		return o instanceof StringJSONObjectPair && name.equals(((StringJSONObjectPair) o).name);
	}

	@Override
	public int hashCode() {
		// Must agree with equals, so it is built from the name alone.
		return name.hashCode();
	}
}
