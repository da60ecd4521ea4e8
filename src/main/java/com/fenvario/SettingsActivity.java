/*
 * Stores three display choices, theme, picker and map, as strings in a private preferences file,
 * with one Spinner for each. At creation each spinner is set from the stored value. Its listener
 * writes the value for the chosen position back with commit, and shows a toast only when the
 * position differs from the one remembered in the matching field. The action bar's refresh button
 * resets all three to position 0, the defaults, through the same listeners. A failure to add the
 * ad is reported to analytics instead of ending the screen.
 */
package com.fenvario;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.prilatia.utilities.AdHandler;
import com.welsavan.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class SettingsActivity extends ThemeActivity {


    /**
     * Last position applied for each spinner. The fields start at 1 and drop to 0 in onCreate when
     * the stored value is the default, so a callback for the selection set there matches and shows
     * no toast. For example, a stored non-default theme sets the spinner to 1, the callback for 1
     * stays silent, and a later pick of 0 writes the default and shows the toast.
     */
    int themeSelection = 1;
    int pickerSelection = 1;
    int mapSelection = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setCustomView(R.layout.settings_bar);
        ImageButton back = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.menu_settings_back);
        back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        // The same private file name is used by every read and write in this screen, and stored
        // values are compared with the same default strings the listeners write.
        SharedPreferences sharedPrefs = getSharedPreferences(".bussittampere", MODE_PRIVATE);
        
        
        final Spinner themespin = (Spinner) findViewById(R.id.theme_spinner);
        // Any stored theme other than the light default, including a value this screen never
        // writes, maps to position 1.
        if(!sharedPrefs.getString("theme", "Holo.Theme.Light.DarkActionBar.Workaround").equals("Holo.Theme.Light.DarkActionBar.Workaround")){
        	themespin.setSelection(1);
        }else{
        	themespin.setSelection(0);
            themeSelection = 0;
        }
        
        
    	themespin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                final SharedPreferences sharedPrefs = getSharedPreferences(".bussittampere", MODE_PRIVATE);
                // Every selection rewrites the preference, even when it has not changed. Position
                // 0 stores the light default and any other position stores the other theme string.
                if(position == 0){
                	sharedPrefs.edit().putString("theme","Holo.Theme.Light.DarkActionBar.Workaround").commit();
                }else{
                	sharedPrefs.edit().putString("theme","Holo.Theme.Workaround").commit();
                }

                // A theme change shows the restart_app string, while picker and map changes show
                // the platform OK string.
                if(themeSelection != position){
                    Toast.makeText(SettingsActivity.this, getString(R.string.restart_app), Toast.LENGTH_SHORT).show();
                    themeSelection = position;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    	
    	
    	final Spinner pickerspin = (Spinner) findViewById(R.id.picker_spinner);
        // Any stored value other than "default" selects position 1; the listener only ever writes
        // "default" or "new".
        if(!sharedPrefs.getString("picker", "default").equals("default")){
        	pickerspin.setSelection(1);
        }else{
        	pickerspin.setSelection(0);
        	pickerSelection = 0;
        }
    	pickerspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                final SharedPreferences sharedPrefs = getSharedPreferences(".bussittampere", MODE_PRIVATE);
                if(position == 0){
                	sharedPrefs.edit().putString("picker","default").commit();
                }else{
                	sharedPrefs.edit().putString("picker","new").commit();
                }

                if(pickerSelection != position){
                    Toast.makeText(SettingsActivity.this, getString(android.R.string.ok), Toast.LENGTH_SHORT).show();
                    pickerSelection = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        final Spinner mapspin = (Spinner) findViewById(R.id.map_spinner);
        // Same pattern as the picker, with "openstreet" as the non-default value.
        if(!sharedPrefs.getString("map", "default").equals("default")){
            mapspin.setSelection(1);
        }else{
            mapspin.setSelection(0);
            mapSelection = 0;
        }
        mapspin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                final SharedPreferences sharedPrefs = getSharedPreferences(".bussittampere", MODE_PRIVATE);
                if(position == 0){
                    sharedPrefs.edit().putString("map","default").commit();
                }else{
                    sharedPrefs.edit().putString("map","openstreet").commit();
                }

                if(mapSelection != position){
                    Toast.makeText(SettingsActivity.this, getString(android.R.string.ok), Toast.LENGTH_SHORT).show();
                    mapSelection = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });




        ImageButton refresh = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.menu_refresh);
        refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resets picker, theme and map to their defaults through the listeners, which also
				// write preferences.
				pickerspin.setSelection(0);
				themespin.setSelection(0);
				mapspin.setSelection(0);
			}
		});
		// An exception from adding ad placement 1 is sent to Google Analytics as a non-fatal
		// exception tagged "Settings-Ad" plus its message, and the settings screen stays usable.
		try {
			AdHandler.addAd(this, 1);
		} catch (Exception e) {
			Tracker easyTracker = EasyTracker.getInstance(this);
			easyTracker.send(MapBuilder.createException("Settings-Ad" + e.getMessage(),false).build());
		}


    }

	

}
