/*
 * Runs a text search across three tabbed fragments, for addresses, stops and lines, shown in a
 * ViewPager with a tab indicator. A search starts up to three background tasks. Each task's
 * handler fills its fragment and then calls done, which counts the tasks field down and dismisses
 * the progress dialog at zero. cancelTasks cancels any started task and forces the count to zero.
 * Any result other than a cancel from an activity started by the fragments is passed on to this
 * activity's caller, and this screen then finishes.
 */
package com.fenvario;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.prilatia.tasks.AddressTranslaterTask;
import com.prilatia.tasks.LineTask;
import com.prilatia.tasks.StopInformationTask;
import com.prilatia.tasks.TaskResult;
import com.prilatia.utilities.AdHandler;
import com.prilatia.utilities.GUIHelper;
import com.welsavan.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

import org.json.JSONObject;

public class SideSearchActivity extends ThemeActivity {
	

	/**
	 * Page fragments in tab order. SearchAdapter indexes this array with positions below
	 * titles.length, so it needs at least as many entries as titles.
	 */
	public Fragment[] children;
	String[] titles;
	AddressView addressView;
	AddressView stopView;
	LineView lineView;
	AutoCompleteTextView key;
	AddressTranslaterTask addressTranslaterTask = null;
	StopInformationTask stopTask = null;
	LineTask lineTask = null;
	ProgressDialog mProgressDialog;
	/**
	 * Number of task handlers still expected before the progress dialog closes.
	 */
	public volatile int tasks = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_and_favorites_tabs);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setCustomView(R.layout.sidesearch_bar);
        titles = getResources().getStringArray(R.array.SEARCH_TYPES);
        
        addressView = new AddressView();
        // Built with false, unlike addressView; it receives stop results from both the address
        // task and the stop task.
        stopView = new AddressView(false);
        lineView = new LineView();

        children = new Fragment[] {addressView,stopView,lineView};
        removeRestoredPages(savedInstanceState);
        FragmentPagerAdapter adapter = new SearchAdapter(getSupportFragmentManager());
        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // Keeps every page's fragment created so results can be written into a tab that is not on
        // screen, since LineView ignores results while its layout is missing.
        pager.setOffscreenPageLimit(3);
        TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        
		ImageButton back = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.menu_search_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// The search field lives in the custom action bar; the keyboard's search action and the
		// search button both run sideSearch.
		key = (AutoCompleteTextView) getSupportActionBar().getCustomView().findViewById(R.id.menu_search_text);
		key.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		key.setImeActionLabel(getString(R.string.search), EditorInfo.IME_ACTION_SEARCH);
		key.requestFocus();
		key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean res = false;
				// Returning true consumes the search action; other actions fall through to default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					sideSearch();
					res = true;
				}
				return res;
			}
		});
		ImageButton search = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.menu_side_search);
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sideSearch();
				
			}
		});
		// Forces the soft keyboard open so the user can type at once.
		InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.toggleSoftInputFromWindow(key.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
		AdHandler.addAd(this, 2);
		
	}
	
    /**
     * Results of activities started by the fragments, such as request code 1 in LineView, arrive
     * here. Any result other than RESULT_CANCELED is forwarded unchanged to this screen's caller
     * and this screen finishes; a cancel leaves the search open.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode != RESULT_CANCELED){
			setResult(resultCode, data);
			finish();
		}
	}
	
	/**
	 * Asks each task started so far to cancel with cancel(false), then sets tasks to 1 so the
	 * following done brings it to 0 and dismisses the current dialog, whatever the earlier count
	 * was.
	 */
	public void cancelTasks(){
		if(addressTranslaterTask != null){
			addressTranslaterTask.cancel(false);
		}
		if(stopTask != null){
			stopTask.cancel(false);
		}
		if(lineTask != null){
			lineTask.cancel(false);
		}
		
		tasks=1;
		done();
	}
	
	

	/**
	 * An empty or blank query does nothing. A query longer than two characters runs the address,
	 * stop and line tasks with a count of 3. A shorter query skips the first two tasks, fills both
	 * address tabs with empty lists and lowers the count, so only the line task's done closes the
	 * dialog. For example, "ab" gives 3 - 2 = 1, while "abcd" keeps 3 and waits for three
	 * handlers.
	 */
	public void sideSearch(){

		String query = key.getText().toString().trim();
		if(query.length()>=1){
			
			mProgressDialog = GUIHelper.createProgressDialog(getString(R.string.SEARCHING), this);
			cancelTasks();
			tasks=3;
			addressView.clearList();
			stopView.clearList();
			if(query.length() > 2){
				addressTranslaterTask = new AddressTranslaterTask(new AddressTranslaterHandlerImp());
				addressTranslaterTask.execute("address",query);  
				stopTask = new StopInformationTask(new StopInformationHandlerImp());
		        stopTask.execute(query);
			}else{
				addressView.renewAddressView(new ArrayList<JSONObject>());
				stopView.renewAddressView(new ArrayList<JSONObject>());
				tasks-=2;
			}
			
			lineView.clearList();
			lineTask = new LineTask(new LineTaskHandlerImp());
	        lineTask.execute(query);
	        
	        // Cancelling the dialog cancels every running task and closes the dialog through
	        // cancelTasks.
	        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelTasks();
				}
			});
	        
	        mProgressDialog.show();
		}  
	
	}
	
	/**
	 * Called once by each handler. The dialog closes as soon as the count reaches 0 or below, and
	 * a failed dismiss is ignored.
	 */
	public void done(){
		tasks--;
		if(tasks <= 0){
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}
	        
		}
	}
	
	class AddressTranslaterHandlerImp implements AddressTranslaterTask.AddressTranslaterHandler {
		@Override
		public void handle(TaskResult<ArrayList<JSONObject>> t) {
			// Errors take priority: only the first error message is shown and the results are
			// skipped. Otherwise the first result list is split by "locType". Entries equal to
			// "stop" go to the stop tab, and all others, including those with no locType or an
			// unreadable one, go to the address tab. Each path ends in done.
			if (t.getErrors().size() > 0) {
				Toast.makeText(SideSearchActivity.this,t.getErrors().get(0).getMessage(), Toast.LENGTH_SHORT).show();
			} else if (t.getResultList().size() > 0) {
				ArrayList<JSONObject> res = t.getResultList().get(0);
				ArrayList<JSONObject>  address =  new ArrayList<JSONObject>();
				ArrayList<JSONObject>  stops =  new ArrayList<JSONObject>();
				for(JSONObject jsonObject : res){
					boolean nonStop = true;
					if(jsonObject.has("locType")){
						try {
							if(jsonObject.getString("locType").equals("stop")){
								nonStop = false;
								stops.add(jsonObject);
							}
						} catch (Exception e) {
							EasyTracker.getInstance(SideSearchActivity.this).send(MapBuilder.createException("id=sideSearch1;"+e.getMessage(),false).build());
						}
					}
					if(nonStop){
						address.add(jsonObject);
					}
				}
				addressView.renewAddressView(address);
				stopView.renewAddressView(stops);
			}
			done();
		}

	}
	
	/**
	 * Same error and result rule as the address handler, with the first result list shown unsplit
	 * in the line tab.
	 */
	class LineTaskHandlerImp implements LineTask.LineTaskHandler {
		@Override
		public void handle(TaskResult<ArrayList<JSONObject>> t) {
			if (t.getErrors().size() > 0) {
				Toast.makeText(SideSearchActivity.this,t.getErrors().get(0).getMessage(), Toast.LENGTH_SHORT).show();
			} else if (t.getResultList().size() > 0) {
				ArrayList<JSONObject> res = t.getResultList().get(0);
				lineView.renewLineView(res);
			}
			done();
		}

	}
	
	/**
	 * Shows the first result list in the stop tab, the same tab the address handler fills with its
	 * stop entries.
	 */
	class StopInformationHandlerImp implements StopInformationTask.StopInformationHandler {
		@Override
		public void handle(TaskResult<ArrayList<JSONObject>> t) {
			if (t.getErrors().size() > 0) {
				Toast.makeText(SideSearchActivity.this,t.getErrors().get(0).getMessage(), Toast.LENGTH_SHORT).show();
			} else if (t.getResultList().size() > 0) {
				ArrayList<JSONObject> res = t.getResultList().get(0);
				stopView.renewAddressView(res);
			}
			done();
		}

	}
	
	/**
	 * The EasyTracker start and stop calls bracket this activity's visible period for Google
	 * Analytics tracking.
	 */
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
	
	/**
	 * Pages and titles are looked up by modulo, but getCount equals titles.length, so positions
	 * stay in range and each page maps to the child and title at the same index.
	 */
	class SearchAdapter extends FragmentPagerAdapter {
    	public SearchAdapter(FragmentManager fm) {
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

}
