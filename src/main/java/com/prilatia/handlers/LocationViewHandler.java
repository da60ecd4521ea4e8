/*
 * Wraps one location row of the search screen, holding the text field and its clear and options
 * buttons, for either the FROM or the TO end of a trip. Typing feeds LocationTextListener, which
 * starts an AddressTranslaterTask for queries over two characters; AddressTranslaterHandlerImp
 * merges matching history entries with the returned addresses into the dropdown. Choosing an
 * entry, a favorite or "my location" records the chosen point through parent.sp. Any edit of the
 * text first clears that point through cleanCapturedLocation. The locationOn flag marks that the
 * field shows the bold "my location" marker rather than typed text, and it suppresses lookups
 * while set.
 */
package com.prilatia.handlers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilatia.model.FavoritesAndHistory;
import com.prilatia.model.JSONHandler;
import com.prilatia.model.StringJSONObjectPair;
import com.prilatia.tasks.AddressTranslaterTask;
import com.prilatia.tasks.TaskResult;
import com.fenvario.SearchActivity;
import com.welsavan.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONObject;

public class LocationViewHandler {
	/**
	 * Values for type; they also choose between parent.sp.setFrom and setTo throughout the class.
	 */
	public final static int FROM=0,TO=1;
	public LinearLayout locationView;
	public SearchActivity parent;
	/**
	 * True only while the field shows the "my location" marker written by setLocation;
	 * clearLocation resets it.
	 */
	public boolean locationOn=false;
	/**
	 * Assigned each time the options dialog is built, and dismissed by that dialog's row
	 * listeners.
	 */
	AlertDialog locationOptionsDialog=null;
	public int type;
	AutoCompleteTextView actv;
	/**
	 * Text colour captured at construction, so clearLocation can restore it after setLocation
	 * switches to light blue.
	 */
	int defaultColor;
	LocationTextListener textListener = new LocationTextListener();
	
