/*
 * Schedules a single wall-clock alarm that carries the search parameters, the results and a chosen
 * route index. When it fires, onReceive takes a shared partial wake lock for up to ten minutes,
 * deletes the stored alarm record and opens AlarmPopup with the same extras. AlarmPopup gets the
 * same lock through getLock and releases it when it tears down. cancelAlarm removes both the
 * pending alarm and the stored record.
 */
package com.fenvario;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.prilatia.model.AlarmDB;
import com.prilatia.model.SearchParameters;
import com.prilatia.model.SearchResults;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class Alarm extends BroadcastReceiver {
	/**
	 * Tag given to the wake lock.
	 */
	final static String NAME = "com.prilatia.Alarm";
	/**
	 * One lock for the whole process. It is created lazily in the synchronized getLock and read by
	 * both this receiver and AlarmPopup.
	 */
	private volatile static PowerManager.WakeLock lockStatic = null;
	
	
	synchronized public static PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, NAME);
			// Reference counted, so each acquire needs its own release, while a timed acquire also
			// ends after its timeout.
			lockStatic.setReferenceCounted(true);
		}

		return (lockStatic);
	}
	
	@SuppressLint("Wakelock")
	@Override
	public void onReceive(Context context, Intent intent) {
		
		PowerManager.WakeLock lock = getLock(context);
		try {
			// 600000 ms is ten minutes, the same limit AlarmPopup uses for its own stop timer.
			lock.acquire(600000);
		} catch (Exception e) {
			EasyTracker tracker = EasyTracker.getInstance(context);
			tracker.send(MapBuilder.createException("id=22;"+ e.getMessage(), false).build());
		}
			
		// The record is gone before the popup opens, so the popup's display mode then reports no
		// alarm.
		AlarmDB.deleteAlarm(context);

		Intent i = new Intent(context, AlarmPopup.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Forwards the parameters, results and index unchanged.
		i.putExtras(intent);
		context.startActivity(i);
		
	}
	
	
	/**
	 * Returns true only for a future time after scheduling and saving both succeed. A time already
	 * past returns false and stores nothing.
	 */
	public static boolean setAlarm(Context context,long alarmTime,SearchParameters params,SearchResults res,int index){
		boolean scheduled= false;
		try{
		long now= System.currentTimeMillis();
		if (alarmTime>now)
		{
			AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        Intent i = new Intent(context, Alarm.class);
	        i.putExtra(SearchParameters.SEARCH_PARAMETERS_KEY,params);
		    i.putExtra(SearchResults.SEARCH_RESULTS_KEY,res);
		    i.putExtra("index",index);
	        // Request code 0, so only one alarm exists; cancelAlarm must build a matching intent to
	        // cancel it. FLAG_UPDATE_CURRENT puts this alarm's extras into an earlier pending intent.
	        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			// RTC_WAKEUP uses wall-clock time and wakes the device.
			am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi); 
			AlarmDB.saveAlarm(context, res, alarmTime,index);
			scheduled=true;
		}
		}
		catch (Exception e)
		{
			EasyTracker tracker = EasyTracker.getInstance(context);
			tracker.send(MapBuilder.createException("id=23;"+ e.getMessage(), false).build());
		}
		return scheduled;
    }

	public static void cancelAlarm(Context context) {  
		Intent intent = new Intent(context, Alarm.class);  
		// This intent carries no extras but still matches the scheduled one, because PendingIntent
		// matching ignores extras.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);  
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
		AlarmDB.deleteAlarm(context);
	}
	
	
	
	
	
}
