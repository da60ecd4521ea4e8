/*
 * Shows one stop's departures and lines in two tabs, looked up by the stop code in the launching
 * intent. A search runs StopInformationTask with that code, a time and a date. Its handler shows a
 * single match through setStopItem, or opens a picker dialog whose rows call setStopItem.
 * setStopItem fills the titles, wires the favourite and map buttons, and gives the line list to
 * both StopView tabs but departures only to the first. The stop JSON is kept in stop so it can be
 * saved and restored, and the time and date fields are shared by the refresh button and both
 * pickers.
 */
package com.fenvario;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.prilatia.model.JSONHandler;
import com.prilatia.model.RouteInformation;
import com.prilatia.tasks.StopInformationTask;
import com.prilatia.tasks.TaskResult;
import com.prilatia.utilities.AdHandler;
import com.prilatia.utilities.GUIHelper;
import com.welsavan.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopInformationView extends ThemeActivity {
	String[] titles;
	/**
	 * Index 0 is the departures tab and index 1 the lines-only tab; the adapter hands out these
	 * same instances, so setStopItem updates the fragments the pager shows.
	 */
	public StopView[] children;
	/**
	 * Stop code from the intent; while it is null, the refresh button and both pickers start no
	 * search.
	 */
	String code = null;
	StopInformationTask stopTask;
	/**
	 * Last stop shown, as the task returned it; onSaveInstanceState saves it as a string.
	 */
	JSONObject stop = null;
	ProgressDialog mProgressDialog;
	AlertDialog alert = null;
	/**
	 * Hours and minutes as four digits, e.g. 9:05 gives "0905".
	 */
	String time;
	/**
	 * Year, month and day as eight digits, the month counted from 1.
	 */
	String date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_tabs);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setCustomView(R.layout.line_bar);
		ImageButton back = (ImageButton) getSupportActionBar().getCustomView()
				.findViewById(R.id.menu_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		getSupportActionBar().getCustomView().findViewById(R.id.menu_transport)
				.setVisibility(View.GONE);
		titles = getResources().getStringArray(R.array.STOP_TITLES);
		children = new StopView[2];
		children[0] = new StopView();
		children[1] = new StopView();

		// Runs before the adapter is set, so on recreation the pager builds its pages from
		// children instead of from fragments the manager restored.
		removeRestoredPages(savedInstanceState);
		FragmentPagerAdapter adapter = new StopAdapter(
				getSupportFragmentManager());
		ViewPager pager = (ViewPager) findViewById(R.id.pager);

		pager.setAdapter(adapter);
		// Keeping both pages alive keeps each StopView's list while the other tab is shown.
		pager.setOffscreenPageLimit(2);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		ImageButton timeButton = (ImageButton) findViewById(R.id.menu_time);
		timeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker opens at the current hour and minute; its listener replaces only time
				// and keeps the stored date.
				Calendar c = Calendar.getInstance();
				TimePickerDialog timePickerDialog = new TimePickerDialog(
						StopInformationView.this, new TimePickedListener(),
						c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
						DateFormat.is24HourFormat(StopInformationView.this));
				timePickerDialog.show();
			}
		});

		ImageButton dateButton = (ImageButton) findViewById(R.id.menu_date);
		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker opens on today; its listener replaces only date and keeps the stored
				// time.
				Calendar c = Calendar.getInstance();
				DatePickerDialog datePickerDialog = new DatePickerDialog(
						StopInformationView.this, new DatePickedListener(),
						c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH));
				datePickerDialog.show();
			}
		});

		ImageButton refresh = (ImageButton) findViewById(R.id.menu_refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Loading things around stops...
				if (StopInformationView.this.code != null) {
					// Refreshing resets both time and date to now, dropping any values picked
					// earlier.
					StopInformationView.this.refreshTimeAndDate();
					StopInformationView.this.searchStopInfo(
							StopInformationView.this.code,
							StopInformationView.this.time,
							StopInformationView.this.date);
				}
			}
		});

		// Without this extra, code stays null and no search starts here.
		String code = (String) getIntent().getSerializableExtra("code");
		if (code != null) {
			this.code = code;
			this.refreshTimeAndDate();
			searchStopInfo(code, time, date);
		}
		AdHandler.addAd(this, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any result other than a cancel from an activity started here (the map, or line info from
		// a tab) is passed on to this screen's caller, and this screen closes; a cancel keeps it
		// open.
		if (resultCode != RESULT_CANCELED) {
			setResult(resultCode, data);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only the stop JSON is saved, as a string; a failure is reported to analytics instead of
		// being thrown.
		try {
			if (stop != null) {
				savedInstanceState.putSerializable("stop", stop.toString());
			}
		} catch (Exception e) {
			EasyTracker.getInstance(this)
					.send(MapBuilder.createException(
							"StopInformation199" + e.getMessage(), false)
							.build());
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
			// A null string means no stop had been shown; otherwise the stop is parsed and shown
			// again, and tabs whose views aren't built yet keep the lists until onCreateView.
			String temp = (String) savedInstanceState.getSerializable("stop");
			if (temp != null) {
				setStopItem(new JSONObject(temp));
			}
		} catch (Exception e) {
			EasyTracker.getInstance(this).send(
					MapBuilder
							.createException("StopInformation215"+e.getMessage(), false)
							.build());
		}
	}

	/**
	 * Zero-pads each part: 7:05 gives "0705". The month gets 1 added because Calendar counts
	 * months from 0, so the eighth month gives "08".
	 */
	public void refreshTimeAndDate() {
		Calendar c = Calendar.getInstance();
		this.time = String.format("%02d", c.get(Calendar.HOUR_OF_DAY))
				+ String.format("%02d", c.get(Calendar.MINUTE));

		this.date = String.format("%04d", c.get(Calendar.YEAR))
				+ String.format("%02d", (c.get(Calendar.MONTH) + 1))
				+ String.format("%02d", c.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Pages are the prebuilt StopView fragments. The page count comes from STOP_TITLES, so that
	 * array may not hold more entries than children.
	 */
	class StopAdapter extends FragmentPagerAdapter {
		public StopAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return children[position % titles.length];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position % titles.length];
		}

		@Override
		public int getCount() {
			return titles.length;
		}
	}

	public void searchStopInfo(String code, String time, String date) {
		// Each call replaces mProgressDialog and stopTask; the handler dismisses whichever dialog
		// is current.
		mProgressDialog = GUIHelper.createProgressDialog(
				getString(R.string.SEARCHING), this);
		stopTask = new StopInformationTask(new StopTaskHandlerImp());
		stopTask.execute(code, time, date);
		// Cancelling the progress dialog asks the current task to stop.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (stopTask != null) {
					stopTask.cancel(false);
				}
			}
		});
		mProgressDialog.show();
	}

	/**
	 * Where the stop item is informed
	 * 
	 * @param jsonObject
	 */
	private void setStopItem(JSONObject jsonObject) {
		// Stored before parsing, so saving state and the fav and map buttons use this stop even if
		// a field below is missing.
		stop = jsonObject;
		try {
			// A missing code_short, name_fi, city_fi or lines key throws JSONException, which is
			// caught below and leaves the tabs unchanged.
			String shortCode = stop.getString("code_short");
			String name = stop.getString("name_fi");
			String city = stop.getString("city_fi");

			((TextView) findViewById(R.id.stop_title)).setText(name + " "
					+ shortCode + ", " + city);
			((TextView) getSupportActionBar().getCustomView().findViewById(
					R.id.menu_lbl)).setText(name + " " + shortCode);
			ImageButton fav = ((ImageButton) getSupportActionBar()
					.getCustomView().findViewById(R.id.menu_fav));
			ImageButton map = ((ImageButton) getSupportActionBar()
					.getCustomView().findViewById(R.id.menu_map));

			// These listeners are replaced each time a stop is set, and they read stop when
			// clicked.
			fav.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					GUIHelper.showLocationSelect(StopInformationView.this,
							StopInformationView.this.stop, true, true);
				}
			});

			map.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Result code 1 comes back through onActivityResult, which may close this
					// screen.
					Intent intent = new Intent(StopInformationView.this,
							RouteMapView.class);
					intent.putExtra("point", StopInformationView.this.stop
							.toString());
					intent.putExtra("index", RouteInformation.POINT);
					startActivityForResult(intent, 1);
				}
			});

			ArrayList<String> lines = new ArrayList<String>();
			ArrayList<JSONObject> deps = new ArrayList<JSONObject>();

			JSONArray linesArr = stop.getJSONArray("lines");

			for (int i = 0; i < linesArr.length(); i++) {
				lines.add(linesArr.getString(i));
			}

			// Null departures make the second tab list the lines themselves.
			children[1].renewDepartuesView(lines, null);

			// An absent or null departures key leaves deps empty, not null, so the first tab still
			// uses the departure list and shows no rows.
			if (!stop.isNull("departures")) {
				JSONArray depsArr = stop.getJSONArray("departures");

				for (int i = 0; i < depsArr.length(); i++) {
					deps.add(depsArr.getJSONObject(i));
				}
			}

			children[0].renewDepartuesView(lines, deps);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the result of the stop search
	 */
	class StopTaskHandlerImp implements StopInformationTask.StopInformationHandler {
		public void handle(TaskResult<ArrayList<JSONObject>> t) {
			try {
				// Only the first error message is shown.
				if (t.getErrors().size() > 0) {
					Toast.makeText(StopInformationView.this,
							t.getErrors().get(0).getMessage(), Toast.LENGTH_SHORT)
							.show();
				} else {
					if (t.getResultList().size() > 0
							&& t.getResultList().get(0).size() > 0) {
						// Only the first result list is used.
						ArrayList<JSONObject> res = t.getResultList().get(0);
						// Several matches let the user pick one, a single one is shown directly
						if (res.size() > 1) {
							createDialogFromStops(res);
						} else {
							setStopItem(res.get(0));
						}
					} else {
						Toast.makeText(StopInformationView.this,
								getString(R.string.NOT_FOUND),
								Toast.LENGTH_SHORT).show();
					}
				}
				// Reached after the error, the not-found and the result paths.
				mProgressDialog.dismiss();
			} catch (Exception e) {
				EasyTracker.getInstance(StopInformationView.this).send(
						MapBuilder
								.createException(
										"StopInformation333" + e.getMessage(),
										false).build());
			}
		}
	}

	/**
	 * One row per stop, its text from JSONHandler.getStopHTML; a stop whose HTML throws
	 * JSONException gets no row. The dialog is kept in alert so a row's listener can close it.
	 */
	private void createDialogFromStops(ArrayList<JSONObject> stops) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ScrollView sv = new ScrollView(this);

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row;
		TextView textView;
		for (JSONObject stop : stops) {
			try {
				row = (LinearLayout) getLayoutInflater().inflate(
						R.layout.search_result_list_layout, null);
				textView = ((TextView) row.findViewById(R.id.column_text));
				textView.setGravity(Gravity.CENTER);
				String stopHTML = JSONHandler.getStopHTML(stop);
				textView.setText(Html.fromHtml(stopHTML));
				row.setOnClickListener(new SelectListener(stop));
				linearLayout.addView(row);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		sv.addView(linearLayout);
		builder.setView(sv);
		AlertDialog dia = builder.create();
		alert = dia;
		alert.show();
	}

	/**
	 * Shows the chosen stop, then closes and forgets the picker dialog.
	 */
	class SelectListener implements View.OnClickListener {
		JSONObject stop;

		public SelectListener(JSONObject stop) {
			this.stop = stop;
		}

		public void onClick(View v) {
			setStopItem(this.stop);
			try {
				if (alert != null) {
					alert.dismiss();
				}
				alert = null;
			} catch (Exception e) {
			}
		}
	}

	private class TimePickedListener implements TimePickerDialog.OnTimeSetListener {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// 9 and 5 give "0905", the same format as refreshTimeAndDate.
			StopInformationView.this.time = (String.format("%02d", hourOfDay) + String
					.format("%02d", minute));
			// Like the refresh button, nothing is searched if the screen was opened without a code.
			if (StopInformationView.this.code != null)
				searchStopInfo(StopInformationView.this.code,
						StopInformationView.this.time, StopInformationView.this.date);
		}
	}

	private class DatePickedListener implements DatePickerDialog.OnDateSetListener {
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The picker's month counts from 0, so 1 is added before padding.
			StopInformationView.this.date = String.format("%04d", year)
					+ String.format("%02d", (month + 1))
					+ String.format("%02d", day);
			if (StopInformationView.this.code != null)
				searchStopInfo(StopInformationView.this.code,
						StopInformationView.this.time, StopInformationView.this.date);
		}
	}
}
