package com.fenvario;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
		String theme = getSharedPreferences(".bussittampere", MODE_PRIVATE).getString("theme", "Holo.Theme.Light.DarkActionBar.Workaround");
		if (theme.equals("Holo.Theme.Workaround")) {
			setTheme(R.style.Holo_Theme_Workaround);
		} else {
			setTheme(R.style.Holo_Theme_Light_DarkActionBar_Workaround);
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * On recreation the manager restores a pager's earlier pages without what the screen gave
	 * them; they are removed, so the pager shows the fragments that the screen holds and updates.
	 */
	protected void removeRestoredPages(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			for (Fragment fragment : getSupportFragmentManager().getFragments())
				if (fragment != null)
					transaction.remove(fragment);
			transaction.commitNow();
		}
	}
}
