/*
 * Stores at most one pending alarm in a single-table SQLite database reached through a shared
 * helper instance. saveAlarm() clears the table before inserting, so getAlarm(), which reads the
 * first row, sees the latest save. It rebuilds a JSON object from the stored time, index and route
 * text, or returns null when nothing is saved.
 */
package com.prilatia.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmDB extends SQLiteOpenHelper {
    
   public static final String DATABASE_NAME = "Alarm.db";
   private static final String ALARM_TABLE = "ALARMS";
   private static final int DATABASE_VERSION = 1;
   
   private static AlarmDB instance = null;
   
   private AlarmDB(Context c) {
    super(c, DATABASE_NAME, null, DATABASE_VERSION);
   }
   
   /**
    * Creates the helper on first use; later calls ignore their Context and reuse the first
    * instance.
    */
   public static AlarmDB getInstance(Context c){
       if (instance ==null)
           instance = new AlarmDB(c);
       return instance;
   }

    @Override
    public void onCreate(SQLiteDatabase db) {
	db.execSQL("CREATE TABLE IF NOT EXISTS "+ALARM_TABLE +" (ALARM_TIME INTEGER PRIMARY KEY, ALARM_INDEX INT, ALARM_RESULTS TEXT);");	
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
    }
    
    public static boolean saveAlarm(Context c, SearchResults res, long time, int index){
	deleteAlarm(c);
	SQLiteDatabase wd = AlarmDB.getInstance(c).getWritableDatabase();
	ContentValues cv = new ContentValues();
	cv.put("ALARM_TIME", time);
	cv.put("ALARM_INDEX", index);
	// The routes are stored as their toString() text, which getAlarm() splices raw into JSON, so
	// that text must itself be valid JSON for reading to succeed.
	cv.put("ALARM_RESULTS", res.getRoutes().toString());
	// SQLiteDatabase.insert returns -1 on failure, so any row id of 0 or more counts as success.
	return wd.insert(ALARM_TABLE, null, cv) >= 0;
    }
    
    public static JSONObject getAlarm(Context c) throws JSONException{
        SQLiteDatabase rd = AlarmDB.getInstance(c).getReadableDatabase();
        JSONObject object = null;
        String query = "SELECT ALARM_TIME, ALARM_INDEX, ALARM_RESULTS  FROM " +ALARM_TABLE;
        Cursor rq = rd.rawQuery(query, null);
        try{
            if(rq.moveToFirst()){
		// Keys are written unquoted, which the org.json parser accepts; e.g. time 1400 and index 2
		// produce "{ time:1400, index:2, results:" followed by the stored text and "}".
		object =  new JSONObject("{ time:" +
					 rq.getLong(rq.getColumnIndex("ALARM_TIME")) +
					 ", index:"+ 
					 rq.getLong(rq.getColumnIndex("ALARM_INDEX")) +
					 ", results:"+ 
					 rq.getString(rq.getColumnIndex("ALARM_RESULTS")) + "}");
		}
        }finally{
            // Closed in finally so a JSONException from the constructor above does not leave the
            // cursor open.
            rq.close();
        }
        
        return  object;
    }
    
    public static void deleteAlarm(Context c){
	SQLiteDatabase wd = AlarmDB.getInstance(c).getWritableDatabase();
        wd.delete(ALARM_TABLE, null, null);
    }
}
