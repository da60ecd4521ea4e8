/*
 * Reaches SettingsActivity as a user does, through SearchActivity's side menu, and checks that
 * each of its three spinners writes a string to the '.bussittampere' preferences and shows a
 * toast, that the stored theme is applied to screens built afterwards, and that the refresh action
 * resets all three. openSettings builds SettingsActivity from the Intent that SearchActivity
 * started, and both openSettings and pick idle the main looper so that selection callbacks have
 * run before any check.
 */
package com.fenvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Spinner;

import com.welsavan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen, opened from the side menu: stored choices, their toasts, the theme of the
 * next screens and the refresh back to the defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The three spinners whose positions are checked together after reopening and after refresh.
	 */
	static final int[] SPINNERS = { R.id.theme_spinner, R.id.picker_spinner, R.id.map_spinner };

	static SettingsActivity openSettings() {
		StandIn.start();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		search.getSupportActionBar().getCustomView().findViewById(R.id.menu_slidemenu).performClick();
		search.menu.findViewById(R.id.sidemenu_settings).performClick();
		// Taken from the queue of started activities, so the settings screen is built from exactly
		// the Intent the menu entry sent.
		Intent started = shadowOf(search).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		// Runs posted work before returning, so a toast checked right after opening would include
		// anything the opening produced.
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	static void pick(Activity activity, int spinner, int position) {
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int theme(Class<? extends Activity> screen) {
		// Builds a new activity of the given class and reads the theme it was created with, which
		// shows what the stored choice applies to new screens.
		return Robolectric.buildActivity(screen).setup().get().getThemeResId();
	}

	@Test
	public void spinnersStoreTheirChoiceThemeAppliesToNextScreensAndRefreshRestoresDefaults() {
		SettingsActivity settings = openSettings();
		// Opening settings with nothing chosen yet shows no toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		SharedPreferences prefs = settings.getSharedPreferences(".bussittampere", 0);

		pick(settings, R.id.theme_spinner, 1);
		assertEquals("Holo.Theme.Workaround", prefs.getString("theme", null));
		assertEquals(settings.getString(R.string.restart_app), ShadowToast.getTextOfLatestToast());
		pick(settings, R.id.picker_spinner, 1);
		assertEquals("new", prefs.getString("picker", null));
		assertEquals(settings.getString(android.R.string.ok), ShadowToast.getTextOfLatestToast());
		pick(settings, R.id.map_spinner, 1);
		assertEquals("openstreet", prefs.getString("map", null));
		// One toast per spinner change, three in all.
		assertEquals(3, ShadowToast.shownToastCount());

		// The dark theme is used by the next screens opened; reopened settings show the stored
		// choices without a toast for them.
		assertEquals(R.style.Holo_Theme_Workaround, theme(InformationView.class));
		// Cleared so that any toast from reopening settings would be seen below.
		ShadowToast.reset();
		settings = openSettings();
		assertEquals(R.style.Holo_Theme_Workaround, settings.getThemeResId());
		for (int spinner : SPINNERS) {
			assertEquals(1, ((Spinner) settings.findViewById(spinner)).getSelectedItemPosition());
		}
		assertNull(ShadowToast.getTextOfLatestToast());

		settings.getSupportActionBar().getCustomView().findViewById(R.id.menu_refresh).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (int spinner : SPINNERS) {
			assertEquals(0, ((Spinner) settings.findViewById(spinner)).getSelectedItemPosition());
		}
		// Refresh writes each spinner's first choice back into the preferences.
		assertEquals("Holo.Theme.Light.DarkActionBar.Workaround", prefs.getString("theme", null));
		assertEquals("default", prefs.getString("picker", null));
		assertEquals("default", prefs.getString("map", null));
		assertEquals(R.style.Holo_Theme_Light_DarkActionBar_Workaround, theme(SearchActivity.class));
	}
}
