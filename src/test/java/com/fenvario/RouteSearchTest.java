/*
 * Drives SearchActivity under Robolectric the way a user would: typing both location fields,
 * pressing search or the keyboard action, picking entries from dialogs and checking the Intent
 * that the activity starts. StandIn.start runs before each test so that searches reach the server,
 * and StandIn.waitFor runs the main looper until a reply has produced a dialog, toast or started
 * activity. The helpers build on each other: type fills fields, search clicks and waits through
 * started, inDialog and find locate a label in the newest dialog, and click climbs to a clickable
 * ancestor. routes opens BusList from the started Intent and reads its adapter rows back as
 * RouteData.
 */
package com.fenvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilatia.model.FavoritesAndHistory;
import com.prilatia.model.RouteData;
import com.prilatia.model.SearchParameters;
import com.welsavan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Route searches as a user runs them from SearchActivity, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteSearchTest {
	/**
	 * Built fresh in setUp for each test; the non-static helpers all act on this instance.
	 */
	SearchActivity activity;

	@Before
	public void setUp() {
		// Runs before the activity is built so that any request the activity makes goes to the
		// running server; repeated calls reuse the one server.
		StandIn.start();
		// setup() takes the activity through resume, so its views are laid out and respond to
		// clicks.
		activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
	}

	static TextView field(SearchActivity activity, int location) {
		// Both location widgets contain a view with the id location_text, so the lookup starts
		// from the chosen widget's container to get that widget's own text field.
		return (TextView) activity.findViewById(location).findViewById(R.id.location_text);
	}

	static String text(SearchActivity activity, int location) {
		return field(activity, location).getText().toString();
	}

	/**
	 * Only fills the two texts; nothing is searched until the button or keyboard action is used.
	 */
	void type(String from, String to) {
		field(activity, R.id.from_location).setText(from);
		field(activity, R.id.to_location).setText(to);
	}

	/** Types both ends, presses search and returns the screen that the search starts. */
	Intent search(String from, String to) {
		type(from, to);
		// The search runs in the background, so the started Intent is not yet there when
		// performClick returns.
		activity.findViewById(R.id.search_button).performClick();
		return started();
	}

	Intent started() {
		// peekNextStartedActivity leaves the Intent queued while waiting; getNextStartedActivity
		// then removes it, so a later call only sees activities started after this one.
		StandIn.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	static TextView find(View view, String text) {
		// Depth-first: the view itself is tested first, and the loop stops as soon as any child
		// subtree returns a match; null when no TextView in the tree contains the text.
		TextView found = view instanceof TextView && ((TextView) view).getText().toString().contains(text)
				? (TextView) view : null;
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found = find(((ViewGroup) view).getChildAt(i), text);
		}
		return found;
	}

	static TextView inDialog(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the most recently shown dialog is searched; a null result, whether no dialog exists
		// or the text is absent, is what the waitFor conditions poll on.
		return dialog == null ? null : find(dialog.getWindow().getDecorView(), text);
	}

	/** Clicks the row or button that shows the label. */
	static void click(View label) {
		// A label inside a list row or button usually has no listener of its own, so the click
		// goes to the nearest ancestor that has one.
		while (!label.hasOnClickListeners()) {
			label = (View) label.getParent();
		}
		label.performClick();
	}

	void option(int location, int entry) {
		// Opens the chosen location widget's option dialog, then clicks the entry whose text is
		// the given string resource.
		activity.findViewById(location).findViewById(R.id.option_location).performClick();
		click(inDialog(activity.getString(entry)));
	}

	static SearchParameters params(Intent busList) {
		return (SearchParameters) busList.getSerializableExtra(SearchParameters.SEARCH_PARAMETERS_KEY);
	}

	static List<RouteData> routes(Intent busList) {
		// Builds a real BusList from the Intent, as the app opens it, and reads every adapter item
		// as RouteData.
		ListAdapter rows = ((ListView) Robolectric.buildActivity(BusList.class, busList).setup().get()
				.findViewById(R.id.busList)).getAdapter();
		List<RouteData> routes = new ArrayList<RouteData>();
		for (int i = 0; i < rows.getCount(); i++) {
			routes.add((RouteData) rows.getItem(i));
		}
		return routes;
	}

	@Test
	public void typedAddressesOpenBusListWithRoutes() {
		Intent started = search("Pispalan valtatie 30", "Teiskontie 35");
		assertEquals(BusList.class.getName(), started.getComponent().getClassName());

		List<RouteData> routes = routes(started);
		assertTrue(routes.size() > 1);
		for (int i = 1; i < routes.size(); i++) {
			// depTime values are compared as strings: each route must not come after the next one
			// in string order.
			assertTrue(routes.get(i - 1).depTime.compareTo(routes.get(i).depTime) <= 0);
		}
	}

	@Test
	public void severalMatchesAskAndNoMatchSaysSo() {
		type("Hämeenkatu", "Olematonkatu");
		// Starts the search through the keyboard's search action on the 'to' field instead of the
		// button.
		field(activity, R.id.to_location).onEditorAction(EditorInfo.IME_ACTION_SEARCH);

		// The chooser lists several 'from' matches; seeing one of them means the list is on
		// screen.
		StandIn.waitFor(() -> inDialog("Hämeenkatu 25, Tampere") != null);
		click(inDialog("Hämeenkatu 1, Tampere"));

		// The picked name replaces the typed 'from' text, and the unknown 'to' address then ends
		// in the no-match dialog without starting any screen.
		assertEquals("Hämeenkatu 1, Tampere", text(activity, R.id.from_location));
		assertNotNull(inDialog(activity.getString(R.string.NO_SUCH_ARRIVAL_FOUND)));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void shortRefusedOrUnservedSearchesEndInToasts() {
		type("Ab", "Teiskontie 35");
		activity.findViewById(R.id.search_button).performClick();
		// Two letters are refused locally: a toast appears and no dialog is opened.
		assertEquals(activity.getString(R.string.TEXT_SHORT), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		// blanks pass the length check, and the server refuses them
		field(activity, R.id.from_location).setText("   ");
		activity.findViewById(R.id.search_button).performClick();
		// The server's refusal comes back as a toast starting with 'User input error', and the
		// search button must be usable again afterwards.
		StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("User input error"));
		assertTrue(activity.findViewById(R.id.search_button).isEnabled());

		// no line serves these two, and they are too far apart to walk
		type("Lentävänniemenkatu 5", "Insinöörinkatu 20");
		activity.findViewById(R.id.search_button).performClick();
		// An unserved pair of points ends in the NO_PATH toast and, checked next, no BusList is
		// started.
		StandIn.waitFor(() -> activity.getString(R.string.NO_PATH).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void suggestionsListHistoryFirstThenNamesStartingWithText() throws Exception {
		// Saved into history first so that it appears among the suggestions.
		FavoritesAndHistory.savePoint(activity,
				new JSONObject("{name:'Koskikeskus, Tampere',coords:'23.767,61.494'}"), "HISTORY");
		final AutoCompleteTextView from = (AutoCompleteTextView) field(activity, R.id.from_location);
		from.setText("Kes");

		// The adapter must hold exactly these three names in this order, the history entry second.
		final List<String> expected = Arrays.asList("Keskustori (0001), Tampere", "Koskikeskus, Tampere",
				"Hervannan keskus (0008), Tampere");
		// Suggestions arrive asynchronously, so the full comparison is retried until it matches or
		// waitFor times out.
		StandIn.waitFor(() -> {
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < from.getAdapter().getCount(); i++) {
				names.add(from.getAdapter().getItem(i).toString());
			}
			return names.equals(expected);
		});

		from.showDropDown();
		// AutoCompleteTextView's popup is reached through its private mPopup field, read by
		// reflection.
		ListView dropdown = ((ListPopupWindow) ReflectionHelpers.getField(from, "mPopup")).getListView();
		// Clicks position 1, the history entry; both the shown text and the stored from point must
		// then come from that entry.
		dropdown.performItemClick(dropdown.getAdapter().getView(1, null, dropdown), 1, 1);
		assertEquals("Koskikeskus, Tampere", from.getText().toString());
		assertEquals("23.767,61.494", activity.sp.getFrom().getString("coords"));
	}

	@Test
	public void myLocationIsFoundAndSearched() throws Exception {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Only GPS is enabled, so the fix simulated below comes from an enabled provider.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		field(activity, R.id.from_location).setText("Pispalan valtatie 30");
		// My location is chosen for 'to' and search is pressed before any fix exists; the fix is
		// delivered afterwards.
		option(R.id.to_location, R.string.my_location);
		activity.findViewById(R.id.search_button).performClick();

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(23.8101);
		fix.setLatitude(61.5054);
		shadowOf(lm).simulateLocation(fix);

		// the places near the fix, nearest first
		StandIn.waitFor(() -> inDialog("TAYS") != null);
		// Picking the place opens BusList; the started search's 'to' point is named 'Teiskontie',
		// without the house number.
		click(inDialog("Teiskontie 35"));
		Intent started = started();
		assertEquals("Teiskontie", params(started).getTo().getString("name"));
		assertTrue(routes(started).size() > 0);
	}

	@Test
	public void defaultsComeBackSwapExchangesRefreshClears() throws Exception {
		search("Pispalan valtatie 30", "Teiskontie 35");
		// The completed search leaves the geocoded points in sp; these exact objects are compared
		// after the swap.
		JSONObject pispala = activity.sp.getFrom(), teisko = activity.sp.getTo();
		option(R.id.from_location, R.string.set_default);

		activity.getSupportActionBar().getCustomView().findViewById(R.id.menu_swap).performClick();
		// JSONObject does not override equals, so the list comparison passes only if sp holds the
		// very same two objects, exchanged.
		assertEquals(Arrays.asList("Teiskontie 35, Tampere", "Pispalan valtatie 30, Tampere", teisko, pispala),
				Arrays.asList(text(activity, R.id.from_location), text(activity, R.id.to_location), activity.sp.getFrom(),
						activity.sp.getTo()));

		option(R.id.to_location, R.string.my_location);
		// My location is stored as the default for 'to', after 'from' was stored above.
		option(R.id.to_location, R.string.set_default);
		activity.getSupportActionBar().getCustomView().findViewById(R.id.menu_refresh).performClick();
		// Refresh clears both texts and both points, while the stored defaults stay.
		assertEquals(Arrays.asList("", "", null, null), Arrays.asList(text(activity, R.id.from_location),
				text(activity, R.id.to_location), activity.sp.getFrom(), activity.sp.getTo()));

		// A new SearchActivity must restore both defaults; 'from' is compared by its JSON text
		// because it is a different object.
		SearchActivity next = Robolectric.buildActivity(SearchActivity.class).setup().get();
		assertEquals("Pispalan valtatie 30, Tampere", text(next, R.id.from_location));
		assertEquals(pispala.toString(), next.sp.getFrom().toString());
		assertTrue(next.locationViewHandlerTo.isLocationSet());
	}

	@Test
	public void timeDateArrivalAndOptionsGoIntoTheQuery() {
		activity.findViewById(R.id.lblTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		activity.findViewById(R.id.lblDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clicks the toggle's part labelled 'arrival', so the chosen time is read as an arrival
		// time.
		click(find(activity.findViewById(R.id.arrival_departure_toggle), activity.getString(R.string.arrival)));
		// The spinners are set after opening the extra options; speed position 4 and type position
		// 1 are expected below as '300' and 'fastest'.
		activity.findViewById(R.id.more_options_toggle).performClick();
		((Spinner) activity.findViewById(R.id.road_speed_spinner)).setSelection(4);
		((Spinner) activity.findViewById(R.id.road_type_spinner)).setSelection(1);

		Intent started = search("Pispalan valtatie 30", "Teiskontie 35");
		SearchParameters sp = params(started);
		// Date as four-digit year, month and day, for example the 15th of January 2030 gives
		// '20300115', the form sp.getDate must have.
		String ymd = String.format("%tY%<tm%<td", day);
		assertEquals(Arrays.asList(ymd, "0705", "arrival", "300", "fastest"),
				Arrays.asList(sp.getDate(), sp.getTime(), sp.getTimeType(), sp.getWalkingSpeed(), sp.getOptimize()));
		for (RouteData route : routes(started)) {
			// arrTime is checked as these date digits followed by the time, so every arrival must
			// be on the chosen day and not after 07:05 in string order.
			assertTrue(route.arrTime, route.arrTime.startsWith(ymd) && route.arrTime.compareTo(ymd + "0705") <= 0);
		}
	}
}
