/*
 * Shows the app's information text in a padded, scrolling view, and closes the screen when the
 * action bar's up arrow is pressed.
 */
package com.fenvario;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welsavan.R;

/**
 * Shows the app's information text, with a back button in the action bar.
 */
public class InformationView extends ThemeActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		// Converts 16 dp to pixels, so at density 2.0 the padding is 32 px.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		text.setText(R.string.information_text);
		// The text sits inside a ScrollView so that text longer than the screen can scroll.
		ScrollView sv = new ScrollView(this);
		sv.addView(text);
		setContentView(sv);
		// Presses on this up arrow arrive in onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		// Any other item goes to the superclass.
		return super.onOptionsItemSelected(item);
	}
}
