/*
 * Hosts history or favourites as swipeable tabs, chosen by the "type" intent extra. onCreate
 * builds the fragments once into children, and the pager adapter hands them out by position.
 * currentChild tracks the shown tab so the delete-all button clears it, and switching tabs asks
 * the new tab to renew itself. An optional "index" extra selects the first tab, and results from
 * screens opened by the tabs are passed back to the caller.
 */
package com.fenvario;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;

import com.prilatia.utilities.AdHandler;
import com.welsavan.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.viewpagerindicator.TabPageIndicator;

public class HistoryAndFavoritesView extends ThemeActivity {

	/**
	 * Tab positions of the point and route lists, used to index children.
	 */
	public static final int POINT = 0;
	public static final int ROUTE = 1;

	public Fragment[] children;

	/**
	 * Starts at the first tab and is replaced on page selection and by the index extra; every
	 * entry of children must implement HistoryClearable for these casts.
	 */
	public HistoryClearable currentChild;

	String[] titles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.history_and_favorites_tabs);
		final String type = (String) getIntent().getSerializableExtra("type");
		// Only "HISTORY" builds the history set of point and route tabs; any other type builds the
		// favourites set of point, route, address and line tabs. Positions are taken modulo
		// titles.length so they stay inside children.
		if (type.equals("HISTORY")) {
			titles = getResources().getStringArray(R.array.HISTORY_TITLE);

			children = new Fragment[titles.length];
			children[0 % titles.length] = new HistoryView();
			((HistoryView) children[POINT]).setType("POINT", type);
			children[1 % titles.length] = new HistoryView();
			((HistoryView) children[ROUTE]).setType("ROUTE", type);

		} else {
			titles = getResources().getStringArray(R.array.FAVORITE_TITLE);
			children = new Fragment[titles.length];
			children[0 % titles.length] = new HistoryView();
			((HistoryView) children[POINT]).setType("POINT", type);
			children[1 % titles.length] = new HistoryView();
			((HistoryView) children[ROUTE]).setType("ROUTE", type);
			children[2 % titles.length] = new AddressView(false);
			((AddressView) children[2 % titles.length]).setType("FAVORITES");
			children[3 % titles.length] = new LineView();
			((LineView) children[3 % titles.length]).setType("FAVORITES");

		}

		// Define custom action bar
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setCustomView(R.layout.history_bar);
		currentChild = (HistoryClearable) children[0];
		final ImageButton back = (ImageButton) getSupportActionBar()
				.getCustomView().findViewById(R.id.menu_history_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Add listener for cleaning all entries
		final ImageButton deleteAll = (ImageButton) getSupportActionBar()
				.getCustomView().findViewById(R.id.menu_delete_all);
		deleteAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentChild.clear();
			}
		});

		// Pages restored on recreation are dropped, so the pager shows the fragments in children
		// and "delete all" acts on the shown tab.
		removeRestoredPages(savedInstanceState);

		// Define adapter for setting up fragments to tabs
		FragmentPagerAdapter adapter = new HistoryAndFavoritesAdapter(
				getSupportFragmentManager());
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// Keeps up to four pages on each side of the shown one, so a four-tab set keeps every page
		// alive while swiping.
		pager.setOffscreenPageLimit(4);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// currentChild is set before renew so delete-all acts on the tab now shown.
				currentChild = (HistoryClearable) children[position];
				if (children[position % titles.length] != null)
					((HistoryClearable) children[position % titles.length]).renew();
			}
		});

		try {
			// A missing index extra unboxes null and an out-of-range one falls outside children;
			// both end in the catch, which leaves the first tab shown and reports the failure.
			int index = (Integer) getIntent().getSerializableExtra("index");
			currentChild = (HistoryClearable) children[index];
			pager.setCurrentItem(index);
		} catch (Exception e) {
			EasyTracker
					.getInstance(this)
					.send(MapBuilder.createException(
							"HistoryAndFavoritesView-Index" + e.getMessage(),
							false).build());

		}

		// Add ad
		if (type.equals("FAVORITES"))
			AdHandler.addAd(this, 1);
		else
			AdHandler.addAd(this, 2);

	}

	/**
	 * Class handler to get right fragments from children
	 * 
	 */
	class HistoryAndFavoritesAdapter extends FragmentPagerAdapter {

		public HistoryAndFavoritesAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the prebuilt fragment for the tab; the pager calls this only when no
			// fragment is attached for that position.
			return children[position % titles.length];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position % titles.length];
		}

		@Override
		public int getCount() {
			// One page per title, so the title array sets the tab count.
			return titles.length;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/*
	 * Relay result
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than cancel closes this screen and passes the chosen data back to the
		// caller.
		if (resultCode != RESULT_CANCELED) {
			setResult(resultCode, data);
			finish();
		}

	}

	/**
	 * Interface used for refreshing view and cleaning history
	 * 
	 */
	public interface HistoryClearable {

		/**
		 * Called by the delete-all button on the tab now shown.
		 */
		public void clear();

		/**
		 * Called when a tab becomes the selected page, so that its content is refreshed.
		 */
		public void renew();
	}

}