	public LocationViewHandler(LinearLayout locationView, SearchActivity parent, int type) {
		this.locationView = locationView;
		this.parent = parent;
		this.type = type;
		actv = (AutoCompleteTextView) locationView.findViewById(R.id.location_text);
		defaultColor = actv.getTextColors().getDefaultColor();
		
		// Only the TO field gets a search action and SearchClick, so the keyboard on FROM moves to
		// the next field and the keyboard on TO starts the search.
		switch(type){
		case FROM:
			actv.setHint(R.string.from);
			actv.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			actv.setImeActionLabel(parent.getString(R.string.next), EditorInfo.IME_ACTION_NEXT);
			break;
		case TO:
			actv.setHint(R.string.to);
			actv.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			actv.setImeActionLabel(parent.getString(R.string.search), EditorInfo.IME_ACTION_SEARCH);
			actv.setOnEditorActionListener(new SearchClick());
			break;
		}
		
		ImageButton clearButton = (ImageButton) locationView.findViewById(R.id.clear_location);
		clearButton.setOnClickListener(new Cleaner());
		
		ImageButton optionsButton = (ImageButton) locationView.findViewById(R.id.option_location);
		optionsButton.setOnClickListener(new Options(this));
		
		actv.addTextChangedListener(textListener);
		
		// A tap on the field while it shows the "my location" marker empties it, so the user can
		// start typing a place at once.
		actv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(locationOn){
					clearLocation();
				}
			}
		});
		
		actv.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the widget's normal long-click handling, such as the text
				// selection menu, in place after the marker is cleared.
				if(locationOn){
					clearLocation();
				}
				return false;
			}
		});
		
		renewAdapter();
	}
	
	/**
	 * Fills the dropdown with every history point that has a "name", in stored order. Entries
	 * lacking it are reported to analytics and skipped. A threshold of 1 shows suggestions after
	 * the first character.
	 */
	public void renewAdapter(){
		ArrayList<JSONObject> points = FavoritesAndHistory.getPoints(parent, "HISTORY");
		ArrayList<StringJSONObjectPair> pairs = new ArrayList<StringJSONObjectPair>();
		for(JSONObject jsonObject : points){
			try {
				String name = jsonObject.getString("name");
				pairs.add(new StringJSONObjectPair(jsonObject, name));
			}
			catch (Exception e) {
				EasyTracker.getInstance(parent).send(MapBuilder.createException("id=5;"+e.getMessage(), false).build());
			}
		}
			
		ArrayAdapter<StringJSONObjectPair> adapter = new ArrayAdapter<StringJSONObjectPair>(parent, android.R.layout.simple_dropdown_item_1line,
				pairs.toArray(new StringJSONObjectPair[0]));
							
		actv.setAdapter(adapter);
							
		actv.setThreshold(1);
		actv.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				try {
					// getItemAtPosition returns the adapter's item, so this is one of the pairs
					// built above. The chosen JSON point becomes the trip's start or end,
					// depending on type.
					StringJSONObjectPair pair = (StringJSONObjectPair)adapterView.getItemAtPosition(position);
					if(type==FROM){
						parent.sp.setFrom(pair.getJsonObject());
					}
					else{
						parent.sp.setTo(pair.getJsonObject());
					}
				}
				catch (Exception e) {
					EasyTracker.getInstance(parent).send(MapBuilder.createException("id=6;"+e.getMessage(), false).build());
				}
			}
		});
	}
	
	/**
	 * Empties the field and then clears the stored point explicitly, so the point is reset
	 * together with the text.
	 */
	public void refresh(){
		actv.setText("");
		cleanCapturedLocation();
	}
	

	/**
	 * Receives a lookup result and rebuilds the dropdown. History entries whose names contain the
	 * query, ignoring case, come first, then address results skipping pairs already present. The
	 * list is then sorted so names starting with the query lead. The query is lowercased once here
	 * so every comparison is case-insensitive.
	 */
	private class AddressTranslaterHandlerImp implements AddressTranslaterTask.AddressTranslaterHandler{
		String query;
		public AddressTranslaterHandlerImp(String rawQuery){
			query = rawQuery.toLowerCase();
		}
		
		@SuppressLint("DefaultLocale")
		@Override
		public void handle(TaskResult<ArrayList<JSONObject>> result) {
			// If the task reports any error, only the first message is shown and the current
			// dropdown is left unchanged.
			if(result.getErrors().size()>0){
				Toast.makeText(parent, result.getErrors().get(0).getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}
			
			ArrayList<StringJSONObjectPair> pairs = new ArrayList<StringJSONObjectPair>();
			
			//First list history entries
			ArrayList<JSONObject> points = FavoritesAndHistory.getPoints(parent, "HISTORY");
			for(JSONObject jsonObject : points){
				try {
					String name = jsonObject.getString("name");
					if(name.toLowerCase().contains(query)){
						StringJSONObjectPair stringJSONObjectPair = new StringJSONObjectPair(jsonObject, name);
						if(!pairs.contains(stringJSONObjectPair)){
							pairs.add(stringJSONObjectPair);
						}
					}
				}
				catch (Exception e) {
					EasyTracker.getInstance(parent).send(MapBuilder.createException("id=10;"+e.getMessage(), false).build());
				}
			}
			
			//Then list address-matching results
			if(result.getResultList().size()>0){
				// Only the first result list of the task is used, and each entry is named through
				// JSONHandler.getProperStopName.
				ArrayList<JSONObject> list = result.getResultList().get(0);
				
				for(JSONObject obj : list){
					try {
						String name = JSONHandler.getProperStopName(obj);
						StringJSONObjectPair stringJSONObjectPair = new StringJSONObjectPair(obj, name);
						//Make sure we are not listing history entries twice
						if(!pairs.contains(stringJSONObjectPair)){
							pairs.add(stringJSONObjectPair);
						}
					} catch (Exception e) {
						EasyTracker.getInstance(parent).send(MapBuilder.createException("id=9;"+e.getMessage(), false).build());
					}
				}
			}
			
			try {
				ArrayAdapter<StringJSONObjectPair> adapter = new ArrayAdapter<StringJSONObjectPair>(parent, android.R.layout.simple_dropdown_item_1line,
						pairs.toArray(new StringJSONObjectPair[0]));
				
				//Put the string that starts with user's string first
				adapter.sort(new Comparator<StringJSONObjectPair>() {

					@Override
					public int compare(StringJSONObjectPair obj1, StringJSONObjectPair obj2) {
						//Is first one starting with and the second one not?
						if(obj1.getName().toLowerCase().startsWith(query) && !obj2.getName().toLowerCase().startsWith(query)){
							return -1;
						}
						//Is the second one starting with and the first one not?
						else if(!obj1.getName().toLowerCase().startsWith(query) && obj2.getName().toLowerCase().startsWith(query)){
							return 1;
						}
						//In other cases we don't care
						return 0;
						
					}
				});
								
				actv.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			catch (Exception e) {
				EasyTracker.getInstance(parent).send(MapBuilder.createException("id=11;"+e.getMessage(), false).build());
			}
		}		
	}
	
	/**
	 * Puts the cursor after the last character and closes any suggestion list that the text change
	 * opened.
	 */
	public void setText(String string){
		actv.setText(string);
		actv.setSelection(string.length());	
		actv.dismissDropDown();
	}
	
	public String getText(){
		return actv.getText().toString();
	}
	
	/**
	 * Builds the options dialog each time the button is pressed. It contains rows for
	 * set-as-default, my location and pick-from-map, then a "favorite" heading, a one-dip divider,
	 * and either the favorites list or an "add" link when no favorites exist.
	 */
	private class Options implements OnClickListener{

		LocationViewHandler lvh;
		
		public Options(LocationViewHandler locationViewHandler) {
			this.lvh = locationViewHandler;
		}

		@Override
		public void onClick(View v) {
			// Hides the keyboard first so it does not cover the dialog.
			lvh.hideSoftKeyboard();
			AlertDialog.Builder builder= new AlertDialog.Builder(lvh.parent);
			LinearLayout linearLayout=new LinearLayout(lvh.parent);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			LayoutInflater layoutInflater= lvh.parent.getLayoutInflater();
			
			LinearLayout defaultView= (LinearLayout) layoutInflater.inflate(R.layout.locations_list_layout, null);
			ImageView defaultIcon = (ImageView) defaultView.findViewById(R.id.column_icon);
			defaultIcon.setImageDrawable(lvh.parent.getResources().getDrawable(R.drawable.ic_action_important));
			TextView defaultText = (TextView) defaultView.findViewById(R.id.column_text);
			defaultText.setText(R.string.set_default);
			defaultView.setClickable(true);
			defaultView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					locationOptionsDialog.dismiss();
					// Passes whether the field currently shows the "my location" marker along with
					// the field type.
					parent.setAsDefault(type, isLocationSet());
				}
			});
			
			
			LinearLayout location= (LinearLayout) layoutInflater.inflate(R.layout.locations_list_layout, null);
			ImageView locationIcon = (ImageView) location.findViewById(R.id.column_icon);
			locationIcon.setImageDrawable(lvh.parent.getResources().getDrawable(R.drawable.ic_action_location_found));
			TextView locationText = (TextView) location.findViewById(R.id.column_text);
			locationText.setText(R.string.my_location);
			location.setClickable(true);
			location.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					locationOptionsDialog.dismiss();
					setLocation();
					
				}
			});
			
			
			LinearLayout map= (LinearLayout) layoutInflater.inflate(R.layout.locations_list_layout, null);
			ImageView mapIcon = (ImageView) map.findViewById(R.id.column_icon);
			mapIcon.setImageDrawable(lvh.parent.getResources().getDrawable(R.drawable.ic_action_map_dark));
			map.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					locationOptionsDialog.dismiss();
					int action;
					if(type==FROM){
						// showEmptyMap gets SET_FROM for the FROM field and SET_TO for the TO field;
						// the side menu passes 0.
						action = SearchActivity.SET_FROM;
					}else{
						action = SearchActivity.SET_TO;
					}					
					parent.showEmptyMap(action);
				}
			});
			TextView mapText = (TextView) map.findViewById(R.id.column_text);
			mapText.setText(R.string.location_from_map);		
			
			linearLayout.addView(defaultView);
			linearLayout.addView(location);
			linearLayout.addView(map);
			
			
			//Add a string "Favorite:" and then favorites
			TextView textView=new TextView(parent);
			textView.setText(parent.getResources().getString(R.string.favorite));
			textView.setGravity(Gravity.CENTER);
			textView.setTextAppearance(parent, android.R.style.TextAppearance_Large);
			textView.setTextColor(parent.getResources().getColor(R.color.light_blue));
			linearLayout.addView(textView);
			
			ListView listView= new ListView(parent);
			View view= new View(parent);
			@SuppressWarnings("deprecation")
			float height=TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,lvh.parent.getResources().getDisplayMetrics());
			ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)height); 
			view.setLayoutParams(layoutParams);
			view.setBackgroundColor(lvh.parent.getResources().getColor(R.color.light_blue));
			linearLayout.addView(view);
			
			ArrayList<JSONObject> points = FavoritesAndHistory.getPoints(parent, "FAVORITES");
			
			if(!points.isEmpty()){	
			
				ArrayList<StringJSONObjectPair> pairs = new ArrayList<StringJSONObjectPair>();
				for(JSONObject jsonObject : points){
					try {
						String name = jsonObject.getString("name");
						pairs.add(new StringJSONObjectPair(jsonObject, name));
					}
					catch (Exception e) {
						EasyTracker.getInstance(parent).send(MapBuilder.createException("id=7;"+e.getMessage(), false).build());
					}
				}
				
				ArrayAdapter<StringJSONObjectPair> adapter = new ArrayAdapter<StringJSONObjectPair>(lvh.parent, android.R.layout.simple_dropdown_item_1line,
						pairs.toArray(new StringJSONObjectPair[0]));
				
				
				listView.setAdapter(adapter);
				listView.setClickable(true);
				listView.setOnItemClickListener(new OnItemClickListener(){

					
					@Override
					public void onItemClick(AdapterView<?> adapterView, View itemView, int position,
							long id) {
						
						try {
							StringJSONObjectPair pair = (StringJSONObjectPair)adapterView.getItemAtPosition(position);
							// setText fires the watcher, whose beforeTextChanged clears the stored
							// point. The point is therefore set only after the text, or it would
							// be wiped.
							setText(pair.getName());
							actv.dismissDropDown();
							if(type==FROM){
								parent.sp.setFrom(pair.getJsonObject());
							}
							else{
								parent.sp.setTo(pair.getJsonObject());
							}
							locationOptionsDialog.dismiss();
						} 
						catch (Exception e) {
							EasyTracker.getInstance(parent).send(MapBuilder.createException("id=8;"+e.getMessage(), false).build());
						}
					}
				});

				linearLayout.addView(listView);
			}
			else{
				// With no favorites, the dialog offers a link that closes it and opens the side
				// search instead.
				TextView addText = new TextView(lvh.parent);
				addText.setText(lvh.parent.getString(R.string.add));
				addText.setGravity(Gravity.CENTER);
				addText.setTextAppearance(lvh.parent, android.R.style.TextAppearance_Large);
				addText.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						locationOptionsDialog.dismiss();
						parent.displaySideSearch();
					}
				});
				
				linearLayout.addView(addText);
			}
			
			builder.setView(linearLayout);
			
			// The field is assigned before show(), so the row listeners above, which only run
			// after the dialog is visible, dismiss the right instance.
			lvh.locationOptionsDialog = builder.create();
			locationOptionsDialog.show();
			
		}
		
	}
	
	/**
	 * Watches edits to the field. Over two trimmed characters (e.g. "Kes") it starts a remote
	 * address lookup, replacing any earlier one. At two or fewer (e.g. "Ke") it cancels the lookup
	 * and runs the handler directly on an empty result, without a task. Neither branch runs while
	 * the "my location" marker is shown.
	 */
	private class LocationTextListener implements TextWatcher{

		AddressTranslaterTask addressTranslaterTask = null;
		
		@Override
		public void afterTextChanged(Editable s) {}
		
		
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reads the widget's full current text rather than s, trimmed so spaces alone do not
			// reach the three-character threshold.
			String query=actv.getText().toString().trim();
			if(!locationOn && query.length()>2){
				if(addressTranslaterTask!=null){
					// Cancelling the previous task keeps an older, slower reply from replacing the
					// list for the newer text; cancel(false) lets a running request finish, but a
					// cancelled task does not hand its reply to the handler.
					addressTranslaterTask.cancel(false);
				}
				addressTranslaterTask = new AddressTranslaterTask(new AddressTranslaterHandlerImp(query));
				addressTranslaterTask.execute("address",query);
				
			}
			else if(!locationOn && query.length()<=2){
				if(addressTranslaterTask!=null){
					addressTranslaterTask.cancel(false);
				}
				AddressTranslaterHandlerImp handler = new AddressTranslaterHandlerImp(query);
				handler.handle(new TaskResult<ArrayList<JSONObject>>());
				
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Editing the "my location" marker wipes it entirely instead of letting the user
			// change the bold text.
			if(locationOn){
				actv.setSelection(0);
				clearLocation();
			}
			
			// Every text change, typed or set in code, invalidates the point chosen earlier, so a
			// stale point never stays behind edited text.
			cleanCapturedLocation();
		}
		
		
	}
	
	/**
	 * Clears either the start or the end point of parent.sp, chosen by type.
	 */
	private void cleanCapturedLocation(){
		if(type==LocationViewHandler.FROM){
			parent.sp.setFrom(null);
		}
		else{
			parent.sp.setTo(null);
		}
	}
	
	/**
	 * Emptying the text is enough: the watcher then clears the stored point and the "my location"
	 * state.
	 */
	private class Cleaner implements OnClickListener{

		@Override
		public void onClick(View v) {
			actv.setText("");
			
		}
	}
	
	@SuppressWarnings("deprecation")
	public void setLocation(){
		
		// locationOn must be false while the text is set so the watcher does not clear the field;
		// it is turned on only afterwards. The lookup that the watcher starts on the marker text
		// is cancelled, so its reply never replaces the dropdown.
		locationOn=false;
		actv.setText(Html.fromHtml("<b>"+locationView.getResources().getString(R.string.MY_LOCATION)+"</b>"));
		if(textListener.addressTranslaterTask!=null)
			textListener.addressTranslaterTask.cancel(false);
		actv.setTextColor(parent.getResources().getColor(R.color.light_blue));
		locationOn=true;
	}
	
	/**
	 * locationOn is cleared before setText, so the watcher treats the emptying as a normal edit.
	 * Resetting the colour keeps typed text from appearing in the marker's light blue.
	 */
	public void clearLocation(){
		
		locationOn=false;
		actv.setTextColor(defaultColor);
		actv.setText("");
	}
	
	/**
	 * Reports only the marker state; a point picked from history or favorites does not count.
	 */
	public boolean isLocationSet(){
		return locationOn;
	}
	
	public void hideSoftKeyboard(){
		InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(actv.getWindowToken(), 0);
	}
	
	/**
	 * Attached only to the TO field. It consumes the keyboard's search action to run
	 * parent.check(); other actions return false for default handling.
	 */
	private class SearchClick implements TextView.OnEditorActionListener{

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
		    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		   	 parent.check();
		   	 handled =true;
		    }
		    return handled;
		}
		
	}

}
