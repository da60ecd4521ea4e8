/*
 * Tests the route list and the route details on results for Pispalan valtatie 30 to Teiskontie 35.
 * searchIntent fills SearchActivity's fields and its time and date pickers, presses search and
 * returns the intent that opens BusList. The tests check the row contents and paging. They also
 * reverse the server's route order to check that each action in the details menu uses the tapped
 * route's original position: map, favorites and alarm. A search for yesterday checks that an alarm
 * in the past is refused.
 */
package com.fenvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.prilatia.model.AlarmDB;
import com.prilatia.model.FavoritesAndHistory;
import com.prilatia.model.RouteData;
import com.prilatia.model.SearchResults;
import com.welsavan.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The route list and route details, on line 1's routes from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BusListTest {

	/** Searches Pispalan valtatie 30 -> Teiskontie 35 at 12:00, days from today, in SearchActivity. */
	static Intent searchIntent(int days) {
		StandIn.start();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((TextView) search.findViewById(R.id.from_location).findViewById(R.id.location_text)).setText("Pispalan valtatie 30");
		((TextView) search.findViewById(R.id.to_location).findViewById(R.id.location_text)).setText("Teiskontie 35");
		// The time picker opens from lblTime; 12:00 is set and confirmed with the positive button.
		search.findViewById(R.id.lblTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(12, 0);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Calendar.add rolls over month ends, so 31 January plus one day gives 1 February; a
		// negative value gives a past date.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		search.findViewById(R.id.lblDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog takes the month zero-based, as Calendar returns it.
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		search.findViewById(R.id.search_button).performClick();
		// A lambda can't assign a local variable, so a one-element array carries the started
		// intent out of the condition passed to waitFor.
		final Intent[] started = new Intent[1];
		StandIn.waitFor(() -> (started[0] = shadowOf(search).getNextStartedActivity()) != null);
		return started[0];
	}

	static RouteData route(ListView rows, int position) {
		// The adapter's items are RouteData, so depTime and originalPosition can be read directly.
		return (RouteData) rows.getAdapter().getItem(position);
	}

	/** The details menu: the SlidingMenu laid over the list. */
	static SlidingMenu menu(BusList list) {
		ViewGroup content = (ViewGroup) list.findViewById(android.R.id.content);
		// The SlidingMenu is taken as the last child of the content frame.
		return (SlidingMenu) content.getChildAt(content.getChildCount() - 1);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void rowsShowLegsTimesAndWalkAndPagingSearchesAgain() {
		// searchIntent(1) searches for tomorrow at 12:00.
		BusList list = Robolectric.buildActivity(BusList.class, searchIntent(1)).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.busList);
		View row = rows.getChildAt(0);
		ViewGroup legs = (ViewGroup) row.findViewById(R.id.route_detail_content);
		assertEquals(3, legs.getChildCount());
		ViewGroup bus = (ViewGroup) legs.getChildAt(1);
		assertEquals(R.drawable.bus, shadowOf(((ImageView) bus.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals("1", ((TextView) bus.getChildAt(1)).getText().toString());
		assertEquals(R.drawable.walking_man, shadowOf(((ImageView) ((ViewGroup) legs.getChildAt(0)).getChildAt(0)).getDrawable()).getCreatedFromResId());
		// The first route leaves within the searched 12 o'clock hour.
		assertTrue(text(row, R.id.journey_start_time).startsWith("12:"));
		assertTrue(text(row, R.id.journey_end_time).matches("\\d\\d:\\d\\d"));
		// Either decimal separator is accepted because the distance is formatted in the default
		// locale; the walk is under 1 km.
		assertTrue(text(row, R.id.journey_lenght).matches("0[.,]\\d\\d km"));
		assertTrue(text(row, R.id.journey_duration).matches("\\d+ min"));

		// depTime is fixed-width yyyyMMddHHmm, so comparing strings orders the departures
		// correctly.
		String first = route(rows, 0).depTime;
		list.getSupportActionBar().getCustomView().findViewById(R.id.menu_route_next).performClick();
		// Next must bring a later first departure, and previous then an earlier one.
		StandIn.waitFor(() -> route(rows, 0).depTime.compareTo(first) > 0);
		String next = route(rows, 0).depTime;
		list.getSupportActionBar().getCustomView().findViewById(R.id.menu_route_previous).performClick();
		StandIn.waitFor(() -> route(rows, 0).depTime.compareTo(next) < 0);
		list.getSupportActionBar().getCustomView().findViewById(R.id.menu_route_refresh).performClick();
		String today = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
		// Refresh searches from today, even though the original search was for tomorrow.
		StandIn.waitFor(() -> route(rows, 0).depTime.startsWith(today));
	}

	@Test
	public void detailsShowTheTappedRouteOnMapAsFavoriteAndAlarm() throws Exception {
		Intent intent = searchIntent(1);
		// A server may list the routes in another order than by departure.
		JSONArray parsed = ((SearchResults) intent.getSerializableExtra(SearchResults.SEARCH_RESULTS_KEY)).getRoutes(), reversed = new JSONArray();
		// After reversing, a row's position in the departure-sorted list differs from its index in
		// getRoutes, which exposes any mixing of the two.
		for (int i = parsed.length() - 1; i >= 0; i--)
			reversed.put(parsed.get(i));
		SearchResults res = new SearchResults();
		res.setRoutes(reversed);
		intent.putExtra(SearchResults.SEARCH_RESULTS_KEY, res);
		BusList list = Robolectric.buildActivity(BusList.class, intent).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.busList);
		SlidingMenu menu = menu(list);
		// Before any tap, the menu already shows the first row's route.
		assertEquals(text(rows.getChildAt(0), R.id.journey_start_time), text(menu, R.id.journey_start_time));

		rows.getChildAt(1).performClick();
		assertTrue(menu.isMenuShowing());
		String start = text(rows.getChildAt(1), R.id.journey_start_time);
		assertEquals(start, text(menu, R.id.journey_start_time));
		assertEquals(3, ((ViewGroup) menu.findViewById(R.id.route_detail_content)).getChildCount());

		menu.findViewById(R.id.route_map_button).performClick();
		Intent map = shadowOf(list).getNextStartedActivity();
		// The map must receive the route's originalPosition, not its row position 1.
		assertEquals(route(rows, 1).originalPosition, map.getIntExtra("index", -1));
		RouteMapView mapView = Robolectric.buildActivity(RouteMapView.class, map).setup().get();
		GoogleMap gMap = ((SupportMapFragment) mapView.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// There is one polyline per leg, and the first one begins at latitude 61.5045.
		assertEquals(3, gMap.getPolylines().size());
		assertEquals(61.5045, gMap.getPolylines().get(0).getPoints().get(0).latitude, 1e-9);
		// The first marker's title ends with the route's start time.
		assertTrue(gMap.getMarkers().get(0).getTitle().endsWith(", " + start));

		menu.findViewById(R.id.route_fav_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.save_route_as_fav).performClick();
		assertEquals(list.getString(R.string.ADD_FAVORITE_SUCCESS), ShadowToast.getTextOfLatestToast());
		// The destination name is read from the route header so it can be matched in the saved
		// favorites.
		String to = text(list.findViewById(R.id.busList).getRootView(), R.id.route_header_to);
		assertTrue(FavoritesAndHistory.getRoutes(list, "FAVORITES").stream().anyMatch(r -> to.equals(r.optJSONObject("to").optString("name"))));
		menu.findViewById(R.id.route_fav_button).performClick();
		// The second dialog saves only the destination point, which is checked among the saved
		// points.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.save_to_as_fav).performClick();
		assertTrue(FavoritesAndHistory.getPoints(list, "FAVORITES").stream().anyMatch(p -> to.equals(p.optString("name"))));

		menu.findViewById(R.id.route_alarm_button).performClick();
		assertEquals(list.getString(R.string.ALARM_SET), ShadowToast.getTextOfLatestToast());
		// The alarm time is the departure parsed as local time in yyyyMMddHHmm, and it must match
		// both the stored alarm and the scheduled trigger.
		long departure = new SimpleDateFormat("yyyyMMddHHmm").parse(route(rows, 1).depTime).getTime();
		assertEquals(departure, AlarmDB.getAlarm(list).getLong("time"));
		// The stored index is the original position, so the alarm can find the route again in the
		// unsorted results.
		assertEquals(route(rows, 1).originalPosition, AlarmDB.getAlarm(list).getInt("index"));
		AlarmManager alarms = (AlarmManager) list.getSystemService(Context.ALARM_SERVICE);
		assertEquals(departure, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void alarmForPastDepartureIsNotSet() throws Exception {
		// Searching for yesterday puts the departure shown in the menu in the past, so the alarm
		// has to fail and nothing may be scheduled.
		BusList list = Robolectric.buildActivity(BusList.class, searchIntent(-1)).setup().get();
		menu(list).findViewById(R.id.route_alarm_button).performClick();
		assertEquals(list.getString(R.string.ALARM_FAILED), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((AlarmManager) list.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}
}
