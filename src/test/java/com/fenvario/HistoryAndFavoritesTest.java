package com.fenvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prilatia.model.FavoritesAndHistory;
import com.welsavan.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * History and favorites as a user reaches them from SearchActivity: the history holds what an
 * earlier search saved, its rows set the search ends, save favorites and are deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryAndFavoritesTest {
	static final String FROM = "Pispalan valtatie 30, Tampere";
	static final String TO = "Teiskontie 35, Tampere";

	SearchActivity search;
	Intent request;

	/** Opens history or favorites from the given view of SearchActivity (side menu entry or star). */
	HistoryAndFavoritesView open(View entry) {
		entry.performClick();
		// The request is kept so returnResult hands the result back for the same intent.
		request = shadowOf(search).getNextStartedActivityForResult().intent;
		HistoryAndFavoritesView view = Robolectric.buildActivity(HistoryAndFavoritesView.class, request).setup().get();
		// Lets the screen's posted loading run before its tabs are read.
		settle();
		return view;
	}

	View sideMenu(int entry) {
		search.getSupportActionBar().getCustomView().findViewById(R.id.menu_slidemenu).performClick();
		return search.menu.findViewById(entry);
	}

	static void settle() {
		// Advances the paused main looper's clock by one second, running tasks posted with delays
		// up to then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The screen's tabs: history has points and routes; favorites points, routes, stops and lines. */
	static void assertTabs(HistoryAndFavoritesView view, String... titles) {
		PagerAdapter tabs = ((ViewPager) view.findViewById(R.id.pager)).getAdapter();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < tabs.getCount(); i++) {
			shown.add(tabs.getPageTitle(i).toString());
			// Each tab's fragment must already have its view, which rows() reads.
			assertTrue(view.children[i].getView() != null);
		}
		assertEquals(Arrays.asList(titles), shown);
	}

	/** The rows of a tab's list. */
	static List<View> rows(HistoryAndFavoritesView view, int tab) {
		ViewGroup page = (ViewGroup) view.children[tab].getView();
		// The list is taken as the page's last child.
		ListView list = (ListView) page.getChildAt(page.getChildCount() - 1);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built afresh, with no view to reuse, so they can be read whether or not the
			// list has laid them out.
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	/** The texts of a tab's rows; a route row reads "from - to". */
	static List<String> names(HistoryAndFavoritesView view, int tab) {
		List<String> names = new ArrayList<String>();
		for (View row : rows(view, tab)) {
			TextView name = (TextView) row.findViewById(R.id.history_name);
			// Only point rows have a name view; route rows are read from their from and to views.
			names.add(name != null ? name.getText().toString()
					: ((TextView) row.findViewById(R.id.history_from)).getText() + " - "
							+ ((TextView) row.findViewById(R.id.history_to)).getText());
		}
		return names;
	}

	static View row(HistoryAndFavoritesView view, int tab, String name) {
		// An absent name gives index -1, so get throws instead of returning another row.
		return rows(view, tab).get(names(view, tab).indexOf(name));
	}

	/** Checks whether the latest dialog offers an option, and clicks it if so. */
	static void option(int id, boolean offered) {
		View option = ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
		// The option view must exist in the dialog either way; isShown tells an offered option
		// from a hidden one.
		assertEquals(offered, option.isShown());
		if (offered) {
			option.performClick();
		}
	}

	/** Hands the screen's result back to SearchActivity; returns the texts of its two fields. */
	String returnResult(Activity view, int expectedCode) {
		assertTrue(view.isFinishing());
		assertEquals(expectedCode, shadowOf(view).getResultCode());
		// The result is delivered with the stored request, as the framework would on return.
		shadowOf(search).receiveResult(request, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
		// An empty end leaves one side blank: "FROM - " or " - FROM".
		return RouteSearchTest.field(search, R.id.from_location).getText() + " - "
				+ RouteSearchTest.field(search, R.id.to_location).getText();
	}

	@Test
	public void historyHoldsSearchedPointsAndRoutesAndFavoritesTheSavedOnes() {
		StandIn.start();
		search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		RouteSearchTest.field(search, R.id.from_location).setText("Pispalan valtatie 30");
		RouteSearchTest.field(search, R.id.to_location).setText("Teiskontie 35");
		search.findViewById(R.id.search_button).performClick();
		StandIn.waitFor(() -> shadowOf(search).getNextStartedActivity() != null);
		View refresh = search.getSupportActionBar().getCustomView().findViewById(R.id.menu_refresh);
		refresh.performClick();

		// History: a point offers saving as a favorite and sets "from".
		HistoryAndFavoritesView history = open(sideMenu(R.id.sidemenu_history));
		assertTabs(history, "Points", "Routes");
		// containsAll, since the history may hold rows other than these.
		assertTrue(names(history, 0).containsAll(Arrays.asList(FROM, TO)));
		assertTrue(names(history, 1).contains(FROM + " - " + TO));
		row(history, 0, FROM).findViewById(R.id.history_name).performClick();
		option(R.id.save_as_fav, true);
		assertEquals(search.getString(R.string.ADD_FAVORITE_SUCCESS), ShadowToast.getTextOfLatestToast());
		// Each option is reached through a fresh click on the row.
		row(history, 0, FROM).findViewById(R.id.history_name).performClick();
		option(R.id.set_from, true);
		assertEquals(FROM + " - ", returnResult(history, SearchActivity.SET_FROM));

		// A history route is saved as a favorite and sets both ends.
		refresh.performClick();
		history = open(sideMenu(R.id.sidemenu_history));
		((ViewPager) history.findViewById(R.id.pager)).setCurrentItem(1);
		row(history, 1, FROM + " - " + TO).findViewById(R.id.history_route_click).performClick();
		option(R.id.save_as_fav, true);
		row(history, 1, FROM + " - " + TO).findViewById(R.id.history_route_click).performClick();
		option(R.id.set_route, true);
		assertEquals(FROM + " - " + TO, returnResult(history, SearchActivity.SET_BOTH));

		// Delete removes one row; delete all empties the shown tab (routes) only.
		history = open(sideMenu(R.id.sidemenu_history));
		row(history, 0, TO).findViewById(R.id.history_delete).performClick();
		settle();
		assertFalse(names(history, 0).contains(TO));
		assertTrue(names(history, 0).contains(FROM));
		((ViewPager) history.findViewById(R.id.pager)).setCurrentItem(1);
		history.getSupportActionBar().getCustomView().findViewById(R.id.menu_delete_all).performClick();
		settle();
		assertEquals(0, rows(history, 1).size());
		assertTrue(names(history, 0).contains(FROM));

		// The star opens the favorites on their routes tab; a favorite route sets both ends at once.
		refresh.performClick();
		HistoryAndFavoritesView favorites = open(search.getSupportActionBar().getCustomView().findViewById(R.id.menu_fav));
		assertTabs(favorites, "Points", "Routes", "Stops", "Lines");
		assertEquals(1, ((ViewPager) favorites.findViewById(R.id.pager)).getCurrentItem());
		row(favorites, 1, FROM + " - " + TO).findViewById(R.id.history_route_click).performClick();
		assertEquals(FROM + " - " + TO, returnResult(favorites, SearchActivity.SET_BOTH));

		// A favorite point offers no saving; it sets "to".
		refresh.performClick();
		favorites = open(sideMenu(R.id.sidemenu_favorites));
		row(favorites, 0, FROM).findViewById(R.id.history_name).performClick();
		// An option not offered is not clicked, so the same dialog still serves set_to.
		option(R.id.save_as_fav, false);
		option(R.id.set_to, true);
		assertEquals(" - " + FROM, returnResult(favorites, SearchActivity.SET_TO));
	}

	@Test
	public void recreatedScreenShowsAndClearsItsTabs() throws Exception {
		// Saved before the screen is built, so the history it loads holds this point.
		FavoritesAndHistory.savePoint(RuntimeEnvironment.getApplication(),
				new JSONObject("{name:'Koskikeskus, Tampere',coords:'23.767,61.494'}"), "HISTORY");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), HistoryAndFavoritesView.class).putExtra("type", "HISTORY");
		ActivityController<HistoryAndFavoritesView> screen = Robolectric.buildActivity(HistoryAndFavoritesView.class, open).setup();
		// recreate replaces the activity, so the instance is taken from the controller afterwards.
		screen.recreate();
		settle();
		HistoryAndFavoritesView history = screen.get();
		assertTrue(names(history, 0).contains("Koskikeskus, Tampere"));
		history.getSupportActionBar().getCustomView().findViewById(R.id.menu_delete_all).performClick();
		settle();
		assertEquals(0, rows(history, 0).size());
	}
}
