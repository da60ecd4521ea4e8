/*
 * Fragment for one tab of the stop screen, listing either departures or the stop's lines.
 * renewDepartuesView stores the lists it is given and, once onCreateView has built the container,
 * rebuilds it around a fresh ListView. A null departure list selects LineAdapter, otherwise
 * DepartueAdapter. Both adapters look up descriptions in the lines map by line code and, on a row
 * click, open LineInformationView with that code through the activity, so the result reaches the
 * activity.
 */
package com.fenvario;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prilatia.model.RouteInformation;
import com.welsavan.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class StopView extends Fragment {
	LinearLayout linearLayout = null;
	/**
	 * Line code to description, parsed from entries shaped as code:description.
	 */
	HashMap<String, String> lines = new HashMap<String, String>();
	ArrayList<String> givenLines = null;
	ArrayList<JSONObject> givenDeps = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		linearLayout = new LinearLayout(getActivity());
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		renewDepartuesView(givenLines, givenDeps);
		return linearLayout;
	}

	public void renewDepartuesView(ArrayList<String> lines,
			ArrayList<JSONObject> deps) {
		// What was last given is kept, so an update that arrives before onCreateView is shown
		// when the view is built.
		givenLines = lines;
		givenDeps = deps;
		// Nothing is drawn before the view exists or without lines; even the departures tab needs
		// lines for its descriptions.
		if (linearLayout != null && lines != null) {
			String[] split;
			this.lines.clear();
			for (String s : lines) {
				// The code ends at the first colon; an entry without one gets an empty description.
				// A duplicate code keeps the last description.
				split = s.split(":", 2);
				// e.g. "3:Centre:East" gives key "3" with "Centre:East", and "12" gives "12" with
				// "".
				this.lines.put(split[0], split.length > 1 ? split[1] : "");
			}

			// The old list is removed, so repeated calls replace the list instead of stacking new
			// ones.
			linearLayout.removeAllViews();

			ListView l = new ListView(getActivity());
			try {
				if (deps == null) {
					LineAdapter lineAdapter = new LineAdapter();
					l.setAdapter(lineAdapter);
				} else {
					DepartueAdapter depsAdapter = new DepartueAdapter(deps);
					l.setAdapter(depsAdapter);
				}
			} catch (Exception e) {
			}
			linearLayout.addView(l);
		}
	}

	private class DepartueAdapter extends ArrayAdapter<JSONObject> {

		public DepartueAdapter(ArrayList<JSONObject> deps) {
			// The adapter works on its own copy of deps, so later changes to the caller's list
			// don't reach it.
			super(getActivity(), R.layout.single_departure, new ArrayList<JSONObject>(
					deps));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final JSONObject item = this.getItem(position);
			View view = getLayoutInflater(getArguments()).inflate(
					R.layout.single_departure, null, false);
			try {
				// An integer time such as 905 pads to "0905" and shows as 09:05. A missing time or
				// code throws and is swallowed, and the row is returned unfilled.
				String time = String.format("%04d", item.getInt("time"));
				final String code = item.getString("code");
				((TextView) view.findViewById(R.id.dep_line_time))
						.setText(time.substring(0, 2) + ":"
								+ time.substring(2, 4));
				((TextView) view.findViewById(R.id.dep_line_name))
						.setText(RouteInformation.lineLabel(getActivity(), code));
				((TextView) view.findViewById(R.id.dep_line_des)).setText(lines
						.get(code));
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								LineInformationView.class);
						intent.putExtra("code", code);
						getActivity().startActivityForResult(intent, 1);
					}
				});
			} catch (Exception e) {
			}
			return view;
		}
	}

	private class LineAdapter extends ArrayAdapter<String> {
		public LineAdapter() {
			// Rows follow the HashMap key order, which does not follow the order of the input
			// lines.
			super(getActivity(), R.layout.single_departure, new ArrayList<String>(
					StopView.this.lines.keySet()));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final String key = this.getItem(position);
			View view = getLayoutInflater(getArguments()).inflate(
					R.layout.single_departure, null, false);
			// Lines carry no time, so the time column is hidden.
			view.findViewById(R.id.dep_line_time).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.dep_line_name)).setText(RouteInformation
					.lineLabel(getActivity(), key));
			((TextView) view.findViewById(R.id.dep_line_des))
					.setText(lines.get(key));
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							LineInformationView.class);
					intent.putExtra("code", key);
					getActivity().startActivityForResult(intent, 1);
				}
			});
			return view;
		}
	}
}
