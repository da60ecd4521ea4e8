/*
 * Opens StopInformationView with a 'code' extra and checks what it shows once the server replies:
 * the title, the departures tab and lines tab held in children[0] and children[1], date and time
 * pickers that search again, refresh, saving the stop as a favorite, and the chooser shown when a
 * text matches several stops. open, set and the recreate test wait until mProgressDialog is no
 * longer showing, which is how the end of each request is detected. row builds a tab's row through
 * its adapter so that its text views can be read.
 */
package com.fenvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prilatia.model.FavoritesAndHistory;
import com.welsavan.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Stop information as the app opens it (a "code" extra, as the side search's and line screen's stop
 * rows send it), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StopInformationTest {

	@Before
	public void setUp() {
		// Every test opens the stop screen, whose requests need the running server.
		StandIn.start();
	}

	static StopInformationView open(String code) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StopInformationView.class).putExtra("code", code);
		StopInformationView stop = Robolectric.buildActivity(StopInformationView.class, intent).setup().get();
		// The reply arrives in the background; the progress dialog closing marks that the screen
		// has been filled.
		StandIn.waitFor(() -> !stop.mProgressDialog.isShowing());
		return stop;
	}

	static String title(StopInformationView stop) {
		return ((TextView) stop.findViewById(R.id.stop_title)).getText().toString();
	}

	static ListView list(StopView tab) {
		// Each tab's list is the first child of its linearLayout.
		return (ListView) tab.linearLayout.getChildAt(0);
	}

	static View row(StopView tab, int position) {
		// getView with no view to reuse builds a fresh row, so its texts show that position's
		// data.
		return list(tab).getAdapter().getView(position, null, list(tab));
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Clicks a picker's button and waits for the search it starts. */
	static void set(StopInformationView stop, Dialog picker) {
		((android.app.AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The picker's positive button starts a new request, and the progress dialog shows until
		// it ends.
		StandIn.waitFor(() -> !stop.mProgressDialog.isShowing());
	}

	@Test
	public void codeShowsDeparturesAndLinesThatOpenTheirLine() throws Exception {
		StopInformationView stop = open("1001");
		assertEquals("Keskustori 0001, Tampere", title(stop));
		// both tabs list the reply when the screen opens, with no picker or refresh
		JSONObject first = stop.stop.getJSONArray("departures").getJSONObject(0);
		// time is an int with hours and minutes run together; padding to four digits lets it be
		// split, for example 905 gives '0905' and the row must read '09:05'.
		String hhmm = String.format("%04d", first.getInt("time"));
		// One row per departure in the reply.
		assertEquals(stop.stop.getJSONArray("departures").length(), list(stop.children[0]).getAdapter().getCount());
		assertEquals(hhmm.substring(0, 2) + ":" + hhmm.substring(2), text(row(stop.children[0], 0), R.id.dep_line_time));
		assertEquals(6, list(stop.children[1]).getAdapter().getCount());

		stop.findViewById(R.id.menu_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so this picks the 15th of January 2030, which appears
		// below as '20300115'.
		date.updateDate(2030, 0, 15);
		set(stop, date);
		stop.findViewById(R.id.menu_time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(12, 0);
		set(stop, time);

		// line 1 towards Pispala passes Keskustori 12 minutes after leaving TAYS at 11:50
		View departure = row(stop.children[0], 0);
		assertEquals("12:02", text(departure, R.id.dep_line_time));
		assertEquals("1", text(departure, R.id.dep_line_name));
		assertEquals("TAYS - Pispala", text(departure, R.id.dep_line_des));
		assertTrue(stop.stop.toString().contains("\"date\":\"20300115\""));
		// A departure row opens its line for a result, and the line screen built from that Intent
		// shows TAYS as the route's start.
		departure.performClick();
		Intent line = shadowOf(stop).getNextStartedActivityForResult().intent;
		assertEquals(LineInformationView.class.getName(), line.getComponent().getClassName());
		LineInformationView opened = Robolectric.buildActivity(LineInformationView.class, line).setup().get();
		StandIn.waitFor(() -> !opened.mProgressDialog.isShowing());
		assertEquals("TAYS", ((TextView) opened.findViewById(R.id.route_header_from)).getText().toString());

		// A row of the lines tab also opens LineInformationView.
		row(stop.children[1], 0).performClick();
		assertEquals(LineInformationView.class.getName(),
				shadowOf(stop).getNextStartedActivityForResult().intent.getComponent().getClassName());

		stop.findViewById(R.id.menu_refresh).performClick();
		StandIn.waitFor(() -> !stop.mProgressDialog.isShowing());
		// Refresh drops the picked date and asks again without it.
		assertFalse(stop.stop.toString().contains("20300115"));

		stop.getSupportActionBar().getCustomView().findViewById(R.id.menu_fav).performClick();
		// The favorite dialog must offer saving as a stop; saving confirms with a toast and stores
		// the code.
		View save = ShadowDialog.getLatestDialog().findViewById(R.id.save_as_stop);
		assertEquals(View.VISIBLE, save.getVisibility());
		save.performClick();
		assertEquals(stop.getString(R.string.ADD_FAVORITE_SUCCESS), ShadowToast.getTextOfLatestToast());
		assertTrue(FavoritesAndHistory.getStops(stop).toString().contains("\"code\":\"1001\""));
	}

	@Test
	public void severalMatchesOpenAChooser() {
		// 'keskus' matches two stops, so a chooser dialog is shown instead of one stop.
		StopInformationView stop = open("keskus");
		View first = ShadowDialog.getLatestDialog().findViewById(R.id.column_text);
		// The rows are the children of the grandparent of the first row's column_text view.
		ViewGroup rows = (ViewGroup) ((View) first.getParent()).getParent();
		assertEquals(2, rows.getChildCount());
		rows.getChildAt(1).performClick();
		// Choosing the second row loads that stop and sets its title.
		assertEquals("Hervannan keskus 0008, Tampere", title(stop));
	}

	@Test
	public void recreatedScreenShowsTheStopAgain() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StopInformationView.class).putExtra("code", "1001");
		ActivityController<StopInformationView> screen = Robolectric.buildActivity(StopInformationView.class, intent).setup();
		StandIn.waitFor(() -> !screen.get().mProgressDialog.isShowing());
		// recreate replaces the activity; screen.get returns the new instance, which must again
		// list every departure of its reply.
		screen.recreate();
		StopInformationView stop = screen.get();
		StandIn.waitFor(() -> !stop.mProgressDialog.isShowing());
		assertTrue(stop.children[0].isVisible());
		assertEquals(stop.stop.getJSONArray("departures").length(), list(stop.children[0]).getAdapter().getCount());
	}
}
