/*
 * Stand-in for Google Analytics v3's Tracker, which can't be had here: send takes the hit and
 * sends nothing.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {
	public void send(Map<String, String> params) {
	}
}
