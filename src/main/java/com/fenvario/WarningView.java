/*
 * Shows the service notices that WarningTask returns, as centered lines of text in a scrolling
 * column. getWarnings runs on create and from the refresh button: it shows a progress dialog, runs
 * the task, and in the handler clears the column and walks the children of the result element. A
 * leading INFO child, if present, is shown first, then every sibling after it is shown the same
 * way through displayInfo. On an error, only the first message appears as a toast and the earlier
 * content stays.
 */
package com.fenvario;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilatia.tasks.TaskResult;
import com.prilatia.tasks.WarningTask;
import com.prilatia.utilities.GUIHelper;
import com.welsavan.R;
import com.google.analytics.tracking.android.EasyTracker;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WarningView extends ThemeActivity {
	LinearLayout container;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		container = new LinearLayout(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(params);
		ScrollView sv = new ScrollView(this);
		sv.setLayoutParams(params);
		sv.addView(container);
		setContentView(sv);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setCustomView(R.layout.alarm_bar);
		ImageButton back = (ImageButton) getSupportActionBar().getCustomView()
				.findViewById(R.id.menu_alarm_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ImageButton refresh = (ImageButton) getSupportActionBar()
				.getCustomView().findViewById(R.id.menu_refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getWarnings();
			}
		});
		getWarnings();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees this screen's start and stop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	public void getWarnings() {
		progressDialog = GUIHelper.createProgressDialog(
				getString(R.string.REFRESHING), this);
		progressDialog.show();
		new WarningTask(new WarningTask.WarningTaskHandler() {
			public void handle(TaskResult<Element> t) {
				// The dialog is dismissed before the result is checked, so an error also closes
				// it.
				progressDialog.dismiss();
				if (t.getErrors().size() == 0) {
					container.removeAllViews();
					// Only the first result element is read.
					Element element = t.getResultList().get(0);
					Node firstChild = element.getFirstChild();
					if (firstChild != null) {
						if (firstChild.getNodeName().equals("INFO")) {
							displayInfo(firstChild);
							firstChild = firstChild.getNextSibling();
						}
						displayDisruption(firstChild);
					}
				} else {
					Toast.makeText(WarningView.this,
							t.getErrors().get(0).getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
		}).execute("");
	}

	private void displayInfo(Node info) {
		if (info != null) {
			Node text = info.getFirstChild();
			String information;
			TextView textView;
			while (text != null) {
				// Each child of the INFO node is shown as one centered line
				information = text.getFirstChild().getNodeValue();
				text = text.getNextSibling();
				textView = new TextView(this);
				textView.setText(information);
				textView.setGravity(Gravity.CENTER);
				container.addView(textView);
			}
		}
	}

	private void displayDisruption(Node disruption) {
		// Each disruption's TEXT children are shown as the INFO lines are
		while (disruption != null) {
			displayInfo(disruption);
			// Steps to the next sibling, so every node from the starting one on is shown in
			// document order.
			disruption = disruption.getNextSibling();
		}
	}
}
