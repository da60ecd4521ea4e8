/*
 * Opens the information screen the way a user would. The user taps the side menu button in
 * SearchActivity's action bar and then its info entry, which must close the menu and start
 * InformationView. The test builds that screen, checks that it shows the information text, and
 * checks that the action bar's up button finishes it.
 */
package com.fenvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welsavan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The information screen, opened from the side menu.
 */
@RunWith(RobolectricTestRunner.class)
public class InformationViewTest {

	@Test
	public void sideMenuInfoShowsTheTextAndBackCloses() {
		StandIn.start();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		search.getSupportActionBar().getCustomView().findViewById(R.id.menu_slidemenu).performClick();
		search.menu.findViewById(R.id.sidemenu_info).performClick();
		assertFalse(search.menu.isMenuShowing());
		Intent started = shadowOf(search).getNextStartedActivity();
		assertEquals(InformationView.class.getName(), started.getComponent().getClassName());

		InformationView info = Robolectric.buildActivity(InformationView.class, started).setup().get();
		ViewGroup content = (ViewGroup) info.findViewById(android.R.id.content);
		// The text is the first child of the first child of the content frame, so this lookup
		// depends on the layout's nesting.
		TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(info.getString(R.string.information_text), text.getText().toString());
		assertTrue(text.isShown());

		int options = info.getSupportActionBar().getDisplayOptions();
		// DISPLAY_HOME_AS_UP is one bit of the display options, so it is masked out before the
		// check.
		assertTrue((options & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertFalse(info.isFinishing());
		shadowOf(info).clickMenuItem(android.R.id.home);
		assertTrue(info.isFinishing());
	}
}
