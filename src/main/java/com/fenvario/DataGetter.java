/*
 * Turns a directions-style URI into search parameters, forwards them to SearchActivity and closes
 * itself. The saddr and daddr query values become name-only origin and destination. When neither
 * is present, a "loc:lat,lon" token in q becomes a coordinate destination.
 */
package com.fenvario;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.prilatia.model.SearchParameters;
import com.welsavan.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DataGetter extends ThemeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri data = getIntent().getData();
		SearchParameters sp = new SearchParameters();
		// Get destination
		String destination = data.getQueryParameter("daddr");
		// Plus signs, tabs and line breaks in the query values become spaces.
		if (destination != null)
			destination = destination.replaceAll("[\\+\n\t\r]", " ");
		// Get source
		String source = data.getQueryParameter("saddr");
		if (source != null)
			source = source.replaceAll("[\\+\n\t\r]", " ");
		if (source != null)
			sp.setOnlyNameFrom(source);
		if (destination != null)
			sp.setOnlyNameTo(destination);
		if (source == null && destination == null) {
			try {
				// Get destination from "loc:lat,lon" in the query
				String query = data.getQueryParameter("q");
				// Both numbers need a decimal point, and one space after the comma is allowed;
				// e.g. loc:1.5,2.25 yields coords "2.25,1.5", with the order swapped.
				final Pattern p = Pattern
						.compile("loc:[+-]?\\d+\\.\\d+, ?[+-]?\\d+\\.\\d+");
				final Matcher m = p.matcher(query);
				if (m.find()) {
					final String dest = m.group().substring(4);
					JSONObject toJSON = new JSONObject();
					final String[] points = dest.split(",");
					toJSON.put("coords", points[1] + "," + points[0]);
					toJSON.put("name", getString(R.string.RETRIEVED));
					sp.setTo(toJSON);
					sp.setSet(SearchActivity.SET_TO);
				}
			} catch (Exception e) {
				// A missing q makes the matcher throw, which lands here, so the search screen
				// opens with nothing set from the URI.
				e.printStackTrace();
			}
		}

		// Relocate to search view in order to fill details from these
		// parameters
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra(SearchParameters.SEARCH_PARAMETERS_KEY, sp);
		startActivity(intent);
		finish();
	}
}
