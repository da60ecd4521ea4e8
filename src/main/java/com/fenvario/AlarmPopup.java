/*
 * Two modes, chosen by the boolean "display" extra. Without it, as launched by Alarm, the activity
 * shows over the lock screen, vibrates, loops the first sound it can play and shows the legs of
 * the chosen route. It stops on OK, back, the power key, leaving the app, destroy, or after ten
 * minutes. With display set, it shows the alarm stored in AlarmDB and lets the user cancel it.
 * killVibrationAndAlarm is the single teardown: it stops sound and vibration, cancels the timer,
 * releases the shared wake lock and finishes.
 */
package com.fenvario;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilatia.model.AlarmDB;
import com.prilatia.model.JSONHandler;
import com.prilatia.model.RouteData;
import com.prilatia.model.RouteInformation;
import com.prilatia.model.SearchParameters;
import com.prilatia.model.SearchResults;
import com.welsavan.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
 public class AlarmPopup extends ThemeActivity  {

	/**
	 * vib, mMediaPlayer and timer1 are set only in alarm mode, so in display mode the teardown
	 * meets nulls and its catches absorb them.
	 */
	Vibrator vib ;
	SearchResults res = null ;
	SearchParameters params = null;
	MediaPlayer mMediaPlayer;
	int index = 0;
	Timer timer1;
	/**
	 * The same process-wide lock Alarm acquired before launching this activity.
	 */
	PowerManager.WakeLock wl;
	
	@Override
	    protected void onCreate(Bundle savedInstanceState) {
		
		// The lock is fetched first so the teardown can release it even if setup fails right away.
		wl= Alarm.getLock(this);
		boolean display  = false;
		try {
			display = getIntent().getBooleanExtra("display", false);
		} catch (Exception e1) {
			try {
				EasyTracker tracker = EasyTracker.getInstance(this);
				tracker.send(MapBuilder.createException("id=23;"+ e1.getMessage(), false).build());
			} catch (Exception e) {
				killVibrationAndAlarm();
				return;
			}
			
		
		}
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.alert_dialog);
			
			
			// Alarm mode, as launched by the receiver.
			if (!display){
				getSupportActionBar().hide();
				getWindow().addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD
					    | LayoutParams.FLAG_SHOW_WHEN_LOCKED
					    | LayoutParams.FLAG_TURN_SCREEN_ON
					    | LayoutParams.FLAG_KEEP_SCREEN_ON);
				params= (SearchParameters) getIntent().getSerializableExtra(SearchParameters.SEARCH_PARAMETERS_KEY);
				res=(SearchResults)getIntent().getSerializableExtra(SearchResults.SEARCH_RESULTS_KEY);
				// A missing index falls back to 0, the first route.
				index=getIntent().getIntExtra("index", 0);
				vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				try {
					// Pattern {500,500} repeating from index 0 means wait 0.5 s, vibrate 0.5 s,
					// and loop until cancel.
					if (vib != null)
						vib.vibrate(new long[] {500,500}, 0);
				}
				catch (Exception e)
				{
					EasyTracker tracker = EasyTracker.getInstance(this);
					tracker.send(MapBuilder.createException("id=24;"+ e.getMessage(), false).build());
				}
				
				// Entries stay null if a lookup fails, and the setDataSource call for that entry
				// then throws, so the loop moves on.
				Uri[] alert = new Uri[3];
				try {
					alert[0] = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
					alert[1] = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					alert[2] = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				} catch (Exception e) {
						EasyTracker tracker = EasyTracker.getInstance(this);
						tracker.send(MapBuilder.createException("id=25;"+ e.getMessage(), false).build());
				}
				
				// Try the default alarm, notification and ringtone sounds, then the bundled sound
				for(int i =0;i<4;i++)
				{
					try {
						AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						// With the alarm stream muted, none of the four tries plays, which leaves
						// vibration only.
						if(alert!=null && audioManager!=null && audioManager.getStreamVolume(AudioManager.STREAM_ALARM)!=0)
						{
							mMediaPlayer = new MediaPlayer();
							mMediaPlayer.setLooping(true);
							mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
							if(i!=3) mMediaPlayer.setDataSource(this, alert[i]); 
							else
							{
								Resources resources = getResources();
								AssetFileDescriptor afd = resources.openRawResourceFd(R.raw.gm);
								
								mMediaPlayer.setDataSource(afd.getFileDescriptor(),
										afd.getStartOffset(), afd.getLength());
							}
							mMediaPlayer.prepare();
							mMediaPlayer.start();
							// The first source that plays ends the search.
							break;
						}
					} catch (Exception e) {
							EasyTracker tracker = EasyTracker.getInstance(this);
							tracker.send(MapBuilder.createException("id=26;"+ e.getMessage(), false).build());
							// The failed player is freed before the next source gets a new one.
							if(mMediaPlayer!=null) mMediaPlayer.release();
					}
				}
				
				
				final Button okButton = (Button)findViewById(R.id.alert_ok_button);
				okButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						killVibrationAndAlarm();
					}
				});
				
				
				
				// Ten-minute automatic stop. The task runs on the timer's own thread.
				timer1 = new Timer();
				timer1.schedule(new TimerTask(){                 
				    
					public void run() {
						killVibrationAndAlarm();
				    }                 
				}, 600000);
				
				createView();
				
				
				
			}
			else
			{
				try {
					getSupportActionBar().setDisplayShowCustomEnabled(true);
					getSupportActionBar().setDisplayShowHomeEnabled(false);
					getSupportActionBar().setDisplayShowTitleEnabled(false);
					getSupportActionBar().setCustomView(R.layout.history_bar);
					ImageButton back = (ImageButton)getSupportActionBar().getCustomView().findViewById(R.id.menu_history_back);
					back.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							finish();
						}
					});
					
					ImageButton delete = (ImageButton)getSupportActionBar().getCustomView().findViewById(R.id.menu_delete_all);
					delete.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							alertDelete();
						}
					});
					
					// A JSONException from display is caught below and only reported.
					display();
				} catch (Exception e) {
					EasyTracker tracker = EasyTracker.getInstance(this);
					tracker.send(MapBuilder.createException("id=27;"+ e.getMessage(), false).build());
				}
			}
			
			
	    }
	 catch (Exception e) {
		// Any other setup failure ends the popup through the normal teardown.
		killVibrationAndAlarm();
    }
}

	@Override  
	public void onStart()  
	{  
	    Log.d("###", "onStart");  
	    super.onStart();  
	} 

	@Override  
	public void onPause()  
	{  
	    Log.d("###", "onPause");  
	    super.onPause();  
	} 

	@Override  
	public void onResume()  
	{  
	    Log.d("###", "onResume");  
	    super.onResume();  
	} 
	@Override  
	public void onStop()  
	{  
	    Log.d("###", "onStop");  
	    super.onStop();  
	} 

	@Override  
	public void onRestart()  
	{  
	    Log.d("###", "onRestart");  
	    super.onRestart();  
	} 

	@Override  
	public void onDestroy()  
	{  
	    killVibrationAndAlarm();
	    super.onDestroy();  
	} 
	
	
	
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event ) {
	      
		  // The power key counts as dismissing the alarm.
		  if ( keyCode == KeyEvent.KEYCODE_POWER ) killVibrationAndAlarm();
		  
		  return super.onKeyDown( keyCode, event );

	  }
	  
	  
	  @Override
	  public boolean onKeyLongPress(int keyCode, KeyEvent event ) {
	      
		  if ( keyCode == KeyEvent.KEYCODE_POWER ) killVibrationAndAlarm();
		  
		  return super.onKeyLongPress( keyCode, event );

	  }
	  
	  /**
	   * Called when the user leaves by pressing Home, which also silences the alarm.
	   */
	  @Override
	  public void onUserLeaveHint()
	  {
		  killVibrationAndAlarm();
		  super.onUserLeaveHint();
	  }
	  
	  @Override
	  public void onBackPressed()
	  {
		  killVibrationAndAlarm();
		  super.onBackPressed();
		  finish();
	  }
	  
	  /**
	   * Cancels the scheduled alarm and its record, then swaps the details for the no-alarm view.
	   */
	  public void alertDelete() {
		    Alarm.cancelAlarm(this);
		    findViewById(R.id.alert_main_layout).setVisibility(View.INVISIBLE);
			findViewById(R.id.no_alarm).setVisibility(View.VISIBLE);

		  }
	  
	  /**
	   * Rebuilds SearchResults from the stored routes array so createView can draw the saved
	   * route. The OK button is hidden unless an alarm exists, and then it cancels the alarm.
	   */
	  public void display() throws JSONException
	  {
		  final Button okButton = (Button)findViewById(R.id.alert_ok_button);
		  okButton.setVisibility(View.GONE);
		  
		  LinearLayout content = (LinearLayout) findViewById(R.id.alert_main_layout);
		  content.setGravity(Gravity.TOP);
		  
		  
		  JSONObject alarm= AlarmDB.getAlarm(this);
			if(alarm!=null)
			{
				index=alarm.getInt("index");
				res= new SearchResults();
				res.setRoutes(alarm.getJSONArray("results"));
				
				okButton.setVisibility(View.VISIBLE);
				okButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						alertDelete();
					}
				});
				createView();
			}else
			{
				findViewById(R.id.no_alarm).setVisibility(View.VISIBLE);
			}
		  
	  }
	  
	  /**
	   * Each step has its own try, so one failure, such as a null field in display mode or a
	   * player already released, does not skip the rest.
	   */
	  public void killVibrationAndAlarm()
	  {
		  try {
				vib.cancel();
			} catch (Exception e) {

			}
			try {
				mMediaPlayer.pause();
			} catch (Exception e) {
			}
			try {
				mMediaPlayer.stop();
			} catch (Exception e) {
			}
			try {
				mMediaPlayer.release();
			} catch (Exception e) {
			}
			try {
				mMediaPlayer.reset();
			} catch (Exception e) {
			}
			try {
				timer1.cancel();
			} catch (Exception e1) {
			}
			try {
				wl.release();
			} catch (Exception e1) {
			}
			try {
				finish();
			} catch (Exception e) {
			}
	  }
	  
	  /**
	   * Needs res and index to be set. Each leg gets one column with weight 1/numberOfLegs, so
	   * with 4 legs each column takes 0.25 of the width.
	   */
	  public void createView() {
			
			LinearLayout content = (LinearLayout) findViewById(R.id.route_detail_content);
			
			try {
				JSONArray arr = res.getRoutes().getJSONArray(index); 
				
				RouteData  rd= JSONHandler.JSONArrayToRouteData(arr);
				for (JSONObject leg : rd.legs) {
		 			
	    			
		 			LinearLayout ll = new LinearLayout(this);
		 			ll.setOrientation(LinearLayout.VERTICAL);
		 			ImageView icon = new ImageView(this);
		 			ll.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,1/(float)rd.numberOfLegs));
		 			TextView label = new TextView(this);
		 			label.setTextAppearance(this,android.R.style.TextAppearance_Small);
		 			label.setGravity(Gravity.CENTER);
		 			label.setText(RouteInformation.label(leg, false, this));
		 			icon.setImageResource(RouteInformation.imagesResourceId(leg));
		 			ll.addView(icon);
		 			ll.addView(label);
		 			content.addView(ll);
		 			
	    		}
				
				// Metres to kilometres with two decimals, so 1234 becomes "1.23 km", with the
				// decimal mark following the default locale.
				String totalwalklength = String.format("%.2f km", rd.walkDistance/1000.0f);
				TextView js = (TextView)findViewById(R.id.journey_start_time);
				// Characters 8 and 9 give the hour and the rest the minutes, so a 12-character
				// value ending in "0915" shows "09:15".
				String departureTime=rd.depTime.substring(8, 10)+":"+rd.depTime.substring(10);
				js.setText(departureTime);
				
				TextView je = (TextView)findViewById(R.id.journey_end_time);
				String arrivalTime= rd.arrTime.substring(8, 10)+":"+rd.arrTime.substring(10);
				je.setText(arrivalTime);
	    		
				// An empty value leaves the first-stop time view with its layout text.
				if(!rd.firststop.equals("")){
					TextView fs = (TextView) findViewById(R.id.first_stop_time);
	    			fs.setText("("+rd.firststop.substring(8, 10)+":"+rd.firststop.substring(10)+")");
	    		}
	    		
	    		if(!rd.laststop.equals("")){
	    			TextView ls = (TextView) findViewById(R.id.last_stop_time);
	    			ls.setText("("+rd.laststop.substring(8, 10)+":"+rd.laststop.substring(10)+")");
	    		}
	    		
				TextView tl = (TextView)findViewById(R.id.journey_lenght);
				tl.setText(totalwalklength);
				
				TextView td = (TextView) findViewById(R.id.journey_duration);
	    		td.setText(rd.totalduration);
				
	    		
				
			} catch (JSONException e) {
				EasyTracker tracker = EasyTracker.getInstance(this);
				tracker.send(MapBuilder.createException("id=29;"+ e.getMessage(), false).build());
			}
			
		}
	
}
