/*
 * Collects a from/to journey query, resolves both ends to concrete points, and starts a public
 * transport or cycle route search. A press of the search button runs check(). If either field uses
 * the current location, locate() runs first and LocationHandler stores the fix. search() then
 * sends the typed texts to AddressTranslaterTask, and its handler either applies single matches or
 * shows pick lists. The last pick calls route(), which fills the remaining options and launches
 * the route or cycle task. Its handler opens the results screen. All steps share the sp query, the
 * locator and the enabled state of the search button.
 */
package com.fenvario;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilatia.handlers.ArrivalDepartureHandler;
import com.prilatia.handlers.DateViewHandler;
import com.prilatia.handlers.LocationViewHandler;
import com.prilatia.handlers.MenuHandler;
import com.prilatia.handlers.MoreOptionsHandler;
import com.prilatia.handlers.TimeViewHandler;
import com.prilatia.model.AlarmDB;
import com.prilatia.model.FavoritesAndHistory;
import com.prilatia.model.JSONHandler;
import com.prilatia.model.RouteInformation;
import com.prilatia.model.SearchParameters;
import com.prilatia.model.SearchResults;
import com.prilatia.reittiopasapi.Locator;
import com.prilatia.tasks.AddressTranslaterTask;
import com.prilatia.tasks.SearchCycleTask;
import com.prilatia.tasks.SearchRouteTask;
import com.prilatia.tasks.TaskResult;
import com.prilatia.utilities.AdHandler;
import com.prilatia.utilities.GUIHelper;
import com.welsavan.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity for query input, menu and key event handling.
 */
public class SearchActivity extends ThemeActivity {

	/**
	 * The side menu; the back and menu keys check whether it is showing before doing anything
	 * else.
	 */
	SlidingMenu menu;

	LocationViewHandler locationViewHandlerFrom;

	LocationViewHandler locationViewHandlerTo;

	TimeViewHandler timeViewHandler;

	DateViewHandler dateViewHandler;

	ArrivalDepartureHandler arrivalDepartureHandler;

	MoreOptionsHandler moreOptionsHandler;

	Button search;

	/**
	 * The query under construction. From and to hold JSON points from saved defaults, child screen
	 * results, location fixes or address picks. Date, time and the other options are copied in
	 * only inside route().
	 */
	public SearchParameters sp = new SearchParameters();

	/**
	 * Replaced on each locate() call and null until the first one, which is why onDestroy checks
	 * it before cancelling.
	 */
	Locator locator;

	/**
	 * Every child screen is started with this request code, so all of their answers arrive through
	 * onActivityResult.
	 */
	public static final int REQUEST_LOCATION = 1;

