/*
 * Shows a sorted list of route alternatives for one search and lets the user step to earlier or
 * later alternatives or refresh from the current time. The search parameters and first results
 * arrive through the launching intent. generateListView parses them into RouteData rows, sorts
 * them and hands them to BusAdapter, which also tracks the earliest arrival and latest departure
 * among the rows it draws. The previous, next and refresh buttons rewrite params and call
 * renewBusList, which runs a SearchRouteTask and, on a non-empty answer, replaces res and rebuilds
 * the list. Tapping a row opens the sliding details menu for that route's index in the unsorted
 * results.
 */
package com.fenvario;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilatia.handlers.BusListMenuHandler;
import com.prilatia.model.JSONHandler;
import com.prilatia.model.RouteData;
import com.prilatia.model.RouteInformation;
import com.prilatia.model.SearchParameters;
import com.prilatia.model.SearchResults;
import com.prilatia.tasks.SearchRouteTask;
import com.prilatia.tasks.TaskResult;
import com.prilatia.utilities.AdHandler;
import com.prilatia.utilities.GUIHelper;
import com.welsavan.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class BusList extends ThemeActivity {

	// Storage for last fetched results
	public SearchResults res;
	/**
	 * Changed in place by the previous, next and refresh buttons; the shifted date and time stay
	 * in it after each search.
	 */
	public SearchParameters params;

	// Time when next/previous searches should be made
	private String minArrivalTime;
	/**
	 * Both hold timestamps whose first eight characters are the date and the rest the hour and
	 * minute, as the button handlers split them. generateListView resets them, and
	 * BusAdapter.getView narrows them row by row, so they cover only rows that have been drawn.
	 */
	private String maxDepartureTime;

	// Sliding menu for showing route details
	BusListMenuHandler bmenu;

	/**
	 * Kept as fields so renewBusList can disable all three while a search runs and enable them
	 * again when it finishes, fails to start or is cancelled.
	 */
	ImageButton next;
	ImageButton previous;
	ImageButton refresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bus_list);

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		// The custom bar replaces the title and home icon and carries the previous, refresh, next
		// and back buttons looked up below.
		getSupportActionBar().setCustomView(R.layout.route_list_bar);
		previous = (ImageButton) getSupportActionBar().getCustomView()
				.findViewById(R.id.menu_route_previous);
		previous.setOnClickListener(new PreviousClicked());
		refresh = (ImageButton) getSupportActionBar().getCustomView()
				.findViewById(R.id.menu_route_refresh);
		refresh.setOnClickListener(new RouteRefreshClicked());
		next = (ImageButton) getSupportActionBar().getCustomView()
				.findViewById(R.id.menu_route_next);
		next.setOnClickListener(new NextClicked());

		// Setup labels
		TextView from = (TextView) findViewById(R.id.route_header_from);
		TextView to = (TextView) findViewById(R.id.route_header_to);

		// Get search parameters and results from passed intent
		params = (SearchParameters) getIntent().getSerializableExtra(
				SearchParameters.SEARCH_PARAMETERS_KEY);
		res = (SearchResults) getIntent().getSerializableExtra(
				SearchResults.SEARCH_RESULTS_KEY);

		// Update top labels to get information about source and destination
		try {
			// Stop names are resolved through JSONHandler; a JSON failure leaves the labels as the
			// layout set them and is reported to analytics with id=30.
			from.setText(JSONHandler.getProperStopName(params.getFrom()));
			to.setText(JSONHandler.getProperStopName(params.getTo()));
		} catch (JSONException e) {
			EasyTracker.getInstance(this).send(
					MapBuilder
							.createException(
									"id=30;" + e.getMessage(), false)
							.build());

		}

		// Setup sliding menu
		SlidingMenu sm = new SlidingMenu(this);
		// The handler must exist before generateListView runs, because that method asks it to
		// display the first route's details.
		bmenu = new BusListMenuHandler(this, sm);

		generateListView();

		// Bind back button
		ImageButton back = (ImageButton) getSupportActionBar().getCustomView()
				.findViewById(R.id.menu_bus_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BusList.this.onBackPressed();
			}
		});

		// Add ad
		AdHandler.addAd(this, 1);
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
		// Any result other than cancel is passed back to the caller and closes this screen, so a
		// choice made in a screen opened from here unwinds through it.
		if (resultCode != RESULT_CANCELED) {
			setResult(resultCode, data);
			finish();
		}

	}

	/*
	 * If back pressed when details showing
	 */
	@Override
	public void onBackPressed() {
		// Back first closes an open details menu and leaves the screen only when the menu is
		// already closed.
		if (bmenu.isMenuShowing())
			bmenu.showContent();
		else {
			super.onBackPressed();
			finish();

		}
	}

	/*
	 * Method to generate the list of possible routes.
	 */
	private void generateListView() {
		// Next searches start from extremes
		minArrivalTime = "1000000000000";
		// The starting values lie beyond any real timestamp: a thirteen-digit value exceeds any
		// shorter one and zero precedes any departure, so the first drawn row replaces both.
		maxDepartureTime = "00000000";

		// Get the routes from json
		final JSONArray routesJSON = res.getRoutes();
		final ArrayList<RouteData> routes = new ArrayList<RouteData>();

		// Parse every route to RouteData objects and store them
		for (int i = 0; i < routesJSON.length(); i++) {
			try {
				RouteData routeData = JSONHandler
						.JSONArrayToRouteData(routesJSON.getJSONArray(i));
				// originalPosition keeps the index in the JSON array, which the details menu uses,
				// because sorting changes list positions. A route that fails to parse is skipped
				// and reported with id=31, and later routes keep their JSON index.
				routeData.originalPosition = i;
				routes.add(routeData);
			} catch (JSONException e) {
				EasyTracker.getInstance(this).send(
						MapBuilder
								.createException(
										"id=31;" + e.getMessage(), false)
								.build());

			}

		}

		// Sort routes according to time
		Collections.sort(routes, new RouteData.RouteDataCompator());

		// Create a list view to showed sorted routes
		final ListView listview = (ListView) findViewById(R.id.busList);

		final BusAdapter ba = new BusAdapter(this,
				R.layout.single_route, routes);

		listview.setAdapter(ba);

		//Always first one selected if any
		if (ba.getCount() > 0) {
			// The first row after sorting, addressed by its parsed index.
			bmenu.displayDetails(routes.get(0).originalPosition);
		}

	}

	/*
	 * Handles listener for previous button
	 */
	private class PreviousClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Searches for routes arriving by the earliest arrival shown, splitting minArrivalTime
			// into date (the first eight characters) and time (the rest). The time type is
			// switched only for this request and is restored after renewBusList has passed
			// params.getParamsArr() to the task, while the new date and time remain in params.
			final String timeType = params.getTimeType();
			params.setTimeType("arrival");
			params.setTime(minArrivalTime.substring(8));
			params.setDate(minArrivalTime.substring(0, 8));
			renewBusList();
			params.setTimeType(timeType);
		}
	}

	/*
	 * Handles listener for next button
	 */
	private class NextClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			final String timeType = params.getTimeType();
			// Mirror of the previous button: searches for departures from the latest departure
			// shown, with the same temporary switch of time type.
			params.setTimeType("departure");
			params.setTime(maxDepartureTime.substring(8));
			params.setDate(maxDepartureTime.substring(0, 8));
			renewBusList();
			params.setTimeType(timeType);
		}
	}

	/*
	 * Handles listener for refresh button
	 */
	private class RouteRefreshClicked implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			final Calendar c = Calendar.getInstance();
			// Zero-padded hour and minute, e.g. 9:05 gives "0905". Calendar.MONTH is zero-based,
			// hence the +1, and the time type in params is left as it was.
			final String time = String.format("%02d%02d",
					c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
			final String date = String.format("%04d",
					c.get(Calendar.YEAR))
					+ String.format("%02d", c.get(Calendar.MONTH) + 1)
					+ String.format("%02d", c.get(Calendar.DAY_OF_MONTH));
			params.setDate(date);
			params.setTime(time);
			renewBusList();
			
		}
	}

	/*
	 * Renew the bus list with given arguments
	 */
	private void renewBusList() {

		// Go search from given location new routes
		final SearchRouteTask routeSearch;
		refresh.setEnabled(false);
		next.setEnabled(false);
		previous.setEnabled(false);

		final ProgressDialog mProgressDialog = GUIHelper
				.createProgressDialog(getString(R.string.REFRESHING), this);

		routeSearch = new SearchRouteTask(new SearchRouteTask.SearchRouteHandler() {
			@Override
			public void handle(TaskResult<JSONArray> result) {
				refresh.setEnabled(true);
				next.setEnabled(true);
				previous.setEnabled(true);
				try {
					// Dismissing can throw once the dialog's window is gone; that failure is only
					// reported (id=32) so the result below is still handled.
					mProgressDialog.dismiss();
				} catch (Exception e) {
					EasyTracker
							.getInstance(BusList.this)
							.send(MapBuilder
									.createException(
											"id=32;" + e.getMessage(),
											false).build());

				}
				// If there is no errors
				if (result.getErrors().size() == 0) {
					// If path found update routes
					if (result.getResultList().get(0).length() > 0) {
						// Only a non-empty first result array replaces the stored routes and
						// rebuilds the list, which also resets the time extremes; an empty one
						// keeps the current list and shows the no-path toast.
						res.setRoutes(result.getResultList().get(0));
						generateListView();
					}
					// else show error and don't renew routes

					else
						Toast.makeText(BusList.this,
								getString(R.string.NO_PATH), Toast.LENGTH_SHORT)
								.show();
					// on error show error!
				} else {

					// Only the first error is shown, and the list is left unchanged.
					Toast.makeText(BusList.this,
							result.getErrors().get(0).getMessage(),
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		try {
			// Lets execute the task and make use of cancel
			routeSearch.execute(params.getParamsArr());
			// The cancel listener is attached after execute. Cancelling enables the buttons again
			// and calls cancel(false), which does not interrupt a search already running.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					refresh.setEnabled(true);
					next.setEnabled(true);
					previous.setEnabled(true);
					routeSearch.cancel(false);
				}

			});

		} catch (final Exception e) {
			// If starting the task throws, the buttons are enabled again at once.
			refresh.setEnabled(true);
			next.setEnabled(true);
			previous.setEnabled(true);
			e.printStackTrace();
		}
		// Show dialog
		mProgressDialog.show();

	}

	/*
	 * Save results to instance state
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		try {
			// Stored under "results" so that after recreation the list is rebuilt from the latest
			// search instead of the intent's first results; failures are only reported.
			if (res != null)
				savedInstanceState.putSerializable("results", res);

		} catch (Exception e) {
			EasyTracker.getInstance(this).send(
					MapBuilder.createException("BusList254" + e.getMessage(),
							false).build());
		}
	}

	/*
	 * Restore results to this activity
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);

			// This runs after onCreate has already built the list from the intent, so a saved
			// result replaces res and the list is generated again.
			final SearchResults resnew = (SearchResults) savedInstanceState
					.getSerializable("results");
			if (resnew != null) {
				res = resnew;
				generateListView();
			}
		} catch (Exception e) {
			EasyTracker.getInstance(this).send(
					MapBuilder.createException("BusList262" + e.getMessage(),
							false).build());
		}
	}

	/*
	 * Parses the route to human readable presentation
	 */

	@SuppressLint({
			"SimpleDateFormat", "DefaultLocale"
	})
	private class BusAdapter extends ArrayAdapter<RouteData> {

		// The context is used to reach the layout inflater; list is the same sorted list given to
		// the superclass and is read by position in getView.
		Context context;
		// List view to be showed
		List<RouteData> list;

		/*
		 * Normal constructor
		 */
		public BusAdapter(Context context, int textViewResourceId,
				List<RouteData> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.list = objects;
		}

		/*
		 * Creates views when updated
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row and fills it from the RouteData at this position.
			final RouteData rd = list.get(position);

			final LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View rowView = inflater.inflate(R.layout.single_route,
					parent, false);
			final LinearLayout content = (LinearLayout) rowView
					.findViewById(R.id.route_detail_content);

			// Display route information
			try {
				// A leg that fails to parse stops this loop; the columns already added stay, and
				// the times and lengths below are still filled in.
				for (final JSONObject leg : rd.legs) {
					final LinearLayout ll = new LinearLayout(BusList.this);
					ll.setOrientation(LinearLayout.VERTICAL);
					final ImageView icon = new ImageView(BusList.this);
					// Each leg column has zero width and weight 1/numberOfLegs, so the legs split
					// the row evenly; with 3 legs each weight is about 0.333.
					ll.setLayoutParams(new LinearLayout.LayoutParams(0,
							LinearLayout.LayoutParams.WRAP_CONTENT,
							(1 / (float) rd.numberOfLegs)));
					final TextView label = new TextView(BusList.this);
					label.setTextAppearance(BusList.this,
							android.R.style.TextAppearance_Small);
					label.setGravity(Gravity.CENTER);
					label.setText(RouteInformation.label(leg, false,
							BusList.this));
					icon.setImageResource(RouteInformation
							.imagesResourceId(leg));
					ll.addView(icon);
					ll.addView(label);
					content.addView(ll);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Calculate total lengths and durations
			String totalwalklength = String.format("%.2f km",
					(rd.walkDistance / 1000f));

			TextView js = (TextView) rowView
					.findViewById(R.id.journey_start_time);
			// Characters 8 and 9 of the timestamp are the hour and the rest are the minute, so a
			// value ending in "0915" shows as 09:15.
			String departureTime = rd.depTime.substring(8, 10) + ":"
					+ rd.depTime.substring(10);
			js.setText(departureTime);
			TextView je = (TextView) rowView.findViewById(R.id.journey_end_time);
			String arrivalTime = rd.arrTime.substring(8, 10) + ":"
					+ rd.arrTime.substring(10);
			je.setText(arrivalTime);

			// Compared as numbers so the date part orders first; these updates leave the earliest
			// arrival and latest departure among drawn rows for the previous and next buttons.
			if (Long.parseLong(minArrivalTime) > Long
					.parseLong(rd.arrTime)) {
				minArrivalTime = rd.arrTime;
			}
			if (Long.parseLong(maxDepartureTime) < Long
					.parseLong(rd.depTime)) {
				maxDepartureTime = rd.depTime;

			}

			TextView fs;
			// An empty firststop or laststop leaves that label untouched; otherwise the time is
			// shown in parentheses in the same hour:minute form.
			if (!rd.firststop.equals("")) {
				fs = (TextView) rowView.findViewById(R.id.first_stop_time);
				fs.setText("("
						+ rd.firststop.substring(8, 10) + ":"
						+ rd.firststop.substring(10) + ")");

			}
			TextView ls;
			if (!rd.laststop.equals("")) {
				ls = (TextView) rowView.findViewById(R.id.last_stop_time);
				ls.setText("("
						+ rd.laststop.substring(8, 10) + ":"
						+ rd.laststop.substring(10) + ")");

			}

			// Walk distance is in metres and is shown in kilometres with two decimals in the
			// default locale, e.g. 1530 gives "1.53 km".
			TextView tl = (TextView) rowView.findViewById(R.id.journey_lenght);
			tl.setText(totalwalklength);

			TextView td = (TextView) rowView
					.findViewById(R.id.journey_duration);
			td.setText(rd.totalduration);

			// The listener carries the JSON index rather than the sorted position, matching the
			// index generateListView passes to displayDetails.
			rowView.setOnClickListener(new DetailsOfRouteListener(
					rd.originalPosition));

			return rowView;
		}

	}

	/*
	 * Handles listener for details button
	 */
	private class DetailsOfRouteListener implements View.OnClickListener {

		int choice;

		public DetailsOfRouteListener(int choice) {
			this.choice = choice;
		}

		@Override
		public void onClick(View v) {
			// Fills the menu with that route's details before sliding it open.
			bmenu.displayDetails(choice);
			bmenu.showMenu();

		}

	}
}
