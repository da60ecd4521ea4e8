/*
 * Checks SearchActivity's start-up state and its side menu and back handling under Robolectric,
 * without starting the server. The first test resolves the package's launch intent, builds the
 * activity from it, then checks the field hints, the enabled search button and that every
 * side-menu entry is shown once the menu button opens the menu; the second drives the menu key and
 * two back presses, ending with the exit dialog's positive button.
 */
package com.fenvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;


import com.welsavan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Test
	public void launcherOpensSearchFormAndSideMenu() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.welsavan");
		// The package's launch intent must name SearchActivity.
		assertEquals(SearchActivity.class.getName(), launch.getComponent().getClassName());

		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, launch).setup().get();

		AutoCompleteTextView from = (AutoCompleteTextView) activity.findViewById(R.id.from_location)
				.findViewById(R.id.location_text);
		AutoCompleteTextView to = (AutoCompleteTextView) activity.findViewById(R.id.to_location)
				.findViewById(R.id.location_text);
		assertEquals(activity.getString(R.string.from), from.getHint().toString());
		assertEquals(activity.getString(R.string.to), to.getHint().toString());
		Button search = (Button) activity.findViewById(R.id.search_button);
		assertTrue(search.isEnabled());

		// The menu starts closed, so the click below is what opens it.
		assertFalse(activity.menu.isMenuShowing());
		activity.getSupportActionBar().getCustomView().findViewById(R.id.menu_slidemenu).performClick();
		assertTrue(activity.menu.isMenuShowing());
		// All eight entries must exist and be shown once the menu is open.
		int[] entries = { R.id.sidemenu_map, R.id.sidemenu_history, R.id.sidemenu_info, R.id.sidemenu_favorites,
				R.id.sidemenu_alarm, R.id.sidemenu_settings, R.id.sidemenu_search, R.id.sidemenu_warning };
		for (int id : entries) {
			View entry = activity.menu.findViewById(id);
			assertNotNull(entry);
			assertTrue(entry.isShown());
		}
	}

	@Test
	public void backAsksBeforeLeavingAndMenuKeyOpensMenu() {
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// A single key-down of the menu key is enough to open the side menu.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(activity.menu.isMenuShowing());

		// back closes the menu first, then asks
		activity.onBackPressed();
		assertFalse(activity.menu.isMenuShowing());
		// The second back press, with the menu closed, only shows the exit dialog; the activity
		// keeps running until it is confirmed.
		activity.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.EXIT_TITLE), shadowOf(exit).getTitle());
		assertFalse(activity.isFinishing());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs work the click posted before finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
