/*
 * Shows one transit line: its transport icon and label in the action bar, its start and end stops,
 * and a numbered list of stops with their times. The line arrives either as a JSON string in the
 * "line" extra, which is shown at once, or as a "code" extra that LineTask looks up behind a
 * cancellable progress dialog. For that lookup, the handler shows a single match directly or
 * offers a chooser dialog when several lines come back. setLineItem is the one method that binds a
 * line to the screen, and it keeps the object in the line field so it can be written to and read
 * back from saved instance state. Tapping a stop opens StopInformationView, the map button opens
 * RouteMapView, and any result from those screens other than a cancel is passed to this activity's
 * caller, which then finishes.
 */
package com.fenvario;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilatia.model.FavoritesAndHistory;
import com.prilatia.model.JSONHandler;
import com.prilatia.model.RouteInformation;
import com.prilatia.tasks.LineTask;
import com.prilatia.tasks.TaskResult;
import com.prilatia.utilities.AdHandler;
import com.prilatia.utilities.GUIHelper;
import com.welsavan.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineInformationView extends ThemeActivity {

	ProgressDialog mProgressDialog;
	LineTask lineTask;
	/**
	 * The line now on screen, as set by setLineItem. It is saved as a string in
	 * onSaveInstanceState.
	 */
	JSONObject line = null;

	/**
	 * The chooser dialog from createDialogFromLines, kept so that SelectListener can dismiss it
	 * once a line is picked.
	 */
	AlertDialog alert = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_list);

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		getSupportActionBar().setCustomView(R.layout.line_bar);
		
		ImageButton back = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.menu_back);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The extra is stored as a String. If the JSON fails to parse, the exception is swallowed
		// and the screen stays empty.
		String line = (String) getIntent().getSerializableExtra("line");
		
		if (line != null) {
			try {
				setLineItem(new JSONObject(line));
			}
			catch (Exception e) {
			}
		}
		else {
		
			String code = (String) getIntent().getSerializableExtra("code");
	
			// When neither extra is present, nothing is bound and only the ad is added.
			if (code != null) {
			
				mProgressDialog = GUIHelper.createProgressDialog(getString(R.string.SEARCHING), this);
				lineTask = new LineTask(new LineTaskHandlerImp());	
				lineTask.execute(code);
				
				mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// cancel(false) marks the task as cancelled without interrupting a
						// background step that is already running.
						if(lineTask != null)
							lineTask.cancel(false);
								
					}
				});
				mProgressDialog.show();
			}
		}

		AdHandler.addAd(this, 2);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		try {
			// Only the bound line is saved. A running lookup and its progress dialog are not
			// saved.
			if(line != null)
				savedInstanceState.putSerializable("line", line.toString());
		}
		catch (Exception e) {
			EasyTracker.getInstance(this).send(MapBuilder.createException("LineInformationView72"+e.getMessage(), false).build());
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try {
			super.onRestoreInstanceState(savedInstanceState);
			// Restoring calls setLineItem again, which rebinds the buttons and the stop list on
			// the recreated views.
			String temp = (String) savedInstanceState.getSerializable("line");
			
			if(temp != null) {
				setLineItem(new JSONObject(temp));
			}
		}
		catch (Exception e) {
			EasyTracker.getInstance(this).send(MapBuilder.createException("LineInformationView88"+e.getMessage(), false).build());
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes any non-cancel result up to this activity's caller and closes, so a choice made
		// on a map or stop screen travels back up the chain.
		if(resultCode != RESULT_CANCELED) {
			setResult(resultCode, data);
			finish();
		}
	}
	
	public void setLineItem(final JSONObject item) {
		
		try {
		// The item is stored before any view lookup, so the saved state still holds it even if a
		// later key is missing and binding stops partway.
		this.line = item;
		
		ImageButton map = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.menu_map);
		map.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LineInformationView.this, RouteMapView.class);
				intent.putExtra("line", item.toString());
				intent.putExtra("index", RouteInformation.LINE);
				startActivityForResult(intent, 1);
			}
		});
		ImageButton fav = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.menu_fav);
		fav.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				long res = -1;
				try {
					res = FavoritesAndHistory.saveLine(LineInformationView.this, item);				}
					catch (Exception e) {
						EasyTracker.getInstance(LineInformationView.this).send(MapBuilder.createException("LineInformationView358;"+e.getMessage(), false).build());
					}
				// A negative value from saveLine, or the -1 left after an exception, shows the
				// failure toast.
				if (res < 0) {
					Toast.makeText(LineInformationView.this, LineInformationView.this.getString(R.string.ADD_FAVORITE_FAILED), Toast.LENGTH_SHORT).show();	
				}
				else {
					Toast.makeText(LineInformationView.this, LineInformationView.this.getString(R.string.ADD_FAVORITE_SUCCESS), Toast.LENGTH_SHORT).show();
				}
			}
		});

		ImageView icon = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.menu_transport);
		// The transport id is compared as a string. For example, 6 shows the METRO label, 7 shows
		// the SHIP label, and any other id such as 3 shows the line's "code_short".
		String type = ""+item.getInt("transport_type_id");
		icon.setImageResource(RouteInformation.transportTypeToImage(type));

		TextView lbl = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.menu_lbl);
		
		String name;
		if(type.equals("6")) {
			name = getString(R.string.METRO);
		}
		else if (type.equals("7")) {
			name = getString(R.string.SHIP);
		}
		else {
			name = item.getString("code_short");
		}
		
		lbl.setText(name);
	
		TextView start = (TextView) findViewById(R.id.route_header_from);
		TextView end = (TextView) findViewById(R.id.route_header_to);
		
		start.setText(item.getString("line_start"));
		end.setText(item.getString("line_end"));
	
		ListView l = (ListView) findViewById(R.id.busList);
		
		ArrayList<JSONObject> stops = new ArrayList<JSONObject>();
		
		// Without "line_stops", the list is empty, but the header text and buttons are still set.
		if(item.has("line_stops")) {
			
			JSONArray jsonArray = item.getJSONArray("line_stops");
			
			for(int i=0; i<jsonArray.length(); i++) {
				stops.add(jsonArray.getJSONObject(i));
			}
		}
		
		// A JSONException anywhere above this line skips the remaining steps, leaving the screen
		// partly filled with no error shown.
		l.setAdapter(new LineInformationAdapter(this, stops));
		
		}
		catch (Exception e) {
			
		}
	}

	/**
	 * Attached to one row of the chooser dialog. A tap binds that row's line to the screen and
	 * then dismisses the dialog.
	 */
	class SelectListener implements View.OnClickListener {

		JSONObject line;
		
		public SelectListener(JSONObject line) {
			this.line = line;
		}
		
		@Override
		public void onClick(View v) {	
			setLineItem(line);
			
			try {
				if(alert != null)
					alert.dismiss();
				// Set to null so that a later tap does not try to dismiss the same dialog again.
				alert = null;	
			}
			catch (Exception e) {
			}
		}	
	}
		
	private class LineInformationAdapter extends ArrayAdapter<JSONObject> {

		public LineInformationAdapter(Context context, List<JSONObject> list) {
			super(context, R.layout.single_stop_desc, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final JSONObject item = getItem(position);
			View view = getLayoutInflater().inflate(R.layout.single_stop_desc, null, false);

			try {
				TextView t = (TextView) view.findViewById(R.id.stop_num);
				// Numbering starts at 1, so position 0 shows "1.".
				t.setText((position+1)+".");
				
				t = (TextView) view.findViewById(R.id.stop_name);
	
				String pointName = "";
				// For example, name "Central" with codeShort "12" shows "Central (12)". An empty
				// codeShort shows the name alone, and an item with no name shows an empty label.
				if(item.has("name")) {
					pointName = item.getString("name");
					if(item.has("codeShort")) {
						String shortcode = item.getString("codeShort");
						if(shortcode != null && shortcode.length() > 0)
							pointName += " ("+shortcode+")";
					}
				}
				
				t.setText(pointName);
	
				t = (TextView) view.findViewById(R.id.stop_time);
				
				// A missing "time" throws, and the catch below leaves the rest of the row unset
				// and gives it no click listener.
				String pointDepTime = item.getInt("time")+" min";
				t.setText(pointDepTime);
				
				// Only stops for which JSONHandler.getCode returns a value become clickable.
				String cStop = JSONHandler.getCode(item);
			
				if(cStop != null)
					view.setOnClickListener(new StopInformationListener(cStop));
			}
			catch (Exception e) {
			}
			return view;
		}
	}

	
	private class StopInformationListener implements View.OnClickListener {
		
		String code;
		
		public StopInformationListener(String code) {
			this.code = code;
		}

		@Override
		public void onClick(View v) {
			
			Intent intent = new Intent(LineInformationView.this, StopInformationView.class);
			intent.putExtra("code", code);
			startActivityForResult(intent, 1);
		}
	}
	
	/**
	 * Builds a scrollable chooser with one row per line, showing the short code in bold followed
	 * by start-end. A line missing any of these keys is left out, and the dialog is kept in alert.
	 */
	private void createDialogFromLines(ArrayList<JSONObject> lines) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		ScrollView sv = new ScrollView(this);
		
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		for(JSONObject line : lines) {
			
			try {
				LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.search_result_list_layout, null);
				TextView textView = (TextView) row.findViewById(R.id.column_text);
				
				String name = line.getString("code_short");
				String start = line.getString("line_start");
				String end = line.getString("line_end");
				
		        textView.setGravity(android.view.Gravity.CENTER);
		        // The name, start and end are passed through Html.fromHtml along with the bold
		        // tags, so any markup they contain is applied as well.
		        textView.setText(Html.fromHtml("<b>"+name+"</b> "+ start + "-" + end));
		        row.setOnClickListener(new SelectListener(line));
		        linearLayout.addView(row);	
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}
        sv.addView(linearLayout);
       
        builder.setView(sv);
        AlertDialog dia = builder.create();
        alert = dia;
        dia.show();
	}
	
	class LineTaskHandlerImp implements LineTask.LineTaskHandler {

		@Override
		public void handle(TaskResult<ArrayList<JSONObject>> t) {
			// Errors win: the first error's message is shown. Otherwise, the first result list is
			// used when it is non-empty, with several lines opening the chooser and exactly one
			// being bound directly. Any other result shows NOT_FOUND.
			if(t.getErrors().size() > 0) {
				Toast.makeText(LineInformationView.this, t.getErrors().get(0).getMessage(), Toast.LENGTH_SHORT).show();
			}
			else if (t.getResultList().size() > 0 && t.getResultList().get(0).size() > 0){
				ArrayList<JSONObject> res = t.getResultList().get(0);
				if (res.size() > 1) {
					createDialogFromLines(res);
				}
				else {
					setLineItem(res.get(0));
				}
			}
			else {
				Toast.makeText(LineInformationView.this, getString(R.string.NOT_FOUND), Toast.LENGTH_SHORT).show();
			}
			// Reached after every one of the three branches, so the progress dialog always closes
			// once the task reports back.
			mProgressDialog.dismiss();
		}
	}

}