	/**
	 * Codes that tell locationRetrieved which ends to fill. SET_BOTH fills both. NONE and SET_TEXT
	 * match neither branch, so with them only the name-only overrides take effect.
	 */
	public static final int NONE = 0;
	public static final int SET_FROM = 1;
	public static final int SET_TO = 2;
	public static final int SET_BOTH = 3;
	public static final int SET_TEXT = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);

		FavoritesAndHistory.getInstance(this);

		AlarmDB.getInstance(this);

		menu = new SlidingMenu(this);
		// The handler is not kept; later code works through the menu field only.
		new MenuHandler(this, menu);

		LinearLayout from_layout = (LinearLayout) findViewById(R.id.from_location);
		// FROM (0) and TO (1) identify the "from" and "to" handlers, matching the fromOrTo values
		// used elsewhere in this class.
		locationViewHandlerFrom = new LocationViewHandler(from_layout, this, LocationViewHandler.FROM);

		LinearLayout to_layout = (LinearLayout) findViewById(R.id.to_location);
		locationViewHandlerTo = new LocationViewHandler(to_layout, this, LocationViewHandler.TO);

		LinearLayout arr_dep = (LinearLayout) findViewById(R.id.arrival_departure_toggle);
		arrivalDepartureHandler = new ArrivalDepartureHandler(this, arr_dep);

		TextView timeLabel = (TextView) findViewById(R.id.lblTime);
		timeViewHandler = new TimeViewHandler(timeLabel, this);

		TextView dateLabel = (TextView) findViewById(R.id.lblDate);
		dateViewHandler = new DateViewHandler(dateLabel, this);

		LinearLayout moreTypes = (LinearLayout) findViewById(R.id.more_types);
		moreOptionsHandler = new MoreOptionsHandler(this, moreTypes);

		search = (Button) findViewById(R.id.search_button);

		search.setOnClickListener(new SearchListener());

		// Restores the saved default ends. Any failure, such as malformed JSON in the preferences,
		// is swallowed and leaves that field empty.
		try {

			SharedPreferences sharedPreferences = this.getSharedPreferences(
					".prilatia", Context.MODE_PRIVATE);

			// An absent DEFAULT_FROM reads as "loc", so a fresh install starts from the current
			// location, while an absent DEFAULT_TO reads as null and leaves the field empty. An
			// empty string, stored by setAsDefault when there was no point, is skipped by the
			// isEmpty checks.
			String stringFrom = sharedPreferences.getString("DEFAULT_FROM",
					"loc");
			String stringTo = sharedPreferences.getString("DEFAULT_TO", null);

			if (stringFrom != null && stringFrom.equals("loc")) {
				this.locationViewHandlerFrom.setLocation();
			} else if (stringFrom != null && !stringFrom.isEmpty()) {
				JSONObject pair = new JSONObject(stringFrom);
				this.locationViewHandlerFrom.setText(JSONHandler
						.getProperStopName(pair));
				this.sp.setFrom(pair);
			}

			if (stringTo != null && stringTo.equals("loc")) {
				this.locationViewHandlerTo.setLocation();
			} else if (stringTo != null && !stringTo.isEmpty()) {
				JSONObject pair = new JSONObject(stringTo);
				this.locationViewHandlerTo.setText(JSONHandler
						.getProperStopName(pair));
				this.sp.setTo(pair);
			}
		} catch (Exception ex) {
		}

		// Fields passed in (a map link) are applied after the defaults, so they are not replaced.
		SearchParameters p = (SearchParameters) getIntent()
				.getSerializableExtra(SearchParameters.SEARCH_PARAMETERS_KEY);

		if (p != null) {
			try {
				// The parameters' own set code serves as the result code here, so the caller
				// decides which ends get filled.
				locationRetrieved(p.getSet(), p);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		AdHandler.addAd(this, 2);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The child's result code carries a SET_* value rather than a standard OK code. A
		// cancelled child returns 0, which equals NONE, so no point is applied then.
		if (requestCode == REQUEST_LOCATION && requestCode != 0 && data != null) {

			try {
				SearchParameters searchParams = (SearchParameters) data
						.getSerializableExtra(SearchParameters.SEARCH_PARAMETERS_KEY);

				locationRetrieved(resultCode, searchParams);
			} catch (Exception tr) {
				tr.printStackTrace();
			}
		}
	}

	/**
	 * Applies points from params to the field text and to sp; for example, SET_BOTH (3) sets both
	 * ends. The name-only overrides then replace the displayed text but leave sp unchanged.
	 * Afterwards the overrides and the set code on params are reset, so the same object carries no
	 * pending changes. getProperStopName may throw JSONException, which the caller handles.
	 */
	public void locationRetrieved(int resultCode, SearchParameters params)
			throws JSONException {
		if (resultCode == SET_FROM || resultCode == SET_BOTH) {
			JSONObject from = params.getFrom();

			locationViewHandlerFrom.setText(JSONHandler.getProperStopName(from));
			sp.setFrom(from);
		}
		if (resultCode == SET_TO || resultCode == SET_BOTH) {
			JSONObject to = params.getTo();

			locationViewHandlerTo.setText(JSONHandler.getProperStopName(to));
			sp.setTo(to);
		}
		if (params.getOnlyNameFrom() != null) {
			locationViewHandlerFrom.setText(params.getOnlyNameFrom());
		}
		if (params.getOnlyNameTo() != null) {
			locationViewHandlerTo.setText(params.getOnlyNameTo());
		}

		params.setOnlyNameFrom(null);
		params.setOnlyNameTo(null);
		params.setSet(NONE);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Text and JSON are saved only for ends that are not set to the current location. The
		// location flags are always saved so that restore can tell the cases apart. Failures are
		// reported to analytics under an id tag instead of being thrown.
		super.onSaveInstanceState(savedInstanceState);
		try {
			if (!locationViewHandlerFrom.isLocationSet()) {
				savedInstanceState.putString("from",
						locationViewHandlerFrom.getText());

				if (sp.getFrom() != null) {
					savedInstanceState.putString("from_obj", sp.getFrom()
							.toString());
				}

			}
			if (!locationViewHandlerTo.isLocationSet()) {
				savedInstanceState.putString("to",
						locationViewHandlerTo.getText());

				if (sp.getTo() != null) {
					savedInstanceState.putString("to_obj", sp.getTo()
							.toString());
				}

			}
			savedInstanceState.putBoolean("from_location",
					locationViewHandlerFrom.isLocationSet());
			savedInstanceState.putBoolean("to_location",
					locationViewHandlerTo.isLocationSet());
		} catch (Exception e) {
			EasyTracker.getInstance(this).send(
					MapBuilder.createException("id=1;" + e.getMessage(), false)
							.build());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
			// Restore runs after onCreate, so these values overwrite the defaults loaded from
			// preferences. An end whose location flag is set gets setLocation again and its text
			// is ignored. Otherwise its text and any saved JSON come back, and a missing JSON
			// leaves sp's existing point for that end in place.
			if (savedInstanceState.getBoolean("from_location")) {
				locationViewHandlerFrom.setLocation();
			} else {
				String from = savedInstanceState.getString("from");
				if (locationViewHandlerFrom != null)
					locationViewHandlerFrom.setText(from);

				String from_obj = savedInstanceState.getString("from_obj");
				if (from_obj != null) {
					sp.setFrom(new JSONObject(from_obj));
				}
			}

			if (savedInstanceState.getBoolean("to_location")) {
				locationViewHandlerTo.setLocation();
			} else {
				String to = savedInstanceState.getString("to");
				if (locationViewHandlerTo != null)
					locationViewHandlerTo.setText(to);

				String to_obj = savedInstanceState.getString("to_obj");
				if (to_obj != null) {
					sp.setTo(new JSONObject(to_obj));
				}
			}
		} catch (Exception e) {
			EasyTracker.getInstance(this).send(
					MapBuilder.createException("id=2;" + e.getMessage(), false)
							.build());
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// The analytics start and stop calls in onStart and onStop are paired to bracket the
		// visible session.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A location request still running ends with the screen.
		if (locator != null)
			locator.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// An open side menu is closed first. Otherwise the confirmation dialog exits on OK and
		// also on cancel (back or an outside tap). Only the "no" button, which just dismisses,
		// keeps the screen.
		if (menu.isMenuShowing()) {
			menu.showContent();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.EXIT_TITLE))
					.setMessage(getString(R.string.EXIT_TEXT))
					.setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface arg0,
										int arg1) {
									SearchActivity.super.onBackPressed();
									finish();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							SearchActivity.super.onBackPressed();
							finish();
						}
					}).create().show();
		}
	}

	/**
	 * Any point picked on the map returns through onActivityResult as a SET_* result code.
	 */
	public void showEmptyMap(final int from_to) {
		menu.showContent();
		Intent intent = new Intent(this, RouteMapView.class);
		// The EMPTY index opens the map with no route, for picking a point. A from_to value of
		// SET_FROM or SET_TO is passed on, and any other value is left out.
		intent.putExtra("index", RouteInformation.EMPTY);

		if (from_to == SET_FROM) {
			intent.putExtra("from_to", SET_FROM);
		} else if (from_to == SET_TO) {
			intent.putExtra("from_to", SET_TO);
		}

		startActivityForResult(intent, REQUEST_LOCATION);
	}

	/**
	 * The type and view index go to the list screen, and the chosen entry comes back through
	 * onActivityResult.
	 */
	public void displayFavoritesAndHistory(final String type, final int view) {
		menu.showContent();

		Intent intent = new Intent(this, HistoryAndFavoritesView.class);
		intent.putExtra("type", type);
		intent.putExtra("index", view);

		startActivityForResult(intent, REQUEST_LOCATION);
	}

	public void displaySideSearch() {
		menu.showContent();

		Intent intent = new Intent(this, SideSearchActivity.class);

		startActivityForResult(intent, REQUEST_LOCATION);
	}

	/**
	 * The hardware menu key opens the side menu and always consumes the event, even when the menu
	 * is already showing. All other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		boolean returnValue;

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!menu.isMenuShowing()) {
				menu.showMenu();
			}
			returnValue = true;
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	/**
	 * Resets every input widget and replaces sp with an empty query. The button is re-enabled in
	 * case a search left it disabled.
	 */
	public void refresh() {
		locationViewHandlerFrom.refresh();
		locationViewHandlerTo.refresh();
		arrivalDepartureHandler.refresh();
		timeViewHandler.refresh();
		dateViewHandler.refresh();
		moreOptionsHandler.refresh();
		search.setEnabled(true);
		sp = new SearchParameters();
	}

	/**
	 * Validates in order: both texts need at least 3 characters (for example "Ab" is rejected),
	 * then a connected network. If the connectivity lookup itself fails, the error is ignored and
	 * the search goes on. The button is disabled to block a second submit, and each later failure
	 * or cancel path enables it again.
	 */
	public void check() {
		String from = locationViewHandlerFrom.getText();
		String to = locationViewHandlerTo.getText();

		if (!(from.length() >= 3 && to.length() >= 3)) {
			Toast
					.makeText(SearchActivity.this,
							getString(R.string.TEXT_SHORT), Toast.LENGTH_SHORT)
					.show();
			return;
		}

		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) this
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
				Toast.makeText(SearchActivity.this,
						getString(R.string.NETWORK_EXCEPTION),
						Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		locationViewHandlerFrom.hideSoftKeyboard();
		locationViewHandlerTo.hideSoftKeyboard();

		search.setEnabled(false);

		// A true result means a location lookup is now running, and the address search will be
		// started from LocationHandler. A false result starts it right away.
		if (!locate()) {
			search(from, to);
		}

	}

	/**
	 * Returns false both when neither field uses the current location and when the locator cannot
	 * start. In either case check() goes on to the text search.
	 */
	public boolean locate() {
		// Try to request location first
		boolean locate = false;

		if (locationViewHandlerFrom.isLocationSet()
				|| locationViewHandlerTo.isLocationSet()) {

			ProgressDialog mProgressDialog = GUIHelper.createProgressDialog(
					getString(R.string.LOCATING), this);

			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			// Each call replaces the field, so the cancel listeners and onDestroy act on the most
			// recent locator.
			locator = new Locator(lm, new LocationHandler(mProgressDialog, this));

			if (!locator.getLocation()) {
				Toast.makeText(this, getString(R.string.UNABLE_TO_LOCATE),
						Toast.LENGTH_SHORT).show();
				search.setEnabled(true);
			} else {
				mProgressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							// Cancelling the progress dialog stops the lookup and gives back the
							// button, because no search will follow.
							public void onCancel(DialogInterface dialog) {
								locator.cancel();
								search.setEnabled(true);
							}
						});

				mProgressDialog.show();
				locate = true;
			}
		}
		return locate;
	}

	public void search(String from, String to) {
		// Try to search list of addresses

		ProgressDialog mProgressDialog = GUIHelper.createProgressDialog(
				this.getString(R.string.ADDRESS_SEARCH), this);

		// Filled with one query per end that still needs a lookup. The handler reads the results
		// by position in the same order.
		ArrayList<String> fromToArr = new ArrayList<String>();

		try {
			sp.SearchParamsToAddressSearchArray(fromToArr, from, to);
		} catch (Exception ex) {
			ex.printStackTrace();
			search.setEnabled(true);
			return;
		}

		final AddressTranslaterTask addressTranslaterTask = new AddressTranslaterTask(
				new AddressTranslaterHandlerImp(mProgressDialog));

		addressTranslaterTask.execute(fromToArr.toArray(new String[0]));

		mProgressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling the dialog also re-enables the button, since the handler's
						// own re-enable paths will not run after a cancel.
						addressTranslaterTask.cancel(false);
						search.setEnabled(true);
					}
				});

		mProgressDialog.show();
	}

	/**
	 * Both flags, texts and points are read before any field is written, because writing the to
	 * field first would lose its old value. An end that is not a location gets clearLocation
	 * before it receives the other end's text. The sp points swap as they are, nulls included.
	 */
	public void swap() {
		boolean locationSetFrom = locationViewHandlerFrom.isLocationSet();
		boolean locationSetTo = locationViewHandlerTo.isLocationSet();

		String from = locationViewHandlerFrom.getText();
		String to = locationViewHandlerTo.getText();

		JSONObject fromObj = sp.getFrom();
		JSONObject toObj = sp.getTo();

		if (locationSetFrom) {
			locationViewHandlerTo.setLocation();
		} else {
			locationViewHandlerTo.clearLocation();
			locationViewHandlerTo.setText(from);
		}

		if (locationSetTo) {
			locationViewHandlerFrom.setLocation();
		} else {
			locationViewHandlerFrom.clearLocation();
			locationViewHandlerFrom.setText(to);
		}

		sp.setFrom(toObj);
		sp.setTo(fromObj);
	}

	public void route() {
		// Enabled at the start because the address step has finished. For the same reason the
		// cancel listeners below do not re-enable it.
		search.setEnabled(true);

		ProgressDialog mProgressDialog = GUIHelper.createProgressDialog(
				this.getString(R.string.ROUTE_SEARCH), this);
		try {
			// History saving is best effort; a failure there does not stop the route search.
			try {
				FavoritesAndHistory.savePoint(this, sp.getFrom(), "HISTORY");
				FavoritesAndHistory.savePoint(this, sp.getTo(), "HISTORY");
				FavoritesAndHistory.saveRoute(this, sp.getFrom(), sp.getTo(),
						"HISTORY");
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Widget values are copied into sp only now, so the query reflects the inputs at the
			// moment of the search.
			String date = dateViewHandler.getDate();
			sp.setDate(date);

			String time = timeViewHandler.getTime();
			sp.setTime(time);

			String timeType = arrivalDepartureHandler.getType();
			sp.setTimeType(timeType);

			String walkingSpeed = moreOptionsHandler.getWalkingSpeed();
			sp.setWalkingSpeed(walkingSpeed);

			String routeType = moreOptionsHandler.getRouteType();
			sp.setOptimize(routeType);

			String cycleType = moreOptionsHandler.getCycleType();
			sp.setCycleType(cycleType);

			String transportTypes = moreOptionsHandler.getTransportTypes();
			sp.setTransportTypes(transportTypes);

			// Only the exact value "cycle" takes the cycle task, whose handler opens the map
			// screen. Every other value uses the route task, whose handler opens the list.
			if (!transportTypes.equals("cycle")) {

				final SearchRouteTask routeSearch = new SearchRouteTask(
						new SearchRouteHandlerImp(mProgressDialog));

				routeSearch.execute(sp.getParamsArr());

				mProgressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								routeSearch.cancel(false);
							}

						});
			} else {
				final SearchCycleTask cycleSearch = new SearchCycleTask(
						new SearchCycleHandlerImp(mProgressDialog));

				cycleSearch.execute(sp.getParamsArr());

				mProgressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								cycleSearch.cancel(false);
							}

						});
			}

			mProgressDialog.show();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A true location flag stores "loc". Otherwise the current point's JSON is stored, or an empty
	 * string when there is none, which onCreate skips. Any type other than FROM writes DEFAULT_TO.
	 * commit writes synchronously.
	 */
	public void setAsDefault(int type, boolean location) {
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				".prilatia", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPreferences.edit();

		if (type == LocationViewHandler.FROM) {
			edit.putString(
					"DEFAULT_FROM",
					location ? "loc" : (sp.getFrom() == null ? "" : sp
							.getFrom().toString()));
		} else {
			edit.putString("DEFAULT_TO", location ? "loc"
					: (sp.getTo() == null ? "" : sp.getTo().toString()));
		}

		edit.commit();
	}

	private class SearchListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			check();
		}

	}

	/**
	 * Static nested class, so the activity is held explicitly in parent. GPSenabled is read once
	 * at construction, and if the provider query throws it stays false, so a network fix is then
	 * accepted at once.
	 */
	static class LocationHandler extends Locator.LocationResult {
		ProgressDialog mProgressDialog;
		SearchActivity parent;

		boolean GPSenabled = false;

		public LocationHandler(ProgressDialog mProgressDialog,
				SearchActivity searchActivity) {
			this.mProgressDialog = mProgressDialog;
			this.parent = searchActivity;

			LocationManager lm = (LocationManager) parent
					.getSystemService(Context.LOCATION_SERVICE);

			GPSenabled = false;

			try {
				GPSenabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) {
			}
		}

		/**
		 * The fix is stored on every end that uses the current location, so both ends can receive
		 * the same point. With GPS enabled, a network fix leads to a second dialog and the locator
		 * is not cancelled. Any other fix cancels the locator and goes straight on to the address
		 * search with the current texts.
		 */
		@Override
		public void gotLocation(Locator.LocationCapsule cap) {

			mProgressDialog.dismiss();

			try {

				JSONObject loc = JSONHandler.locationTOJSONObject(cap);

				if (this.parent.locationViewHandlerFrom.isLocationSet()) {
					this.parent.sp.setFrom(loc);
				}

				if (this.parent.locationViewHandlerTo.isLocationSet()) {
					this.parent.sp.setTo(loc);
				}

				// A network fix is only preliminary when GPS is available
				if (cap.type == Locator.LocationCapsule.LocationType.Network && GPSenabled) {
					// Replaces the field, so a later gotLocation or handleMessage dismisses this
					// new dialog rather than the one already closed.
					mProgressDialog = GUIHelper.createProgressDialog(
							this.parent.getString(R.string.LOCATING_GPS),
							this.parent);

					mProgressDialog
							.setButton(
									DialogInterface.BUTTON_NEGATIVE,
									this.parent
											.getString(R.string.USE_NETWORK_LOCATION),
									this.parent.new UseNetworkHandler(
											mProgressDialog));

					mProgressDialog.show();

					mProgressDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									parent.locator.cancel();
									parent.search.setEnabled(true);
								}
							});
				} else {

					String from = this.parent.locationViewHandlerFrom.getText();
					String to = this.parent.locationViewHandlerTo.getText();

					this.parent.locator.cancel();

					this.parent.search(from, to);
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
				this.parent.search.setEnabled(true);
			}
		}

		/**
		 * Falls back to the locator's last known fix. With none, the user is told and the button
		 * is re-enabled. With one, it is handled like a new fix, so a network fix with GPS enabled
		 * shows the GPS wait dialog again.
		 */
		@Override
		public void handleMessage(Message m) {

			mProgressDialog.dismiss();

			Locator.LocationCapsule cap = this.parent.locator.getLastLocation();

			if (cap == null) {
				Toast.makeText(this.parent,
						this.parent.getString(R.string.UNABLE_TO_LOCATE),
						Toast.LENGTH_SHORT).show();
				this.parent.search.setEnabled(true);
				return;
			} else {
				gotLocation(cap);
			}
		}
	}

	/**
	 * An inner class, so it uses the activity's locator and fields directly. It accepts the
	 * network point already stored in sp.
	 */
	private class UseNetworkHandler implements DialogInterface.OnClickListener {
		ProgressDialog mProgressDialog;

		public UseNetworkHandler(ProgressDialog mProgressDialog) {
			this.mProgressDialog = mProgressDialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {

			mProgressDialog.dismiss();

			locator.cancel();

			String from = locationViewHandlerFrom.getText();
			String to = locationViewHandlerTo.getText();

			search(from, to);

		}
	}

	private class SearchRouteHandlerImp implements SearchRouteTask.SearchRouteHandler {

		ProgressDialog mProgressDialog;

		public SearchRouteHandlerImp(ProgressDialog mProgressDialog) {
			this.mProgressDialog = mProgressDialog;
		}

		@Override
		public void handle(TaskResult<JSONArray> t) {
			// Errors take priority, and only the first error's message is shown. Success needs at
			// least one result array that is not empty; otherwise the no-path message is shown.
			mProgressDialog.dismiss();

			if (t.getErrors().size() == 0) {
				if (t.getResultList().size() > 0
						&& t.getResultList().get(0).length() > 0) {

					SearchResults sr = new SearchResults();

					sr.setRoutes(t.getResultList().get(0));

					Intent intent = new Intent(SearchActivity.this,
							BusList.class);
					// Both the query and the results go to the list, which is also started for
					// result, so a point picked there comes back through onActivityResult.
					intent.putExtra(SearchParameters.SEARCH_PARAMETERS_KEY, sp);
					intent.putExtra(SearchResults.SEARCH_RESULTS_KEY, sr);

					startActivityForResult(intent, REQUEST_LOCATION);
				} else {
					Toast.makeText(SearchActivity.this,
							SearchActivity.this.getString(R.string.NO_PATH),
							Toast.LENGTH_SHORT).show();
				}
			} else {

				Toast.makeText(SearchActivity.this,
						t.getErrors().get(0).getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	private class SearchCycleHandlerImp implements SearchCycleTask.SearchCycleHandler {

		ProgressDialog mProgressDialog;

		public SearchCycleHandlerImp(ProgressDialog mProgressDialog) {
			this.mProgressDialog = mProgressDialog;
		}

		@Override
		public void handle(TaskResult<JSONObject> t) {
			mProgressDialog.dismiss();

			// For a cycle route any first result object counts as success, and the map screen
			// opens in cycle mode.
			if (t.getErrors().size() == 0) {
				if (t.getResultList().size() > 0) {

					SearchResults sr = new SearchResults();

					sr.setCycleRoute(t.getResultList().get(0));

					Intent intent = new Intent(SearchActivity.this,
							RouteMapView.class);
					intent.putExtra(SearchResults.SEARCH_RESULTS_KEY, sr);
					intent.putExtra("index", RouteInformation.CYCLE);

					startActivityForResult(intent, REQUEST_LOCATION);
				} else {
					Toast.makeText(SearchActivity.this,
							SearchActivity.this.getString(R.string.NO_PATH),
							Toast.LENGTH_SHORT).show();
				}
			} else {

				Toast.makeText(SearchActivity.this,
						t.getErrors().get(0).getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * fromList and toList hold the pick dialogs and stay null for an end that did not need one,
	 * either because it was already resolved or because it had exactly one match.
	 */
	private class AddressTranslaterHandlerImp implements
			AddressTranslaterTask.AddressTranslaterHandler {

		ProgressDialog mProgressDialog;
		AlertDialog fromList;
		AlertDialog toList;

		public AddressTranslaterHandlerImp(ProgressDialog mProgressDialog) {
			this.mProgressDialog = mProgressDialog;
		}

		public void handle(TaskResult<ArrayList<JSONObject>> t) {
			mProgressDialog.dismiss();

			if (t.getErrors().size() > 0) {
				Toast.makeText(SearchActivity.this,
						t.getErrors().get(0).getMessage(), Toast.LENGTH_SHORT)
						.show();
				search.setEnabled(true);
				return;
			}

			try {
				// The result lists follow the order search() built: one per end that is null or
				// carries a mylocation key, from first. If only the to end needs a lookup, its
				// list is at index 0; if both do, they are at 0 and 1.
				int index = 0;

				if (sp.getFrom() == null || sp.getFrom().has("mylocation")) {
					final ArrayList<JSONObject> arrayListFrom = t
							.getResultList().get(index++);
					fromList = createDialogFromAddresses(arrayListFrom,
							0, sp.getFrom() != null
									&& sp.getFrom().has("mylocation"));
				}

				if (sp.getTo() == null || sp.getTo().has("mylocation")) {
					final ArrayList<JSONObject> arrayListTo = t.getResultList()
							.get(index);

					toList = createDialogFromAddresses(arrayListTo,
							1, sp.getTo() != null
									&& sp.getTo().has("mylocation"));
				}
			} catch (Exception ex) {
				EasyTracker.getInstance(SearchActivity.this).send(
						MapBuilder.createException(
								"SearchActivity610" + ex.getMessage(), false)
								.build());
				search.setEnabled(true);
				return;
			}

			// The from dialog is shown first, and its selection chains on to the to dialog. When
			// neither end needs a choice, the route search starts directly.
			if (fromList != null) {
				fromList.show();
			} else if (toList != null) {
				toList.show();
			} else {
				route();
			}
		}

		// Returns null when there is exactly one match, which is then applied directly
		private AlertDialog createDialogFromAddresses(
				ArrayList<JSONObject> t, int fromOrTo, boolean isLocation) {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					SearchActivity.this);

			ScrollView sv = new ScrollView(SearchActivity.this);

			LinearLayout linearLayout = new LinearLayout(SearchActivity.this);

			linearLayout.setOrientation(LinearLayout.VERTICAL);

			// The button is re-enabled here because a dialog, not a running task, now controls the
			// next step.
			search.setEnabled(true);

			// No matches gives a dialog whose only row is a not-found notice with a tinted
			// background, worded for departure (0) or arrival (1).
			if (t.size() == 0) {
				LinearLayout row = (LinearLayout) getLayoutInflater().inflate(
						R.layout.search_result_list_layout, null);

				TextView textView = ((TextView) row
						.findViewById(R.id.column_text));

				textView
						.setText(fromOrTo == 0 ? getString(R.string.NO_SUCH_DEPARTURE_FOUND)
								: getString(R.string.NO_SUCH_ARRIVAL_FOUND));

				linearLayout.addView(row);
				linearLayout.setClickable(false);
				linearLayout.setFocusable(false);
				linearLayout.setBackgroundColor(Color.parseColor("#ffe4e4"));

				linearLayout.setOnClickListener(new NoOptionListener(fromOrTo));

			} else if (t.size() == 1) {
				try {
					if (fromOrTo == 0) {

						// A point from a mylocation lookup keeps its field text; only sp gets the
						// matched point.
						if (!isLocation) {
							locationViewHandlerFrom.setText(JSONHandler
									.getProperName(t.get(0)));
						}
						sp.setFrom(t.get(0));
					} else {

						if (!isLocation) {
							locationViewHandlerTo.setText(JSONHandler
									.getProperName(t.get(0)));
						}
						sp.setTo(t.get(0));
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				return null;
			}

			for (JSONObject location : t) {

				try {

					LinearLayout row = (LinearLayout) getLayoutInflater()
							.inflate(R.layout.search_result_list_layout, null);

					TextView textView = ((TextView) row
							.findViewById(R.id.column_text));

					// Each row is rendered from HTML and keeps the point it stands for in its
					// click listener.
					String stopHTML = JSONHandler.getStopHTML(location);

					textView.setText(Html.fromHtml(stopHTML));

					row.setOnClickListener(new SelectAddressList(location,
							fromOrTo));

					linearLayout.addView(row);
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}

			sv.addView(linearLayout);
			builder.setView(sv);

			AlertDialog ad = builder.create();

			// Only the from dialog gets a cancel listener.
			if (fromOrTo == 0) {
				ad.setOnCancelListener(new CancelFromAddressList());
			}

			return ad;
		}

		private class SelectAddressList implements View.OnClickListener {

			private JSONObject selectedOption = null;
			private int fromTo;

			public SelectAddressList(JSONObject selectedOption, int fromTo) {
				this.selectedOption = selectedOption;
				this.fromTo = fromTo;
			}

			/**
			 * Dismisses its own dialog and applies the choice to the field and to sp. A from
			 * choice with a to dialog still pending shows that dialog; any other choice starts the
			 * route. With both ends ambiguous, picking from shows the to list, and picking to
			 * calls route().
			 */
			public void onClick(View v) {
				try {
					if (fromTo == 0) {
						fromList.dismiss();

						locationViewHandlerFrom.setText(JSONHandler
								.getProperName(selectedOption));

						sp.setFrom(selectedOption);
					} else {
						toList.dismiss();

						locationViewHandlerTo.setText(JSONHandler
								.getProperName(selectedOption));

						sp.setTo(selectedOption);
					}

					if (toList != null
							&& fromTo == 0) {
						toList.show();
					} else {
						route();
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		}

		private class CancelFromAddressList implements DialogInterface.OnCancelListener {

			@Override
			public void onCancel(DialogInterface dialog) {

			}

		}

		private class NoOptionListener implements View.OnClickListener {

			private int fromOrTo = 0;

			public NoOptionListener(int fromOrTo) {
				this.fromOrTo = fromOrTo;
			}

			/**
			 * Dismisses only the matching dialog; no route search follows.
			 */
			public void onClick(View v) {
				if (fromOrTo == 0) {
					fromList.dismiss();
				} else {
					toList.dismiss();
				}
			}
		}
	}
}
