/*
 * Opens LineInformationView with a "code" extra and checks what it shows once loaded. open builds
 * the screen and waits until its progress dialog is hidden. text reads a TextView under a view,
 * and favorite clicks the star in the custom action bar. One test picks one of two matching lines
 * and follows a stop row to StopInformationView. The other makes saving a favorite fail by
 * renaming the LINES table.
 */
package com.fenvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prilatia.model.FavoritesAndHistory;
import com.welsavan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Line information as the app opens it (a "code" extra, as the stop screen's rows send it), against
 * the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LineInformationTest {

	@Before
	public void setUp() {
		StandIn.start();
	}

	static LineInformationView open(String code) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LineInformationView.class).putExtra("code", code);
		LineInformationView line = Robolectric.buildActivity(LineInformationView.class, intent).setup().get();
		// The hidden progress dialog is taken as the sign that loading has finished.
		StandIn.waitFor(() -> !line.mProgressDialog.isShowing());
		return line;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static void favorite(LineInformationView line) {
		line.getSupportActionBar().getCustomView().findViewById(R.id.menu_fav).performClick();
	}

	@Test
	public void codeWithSeveralMatchesChoosesLineThatShowsItsStops() {
		LineInformationView line = open("1");
		// Code "1" matches more than one line, so a choice dialog is shown. Its rows are the
		// parents of column_text views, and their common parent holds exactly two.
		View first = ShadowDialog.getLatestDialog().findViewById(R.id.column_text);
		ViewGroup choices = (ViewGroup) ((View) first.getParent()).getParent();
		assertEquals(2, choices.getChildCount());
		((View) first.getParent()).performClick();

		assertEquals("Pispala", text(line.getWindow().getDecorView(), R.id.route_header_from));
		assertEquals("TAYS", text(line.getWindow().getDecorView(), R.id.route_header_to));
		ListView stops = (ListView) line.findViewById(R.id.busList);
		assertEquals(6, stops.getAdapter().getCount());
		View second = stops.getAdapter().getView(1, null, stops);
		// Rows are numbered from 1, so the row at index 1 reads "2.".
		assertEquals("2.", text(second, R.id.stop_num));
		assertEquals("Pyynikintori (0003)", text(second, R.id.stop_name));
		assertEquals("5 min", text(second, R.id.stop_time));

		favorite(line);
		assertEquals(line.getString(R.string.ADD_FAVORITE_SUCCESS), ShadowToast.getTextOfLatestToast());
		// The saved favorite carries code "1 1", the line picked from the two choices.
		assertTrue(FavoritesAndHistory.getLines(line).toString().contains("\"code\":\"1 1\""));

		second.performClick();
		// The stop row starts StopInformationView for a result; that intent is then built and
		// waited on until its dialog hides.
		Intent stop = shadowOf(line).getNextStartedActivityForResult().intent;
		StopInformationView opened = Robolectric.buildActivity(StopInformationView.class, stop).setup().get();
		StandIn.waitFor(() -> !opened.mProgressDialog.isShowing());
		assertEquals("Pyynikintori 0003, Tampere", text(opened.getWindow().getDecorView(), R.id.stop_title));
	}

	@Test
	public void favoriteThatCannotBeSavedGivesFailureToast() {
		LineInformationView line = open("3 1");
		assertEquals("Hervannan keskus", text(line.getWindow().getDecorView(), R.id.route_header_to));
		SQLiteDatabase db = FavoritesAndHistory.getInstance(line).getWritableDatabase();
		// Renaming the table makes the favorite insert fail. The finally block puts the table back
		// even if the click throws, so the database is left as it was.
		db.execSQL("ALTER TABLE LINES RENAME TO LINES_AWAY");
		try {
			favorite(line);
		} finally {
			db.execSQL("ALTER TABLE LINES_AWAY RENAME TO LINES");
		}
		assertEquals(line.getString(R.string.ADD_FAVORITE_FAILED), ShadowToast.getTextOfLatestToast());
	}
}
