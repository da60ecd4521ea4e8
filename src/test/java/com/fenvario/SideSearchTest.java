package com.fenvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.prilatia.model.FavoritesAndHistory;
import com.welsavan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Side search as a user runs it: from SearchActivity's side menu, one text fills the three tabs and
 * each row's buttons save, show or open what it holds.
 */
@RunWith(RobolectricTestRunner.class)
public class SideSearchTest {

	/** The rows of one tab, each built by the tab's own adapter. */
	static View row(View tab, int position) {
		// Each tab's view holds its ListView as its first child.
		ListView list = (ListView) ((ViewGroup) tab).getChildAt(0);
		// A null convertView makes the adapter build a new row on each call.
		return list.getAdapter().getView(position, null, list);
	}

	static int rows(View tab) {
		return ((ListView) ((ViewGroup) tab).getChildAt(0)).getAdapter().getCount();
	}

	/**
	 * Side screens are started for a result. This call takes the next one off the queue.
	 */
	static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	static void search(SideSearchActivity side, String text) {
		side.key.setText(text);
		side.getSupportActionBar().getCustomView().findViewById(R.id.menu_side_search).performClick();
		// side.tasks counts the searches still running; the wait ends when none are left.
		StandIn.waitFor(() -> side.tasks <= 0);
	}

	/** Clicks one entry of the dialog on screen. */
	static void pick(int entry) {
		// The entry must be in the latest dialog shown.
		ShadowDialog.getLatestDialog().findViewById(entry).performClick();
	}

	@Test
	public void oneTextFillsThreeTabsAndRowsSaveShowAndOpen() {
		StandIn.start();
		SearchActivity main = Robolectric.buildActivity(SearchActivity.class).setup().get();
		main.getSupportActionBar().getCustomView().findViewById(R.id.menu_slidemenu).performClick();
		main.menu.findViewById(R.id.sidemenu_search).performClick();
		// The intent is kept so that the result can be handed back to main at the end.
		Intent open = started(main);
		SideSearchActivity side = Robolectric.buildActivity(SideSearchActivity.class, open).setup().get();

		// one or two letters search lines only
		search(side, "3");
		assertEquals(0, rows(side.addressView.linearLayout));
		assertEquals(0, rows(side.stopView.linearLayout));
		// "3" finds two lines and no addresses or stops.
		assertEquals(2, rows(side.lineView.linearLayout));

		// a longer text fills addresses, stops (the geocoded stop and the stop request's match) and lines
		search(side, "Pispala");
		View addresses = side.addressView.linearLayout, stops = side.stopView.linearLayout, lines = side.lineView.linearLayout;
		assertEquals(1, rows(addresses));
		assertEquals(2, rows(stops));
		assertEquals(2, rows(lines));

		// a stop row: save it as a stop, show it on the map, open its information
		View stop = row(stops, 0);
		stop.findViewById(R.id.address_name).performClick();
		pick(R.id.save_as_stop);
		assertEquals(side.getString(R.string.ADD_FAVORITE_SUCCESS), ShadowToast.getTextOfLatestToast());
		// The saved stop is stored with its code, 1004.
		assertTrue(FavoritesAndHistory.getStops(side).toString().contains("\"code\":\"1004\""));
		stop.findViewById(R.id.address_map).performClick();
		Intent map = started(side);
		assertEquals(RouteMapView.class.getName(), map.getComponent().getClassName());
		assertEquals(-3, map.getIntExtra("index", 0));
		RouteMapView mapView = Robolectric.buildActivity(RouteMapView.class, map).setup().get();
		GoogleMap gMap = ((SupportMapFragment) mapView.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals("Pispala (0004), Tampere", gMap.getMarkers().get(0).getTitle());
		stop.findViewById(R.id.stop_info).performClick();
		// The stop screen is opened with the stop's code as the "code" extra.
		assertEquals("1004", started(side).getStringExtra("code"));

		// a line row: open its information, save it
		View line = row(lines, 0);
		line.findViewById(R.id.line_info).performClick();
		assertEquals(LineInformationView.class.getName(), started(side).getComponent().getClassName());
		line.findViewById(R.id.line_name).performClick();
		pick(R.id.save_line_as_fav);
		assertTrue(FavoritesAndHistory.getLines(side).toString().contains("Pispala"));

		// an address row: save as favorite, then set as "from" back on SearchActivity
		row(addresses, 0).findViewById(R.id.address_name).performClick();
		pick(R.id.save_as_fav);
		assertTrue(FavoritesAndHistory.getPoints(side, FavoritesAndHistory.FAVORITES).toString().contains("Pispalan valtatie 30"));
		// A new row is built for the second dialog.
		row(addresses, 0).findViewById(R.id.address_name).performClick();
		pick(R.id.set_from);
		// Choosing "from" finishes the side screen with a result.
		assertTrue(side.isFinishing());
		// Results do not pass between separately built screens, so the side screen's result is
		// given to main, paired with the intent that opened it.
		shadowOf(main).receiveResult(open, shadowOf(side).getResultCode(), shadowOf(side).getResultIntent());
		assertEquals("Pispalan valtatie 30, Tampere", RouteSearchTest.field(main, R.id.from_location).getText().toString());
	}

	@Test
	public void recreatedScreenShowsItsSearch() {
		StandIn.start();
		ActivityController<SideSearchActivity> screen = Robolectric.buildActivity(SideSearchActivity.class).setup();
		// recreate replaces the activity instance, so screen.get() is read only afterwards.
		screen.recreate();
		SideSearchActivity side = screen.get();
		search(side, "3");
		// After recreation the line tab shows and holds the search's rows.
		assertTrue(side.lineView.isVisible());
		assertEquals(2, rows(side.lineView.linearLayout));
	}
}
