/*
 * Opens RouteMapView from each screen that leads to it and checks the map it draws or the result
 * it returns. next waits for and takes the intent an activity launched. open builds the map screen
 * from that intent and runs the main looper. stopMap goes through a stop screen, longPress drops a
 * marker and waits for its address, and time formats a departure time the way marker titles show
 * it. Expected values for the bus route are recomputed from the SearchParameters and SearchResults
 * the intent carries, so they follow whatever the search returned.
 */
package com.fenvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.prilatia.model.JSONHandler;
import com.prilatia.model.RouteInformation;
import com.prilatia.model.SearchParameters;
import com.prilatia.model.SearchResults;
import com.welsavan.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The map screen as the app opens it, against the stand-in server and the stand-in map.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteMapViewTest {
	/**
	 * Built fresh before each test, after StandIn.start(); every test starts its screens from it.
	 */
	SearchActivity search;

	@Before
	public void setUp() {
		StandIn.start();
		search = Robolectric.buildActivity(SearchActivity.class).setup().get();
	}

	@Test
	public void drawsRouteLinePointAndEmptyMap() throws Exception {
		// a bus route, from the route details' map button
		RouteSearchTest.field(search, R.id.from_location).setText("Pispalan valtatie 30");
		RouteSearchTest.field(search, R.id.to_location).setText("Teiskontie 35");
		search.findViewById(R.id.search_button).performClick();
		// The search leads to BusList, and next waits until it is launched.
		BusList list = Robolectric.buildActivity(BusList.class, next(search)).setup().get();
		inMenu(list, R.id.route_map_button).performClick();
		Intent intent = next(list);
		GoogleMap map = open(intent).gMap;
		// The route is chosen by the "index" extra, and the first entry of that route holds the
		// legs that are drawn.
		SearchParameters params = (SearchParameters) intent.getSerializableExtra(SearchParameters.SEARCH_PARAMETERS_KEY);
		JSONArray legs = ((SearchResults) intent.getSerializableExtra(SearchResults.SEARCH_RESULTS_KEY)).getRoutes()
				.getJSONArray(intent.getIntExtra("index", -1)).getJSONObject(0).getJSONArray("legs");
		// There is one polyline per leg, in leg order, each colored as RouteInformation.getColor
		// gives for that leg.
		assertEquals(legs.length(), map.getPolylines().size());
		JSONObject ride = null;
		for (int i = 0; i < legs.length(); i++) {
			assertEquals(RouteInformation.getColor(legs.getJSONObject(i)), map.getPolylines().get(i).getColor());
			// After the loop, ride holds the first location of the last leg that is not a walk.
			if (!legs.getJSONObject(i).getString("type").equals("walk"))
				ride = legs.getJSONObject(i).getJSONArray("locs").getJSONObject(0);
		}
		// The first marker is the start: the proper name of the from end, then the departure time
		// of the first leg's first location.
		assertEquals(JSONHandler.getProperStopName(params.getFrom()) + ", " + time(legs.getJSONObject(0).getJSONArray("locs").getJSONObject(0)),
				map.getMarkers().get(0).getTitle());
		String rideTitle = ride.getString("name") + " (" + ride.getString("shortCode") + "), " + time(ride);
		assertTrue(map.getMarkers().stream().anyMatch(m -> m.getTitle().equals(rideTitle)));

		// a line, from its information screen
		LineInformationView line = Robolectric.buildActivity(LineInformationView.class,
				new Intent().putExtra("code", "1 1")).setup().get();
		// line is non-null once the line has loaded; the map button is used only after that.
		StandIn.waitFor(() -> line.line != null);
		line.getSupportActionBar().getCustomView().findViewById(R.id.menu_map).performClick();
		map = open(next(line)).gMap;
		// There are six markers, one per stop, and the first stop reads "0 min".
		assertEquals(6, map.getMarkers().size());
		assertEquals("Pispala (0004), 0 min", map.getMarkers().get(0).getTitle());
		assertEquals(RouteInformation.getColorWithType("1"), map.getPolylines().get(0).getColor());

		// a single stop, from its information screen
		map = stopMap().gMap;
		assertEquals(1, map.getMarkers().size());
		assertEquals("Keskustori (0001), Tampere", map.getMarkers().get(0).getTitle());
		assertEquals(new LatLng(61.4981, 23.7608), map.getCameraPosition().target);

		// an empty map from the side menu: the default point, then the last known location
		search.menu.findViewById(R.id.sidemenu_map).performClick();
		// The same empty-map intent is opened twice. With no known location the camera goes to the
		// default point; after a GPS fix is simulated, it goes to the fix.
		Intent empty = next(search);
		assertEquals(new LatLng(61.4987, 23.7610), open(empty).gMap.getCameraPosition().target);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(61.45);
		here.setLongitude(23.85);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(here);
		assertEquals(new LatLng(61.45, 23.85), open(empty).gMap.getCameraPosition().target);
	}

	@Test
	public void pickingAPlaceOnTheMap() throws Exception {
		// from the from field's options: the picked address becomes the from end
		search.findViewById(R.id.from_location).findViewById(R.id.option_location).performClick();
		// its third row: the location from the map
		((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(2).performClick();
		Intent intent = next(search);
		RouteMapView view = open(intent);
		Marker picked = longPress(view, new LatLng(61.4982, 23.7561));
		assertEquals("Hämeenkatu 25, Tampere", picked.getTitle());
		// When launched from the from field, a tap on the address's info window finishes the map
		// with a result. Passing that result back to search fills the from field.
		view.gMap.clickInfoWindow(picked);
		assertTrue(view.isFinishing());
		shadowOf(search).receiveResult(intent, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
		assertEquals("Hämeenkatu 25, Tampere", RouteSearchTest.field(search, R.id.from_location).getText().toString());

		// from the side menu: the location dialog is offered; a tap elsewhere drops the marker
		search.menu.findViewById(R.id.sidemenu_map).performClick();
		view = open(next(search));
		picked = longPress(view, new LatLng(61.4982, 23.7561));
		// When opened from the side menu, the same tap does not finish the screen; it shows a
		// dialog offering set_from instead.
		view.gMap.clickInfoWindow(picked);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.findViewById(R.id.set_from));
		assertFalse(view.isFinishing());
		// A plain tap elsewhere removes the picked marker.
		view.gMap.click(new LatLng(61.49, 23.77));
		assertTrue(view.gMap.getMarkers().isEmpty());

		// a tap on a stop marker shows its title; a tap on that opens the stop
		view = stopMap();
		Marker stopMarker = view.gMap.getMarkers().get(0);
		// The first click shows the info window, and a click on that window opens the stop with
		// code 1001.
		view.gMap.clickMarker(stopMarker);
		assertTrue(stopMarker.isInfoWindowShown());
		view.gMap.clickInfoWindow(stopMarker);
		Intent stop = shadowOf(view).getNextStartedActivity();
		assertEquals(StopInformationView.class.getName(), stop.getComponent().getClassName());
		assertEquals("1001", stop.getStringExtra("code"));
	}

	@Test
	public void mapTypeDialogAndOpenStreetSetting() {
		search.menu.findViewById(R.id.sidemenu_map).performClick();
		Intent intent = next(search);
		RouteMapView view = open(intent);
		view.getSupportActionBar().getCustomView().findViewById(R.id.menu_map_options).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.map_satellite).performClick();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, view.gMap.getMapType());
		// Choosing a map type also dismisses the dialog.
		assertFalse(dialog.isShowing());

		// the OpenStreetMap setting closes the map screen
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((Spinner) settings.findViewById(R.id.map_spinner)).setSelection(1);
		// Idling lets the spinner selection be handled before the same intent is reopened. With
		// setting index 1, the screen has no map and finishes at once.
		shadowOf(Looper.getMainLooper()).idle();
		view = open(intent);
		assertNull(view.gMap);
		assertTrue(view.isFinishing());
	}

	/** The intent of the activity that a starts, once the app's tasks have started it. */
	static Intent next(Activity a) {
		final Intent[] started = new Intent[1];
		// getNextStartedActivity removes what it returns, so the intent is kept from the poll that
		// found it.
		StandIn.waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
		return started[0];
	}

	/** A view of the route details that BusList's sliding menu holds (its rows use the same layout). */
	static View inMenu(Activity a, int id) {
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		// Returns the view found in the first SlidingMenu child of the content frame, or null if
		// there is none.
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof com.jeremyfeinstein.slidingmenu.lib.SlidingMenu)
				return content.getChildAt(i).findViewById(id);
		return null;
	}

	static RouteMapView open(Intent intent) {
		RouteMapView view = Robolectric.buildActivity(RouteMapView.class, intent).setup().get();
		// Runs what the screen posted to the main looper during setup, before the caller reads its
		// map.
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	RouteMapView stopMap() {
		StopInformationView stop = Robolectric.buildActivity(StopInformationView.class,
				new Intent().putExtra("code", "1001")).setup().get();
		// stop is non-null once the stop has loaded.
		StandIn.waitFor(() -> stop.stop != null);
		stop.getSupportActionBar().getCustomView().findViewById(R.id.menu_map).performClick();
		return open(next(stop));
	}

	static Marker longPress(RouteMapView view, LatLng point) {
		view.gMap.longClick(point);
		// The long-pressed marker is the last one added to the map.
		Marker m = view.gMap.getMarkers().get(view.gMap.getMarkers().size() - 1);
		// its title turns from "searching" into the address found there
		StandIn.waitFor(() -> !m.getTitle().equals(view.getString(R.string.ADDRESS_SEARCH)));
		return m;
	}

	static String time(JSONObject loc) throws Exception {
		String t = loc.getString("depTime");
		// Characters 8 and 9 become the hour and the rest become the minutes, so a value whose
		// characters from index 8 on are 0915 gives 09:15.
		return t.substring(8, 10) + ":" + t.substring(10);
	}
}
