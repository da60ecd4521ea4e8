package com.fenvario;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.welsavan.R;

/**
 * Common base for the app's screens.
 */
public class ThemeActivity extends ActionBarActivity {

	/**
	 * Applies the theme chosen in SettingsActivity before the screen is built; the light one
	 * unless the dark one is stored.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String theme = getSharedPreferences(".bussittampere", 0).getString("theme", "Holo.Theme.Light.DarkActionBar.Workaround");
		if (theme.equals("Holo.Theme.Workaround")) {
			setTheme(R.style.Holo_Theme_Workaround);
		} else {
			setTheme(R.style.Holo_Theme_Light_DarkActionBar_Workaround);
		}
		super.onCreate(savedInstanceState);
	}
}
