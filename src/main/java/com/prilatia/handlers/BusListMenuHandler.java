package com.prilatia.handlers;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvario.Alarm;
import com.fenvario.BusList;
import com.fenvario.RouteMapView;
import com.prilatia.model.JSONHandler;
import com.prilatia.model.RouteData;
import com.prilatia.model.RouteInformation;
import com.prilatia.model.SearchParameters;
import com.prilatia.model.SearchResults;
import com.prilatia.utilities.GUIHelper;
import com.welsavan.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the details of one route of the bus list in a sliding menu, with buttons to see it on the
 * map, set an alarm for its departure and save the search as a favorite.
 */
public class BusListMenuHandler {

	SlidingMenu menu;
	BusList busList;
	// Position of the shown route in res.getRoutes(), not in the sorted list
	int index = 0;
	// Departure of the shown route as yyyyMMddHHmm
	String depTime = "";

	public BusListMenuHandler(BusList busList, SlidingMenu menu){
		this.busList = busList;
		this.menu = menu;

		menu.setMode(0);
		menu.setTouchModeAbove(1);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		// Menu views are only available after attachToActivity and setMenu.
		menu.attachToActivity(busList, 0);
		menu.setMenu(R.layout.single_route);

		// The buttons are hidden in the layout, which also builds the rows of the list.
		View map = menu.findViewById(R.id.route_map_button);
		map.setVisibility(View.VISIBLE);
		map.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// res and params are read when the button is clicked, not when the menu was built.
				BusList activity = BusListMenuHandler.this.busList;
				Intent intent = new Intent(activity, RouteMapView.class);
				intent.putExtra(SearchResults.SEARCH_RESULTS_KEY, activity.res);
				intent.putExtra(SearchParameters.SEARCH_PARAMETERS_KEY, activity.params);
				// index is read at click time, so it is the route last passed to displayDetails.
				// It points into res.getRoutes(), not into the sorted rows.
				intent.putExtra("index", index);
				activity.startActivityForResult(intent, 1);
			}
		});

		View alarm = menu.findViewById(R.id.route_alarm_button);
		alarm.setVisibility(View.VISIBLE);
		alarm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BusList activity = BusListMenuHandler.this.busList;
				// Stays false when parsing or setAlarm throws, so the toast then reports failure.
				boolean set = false;
				try {
					// The alarm goes off at the departure of the route's first leg.
					long time = new SimpleDateFormat("yyyyMMddHHmm").parse(depTime).getTime();
					// The result of setAlarm alone decides the toast. A departure already past
					// must give false.
					set = Alarm.setAlarm(activity, time, activity.params, activity.res, index);
				} catch (Exception e) {
					// An empty depTime fails to parse and lands here, as does any other failure.
					// It is reported to analytics only.
					EasyTracker.getInstance(activity).send(MapBuilder.createException("BusListMenu-alarm;" + e.getMessage(), false).build());
				}
				Toast.makeText(activity, activity.getString(set ? R.string.ALARM_SET : R.string.ALARM_FAILED), Toast.LENGTH_SHORT).show();
			}
		});

		View fav = menu.findViewById(R.id.route_fav_button);
		fav.setVisibility(View.VISIBLE);
		fav.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GUIHelper.showSaveFavorite(BusListMenuHandler.this.busList, BusListMenuHandler.this.busList.params);
			}
		});
	}

	/**
	 * Fills the menu with route res.getRoutes()[originalPosition] without opening it.
	 */
	public void displayDetails(int originalPosition){
		// Set before parsing, so the map and alarm buttons follow this route even if its JSON
		// fails to parse.
		index = originalPosition;
		LinearLayout content = (LinearLayout) menu.findViewById(R.id.route_detail_content);
		// The menu is reused for every route, so the previous route's legs must go first.
		content.removeAllViews();

		try {
			RouteData rd = JSONHandler.JSONArrayToRouteData(busList.res.getRoutes().getJSONArray(index));
			// Kept for the alarm button, which parses it as yyyyMMddHHmm.
			depTime = rd.depTime;
			for (JSONObject leg : rd.legs) {
				LinearLayout ll = new LinearLayout(busList);
				ll.setOrientation(LinearLayout.VERTICAL);
				ImageView icon = new ImageView(busList);
				// Each leg gets zero width and an equal share of the row.
				ll.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1 / (float) rd.numberOfLegs));
				TextView label = new TextView(busList);
				label.setTextAppearance(busList, android.R.style.TextAppearance_Small);
				label.setGravity(Gravity.CENTER);
				label.setText(RouteInformation.label(leg, false, busList));
				icon.setImageResource(RouteInformation.imagesResourceId(leg));
				ll.addView(icon);
				ll.addView(label);
				content.addView(ll);
			}

			// Times are yyyyMMddHHmm, shown as HH:mm.
			TextView js = (TextView) menu.findViewById(R.id.journey_start_time);
			// substring(8, 10) is the hour and substring(10) the minutes, so 201403051230 shows as
			// 12:30.
			js.setText(rd.depTime.substring(8, 10) + ":" + rd.depTime.substring(10));
			TextView je = (TextView) menu.findViewById(R.id.journey_end_time);
			je.setText(rd.arrTime.substring(8, 10) + ":" + rd.arrTime.substring(10));

			// A route without a first or last stop time (walking only) clears what an earlier
			// route left there.
			TextView fs = (TextView) menu.findViewById(R.id.first_stop_time);
			// firststop uses the same yyyyMMddHHmm form and is shown in brackets, for example
			// (12:34).
			fs.setText(rd.firststop.equals("") ? "" : "(" + rd.firststop.substring(8, 10) + ":" + rd.firststop.substring(10) + ")");
			TextView ls = (TextView) menu.findViewById(R.id.last_stop_time);
			ls.setText(rd.laststop.equals("") ? "" : "(" + rd.laststop.substring(8, 10) + ":" + rd.laststop.substring(10) + ")");

			// walkDistance is in metres, for example 2350 shows as 2.35 km.
			TextView tl = (TextView) menu.findViewById(R.id.journey_lenght);
			// The default locale picks the decimal separator, so the same distance may read 2,35
			// km.
			tl.setText(String.format("%.2f km", rd.walkDistance / 1000.0f));
			TextView td = (TextView) menu.findViewById(R.id.journey_duration);
			td.setText(rd.totalduration);
		} catch (JSONException e) {
			EasyTracker.getInstance(busList).send(MapBuilder.createException("BusListMenu-details;" + e.getMessage(), false).build());
		}
	}

	public void showMenu(){
		menu.showMenu();
	}

	public void showContent(){
		menu.showContent();
	}

	public boolean isMenuShowing(){
		return menu.isMenuShowing();
	}
}
