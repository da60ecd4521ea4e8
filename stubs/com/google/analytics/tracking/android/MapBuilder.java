/*
 * Stand-in for Google Analytics v3's MapBuilder, which can't be had here: it builds the hit for an
 * exception report as a plain map of its fields, for a Tracker that sends nothing.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> fields = new HashMap<String, String>();

	public static MapBuilder createException(String description, Boolean fatal) {
		MapBuilder builder = new MapBuilder();
		// The library's field keys are &-prefixed, not these names.
		builder.fields.put("hitType", "exception");
		builder.fields.put("description", description);
		builder.fields.put("fatal", String.valueOf(fatal));
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(fields);
	}
}
