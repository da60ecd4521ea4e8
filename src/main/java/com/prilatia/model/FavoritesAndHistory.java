/*
 * Persists saved points, routes, stops and lines in a local SQLite database and hands them back as
 * JSONObjects. All public methods are static and reach the database through the single instance
 * held by getInstance. Each save method first calls its matching exists method. It inserts a row
 * only when that lookup returns no id, then queries again so the caller gets the row's id. Points
 * and routes are split by a caller-supplied type string, while stops and lines have no type. Read
 * methods rebuild JSON text from the column values and parse it.
 */
package com.prilatia.model;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesAndHistory extends SQLiteOpenHelper {

	public static final String FROM = "FROM";
	public static final String TO = "TO";
	public static final String POINT = "POINT";
	public static final String DATABASE_NAME = "PrilatiaTampere.db";
	private static final String POINT_TABLE = "POINTS";
	private static final String ROUTE_TABLE = "ROUTES";
	private static final String STOP_TABLE = "STOPS";
	private static final String LINE_TABLE = "LINES";
	private static final int DATABASE_VERSION = 3;

	public static final String SEARCH = "SEARCH";
	public static final String HISTORY = "HISTORY";
	public static final String FAVORITES = "FAVORITES";
	public static final String ROUTE = "ROUTE";

	/**
	 * Lazily created shared helper; every static method below goes through it, so all callers
	 * share one open database.
	 */
	private static FavoritesAndHistory instance = null;

	private FavoritesAndHistory(Context c) {
		super(c, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates the helper on the first call only; later calls return the same instance and ignore
	 * their Context argument.
	 */
	public static FavoritesAndHistory getInstance(Context c) {
		if (instance == null) {
			instance = new FavoritesAndHistory(c);
		}
		return instance;
	}

	/**
	 * Runs only when the database file does not exist yet, creating all four tables in one pass.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + POINT_TABLE + " ("
				+ "POINT_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "POINT_TYPE TEXT, " + "POINT_NAME TEXT, "
				+ "POINT_COORDS TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + ROUTE_TABLE + " ("
				+ "ROUTE_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "ROUTE_TYPE TEXT, " + "FROM_NAME TEXT, " + "FROM_COORDS TEXT,"
				+ "TO_NAME TEXT, " + "TO_COORDS TEXT);");

		db.execSQL("CREATE TABLE IF NOT EXISTS " + STOP_TABLE + " ("
				+ "STOP_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ " STOP_NAME TEXT, " + "STOP_COORDS TEXT, " + "STOP_CODE TEXT, "
				+ "STOP_SHORT_CODE TEXT" + ")");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + LINE_TABLE + " ("
				+ "LINE_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ " LINE_NAME TEXT, " + "LINE_JSON TEXT)");
	}

	/**
	 * Upgrading from any older version keeps existing POINTS and ROUTES rows and only adds the
	 * stop and line tables if they are missing; IF NOT EXISTS makes a repeat run do nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + STOP_TABLE + " ("
				+ "STOP_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ " STOP_NAME TEXT, " + "STOP_COORDS TEXT, " + "STOP_CODE TEXT, "
				+ "STOP_SHORT_CODE TEXT" + ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS " + LINE_TABLE + " ("
				+ "LINE_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ " LINE_NAME TEXT, " + "LINE_JSON TEXT)");
	}

	/**
	 * Returns the id of the point row matching name, coordinates and type, inserting it first if
	 * absent; returns -1 when the insert fails.
	 */
	public static long savePoint(Context c, JSONObject p, String type)
			throws JSONException {
		SQLiteDatabase wd = FavoritesAndHistory.getInstance(c)
				.getWritableDatabase();
		String coords;
		// Prefers "wgs_coords" over "coords"; if neither key is present, getString throws
		// JSONException before anything is written.
		if (p.has("wgs_coords"))
			coords = p.getString("wgs_coords");
		else
			coords = p.getString("coords");
		long id = existsPoint(c, JSONHandler.getProperStopName(p), coords,
				type);

		// existsPoint returns -1 for no match, and real AUTOINCREMENT ids start at 1, so any
		// non-positive id means "insert needed".
		if (id <= 0) { // not exists
            ContentValues cv = new ContentValues();
            cv.put("POINT_TYPE", type);
            cv.put("POINT_NAME", JSONHandler.getProperStopName(p));
            cv.put("POINT_COORDS", coords);
            // The new id is read back through the same lookup instead of from insert's return
            // value, so the id always comes from the matching query.
            if (wd.insert(POINT_TABLE, null, cv) >= 0)
				id = existsPoint(c, JSONHandler.getProperStopName(p), coords,
						type);
			else
				id = -1;
		}
		return id;
	}

	/**
	 * Same find-or-insert flow as savePoint, keyed on both endpoints' display names and
	 * coordinates plus the type; -1 means the insert failed.
	 */
	public static long saveRoute(Context c, JSONObject from, JSONObject to,
			String type) throws JSONException {
		SQLiteDatabase wd = FavoritesAndHistory.getInstance(c)
				.getWritableDatabase();
		long id = existsRoute(c, from, to, type);

		if (id <= 0) {
			String from_coords, to_coords;
			if (from.has("wgs_coords"))
				from_coords = from.getString("wgs_coords");
			else
				from_coords = from.getString("coords");
			if (to.has("wgs_coords"))
				to_coords = to.getString("wgs_coords");
			else
				to_coords = to.getString("coords");
			ContentValues cv = new ContentValues();
			cv.put("ROUTE_TYPE", type);
			cv.put("FROM_NAME", JSONHandler.getProperStopName(from));
			cv.put("FROM_COORDS", from_coords);
			cv.put("TO_NAME", JSONHandler.getProperStopName(to));
			cv.put("TO_COORDS", to_coords);

			if (wd.insert(ROUTE_TABLE, null, cv) >= 0)
				id = existsRoute(c, from, to, type);
			else
				id = -1;
		}
		return id;
	}

	/**
	 * Exact-match lookup on all three columns, so the same place saved under two types yields two
	 * separate rows.
	 */
	public static long existsPoint(Context c, String name, String coords,
			String type) {
		SQLiteDatabase db = FavoritesAndHistory.getInstance(c)
				.getReadableDatabase();
		Cursor rq = db.rawQuery("SELECT POINT_ID FROM " + POINT_TABLE
				+ " WHERE POINT_NAME = ? AND POINT_COORDS = ? AND POINT_TYPE = ?", 
				new String[] {name, coords,type});
		try {
	
			// An empty result maps to -1, which the save methods treat as "not stored".
			if (!rq.moveToFirst())
				return -1;
			return (rq.getLong(rq.getColumnIndex("POINT_ID")));
		} finally {
			rq.close();
		}
	}

	/**
	 * Resolves coordinates with the same wgs_coords-then-coords rule as saveRoute, so a route
	 * saved from an object is found again from an equal object.
	 */
	public static long existsRoute(Context c, JSONObject from, JSONObject to,
			String type) throws JSONException {
		String from_coords, to_coords;
		if (from.has("wgs_coords"))
			from_coords = from.getString("wgs_coords");
		else
			from_coords = from.getString("coords");
		if (to.has("wgs_coords"))
			to_coords = to.getString("wgs_coords");
		else
			to_coords = to.getString("coords");
		SQLiteDatabase db = FavoritesAndHistory.getInstance(c)
				.getReadableDatabase();
		Cursor rq = db.rawQuery("SELECT ROUTE_ID FROM " + ROUTE_TABLE
				+ " WHERE FROM_NAME = ? AND FROM_COORDS = ? AND TO_NAME = ? AND TO_COORDS = ? AND ROUTE_TYPE = ?", 
				new String[] {JSONHandler.getProperStopName(from), from_coords, JSONHandler.getProperStopName(to), to_coords, type});
		try {
			if (!rq.moveToFirst())
				return -1;

			return (rq.getLong(rq.getColumnIndex("ROUTE_ID")));
		} finally {
			rq.close();
		}
	}

	/**
	 * Builds each result as JSON source from the column text; names go in quoted, so any name
	 * parses.
	 */
	public static ArrayList<JSONObject> getPoints(Context c, String type) {
		ArrayList<JSONObject> results = new ArrayList<JSONObject>();
		SQLiteDatabase db = FavoritesAndHistory.getInstance(c)
				.getReadableDatabase();
		Cursor rq = db.rawQuery("SELECT POINT_ID, POINT_NAME,POINT_COORDS FROM "
				+ POINT_TABLE + " WHERE POINT_TYPE = ? ", new String[] { type });

		// A row whose built text fails to parse is logged and skipped, so the list can be shorter
		// than the matching row count.
		for (boolean move = rq.moveToFirst(); move; move = rq.moveToNext()) {
			String obj = "{ name:"
					+ JSONObject.quote(rq.getString(rq.getColumnIndex("POINT_NAME")))
					+ ",id:"
					+ rq.getString(rq.getColumnIndex("POINT_ID"))
					+ ",coords:\""
					+ rq.getString(rq.getColumnIndex("POINT_COORDS")) + "\"}";
			JSONObject jobj;

			try {
				jobj = new JSONObject(obj);
				results.add(jobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		rq.close();
		return results;
	}

	/**
	 * Returns one object per route of the given type, shaped as {id, from:{name, coords},
	 * to:{name, coords}}; the endpoint objects carry no id of their own.
	 */
	public static ArrayList<JSONObject> getRoutes(Context c,
			String type) {
		ArrayList<JSONObject> results = new ArrayList<JSONObject>();
		SQLiteDatabase db = FavoritesAndHistory.getInstance(c)
				.getReadableDatabase();
		Cursor rq = db
				.rawQuery(
						"SELECT ROUTE_ID, FROM_NAME, TO_NAME, FROM_COORDS, TO_COORDS FROM "
								+ ROUTE_TABLE + " WHERE ROUTE_TYPE = ? ",
						new String[] { type });

		for (boolean move = rq.moveToFirst(); move; move = rq.moveToNext()) {
			String obj = "{ name:"
					+ JSONObject.quote(rq.getString(rq.getColumnIndex("FROM_NAME")))
					+ ",coords:\""
					+ rq.getString(rq.getColumnIndex("FROM_COORDS")) + "\"}";
			String fromObj = obj;
			obj = "{ name:" + JSONObject.quote(rq.getString(rq.getColumnIndex("TO_NAME")))
					+ ",coords:\""
					+ rq.getString(rq.getColumnIndex("TO_COORDS")) + "\"}";
			String toObj = obj;
			// The two endpoint strings are nested unquoted, so they parse as child objects rather
			// than strings.
			obj = "{ id:" + rq.getString(rq.getColumnIndex("ROUTE_ID"))
					+ ",from:" + fromObj + ",to:" + toObj + "}";

			JSONObject jobj;

			try {
				jobj = new JSONObject(obj);
				results.add(jobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		rq.close();
		return results;
	}

	/**
	 * Removes every point of one type from POINTS only; routes, stops and lines are untouched.
	 */
	public static void deleteAll(Context c, String type) {
		SQLiteDatabase db = FavoritesAndHistory.getInstance(c)
				.getWritableDatabase();
		db.delete(POINT_TABLE, "POINT_TYPE = ? ", new String[] {type});
	}

	/**
	 * Deletes by id from POINTS only; route ids live in a separate sequence and need
	 * deleteIDRoute.
	 */
	public static void deleteID(Context c, long id) {
		SQLiteDatabase db = FavoritesAndHistory.getInstance(c)
				.getWritableDatabase();
		db.delete(POINT_TABLE, "POINT_ID = ? ", new String[] { id + "" });
	}

	/**
	 * Removes every route of one type from ROUTES only.
	 */
	public static void deleteAllRoute(Context c, String type) {
		SQLiteDatabase db = FavoritesAndHistory.getInstance(c)
				.getWritableDatabase();
		db.delete(ROUTE_TABLE, "ROUTE_TYPE = ? ", new String[] {type});
	}

	public static void deleteIDRoute(Context c, long id) {
		SQLiteDatabase db = FavoritesAndHistory.getInstance(c)
				.getWritableDatabase();
		db.delete(ROUTE_TABLE, "ROUTE_ID = ? ", new String[] { id + "" });
	}

	/**
	 * Returns null when no row has this id; unlike the list readers, a parse failure here
	 * propagates as JSONException.
	 */
	public static JSONObject getPoint(Context c, long id) throws JSONException {
		SQLiteDatabase db = FavoritesAndHistory.getInstance(c)
				.getReadableDatabase();
		Cursor rq = db.rawQuery("SELECT POINT_ID, POINT_NAME, POINT_COORDS FROM "
				+ POINT_TABLE + " WHERE POINT_ID = ? ", new String[] {  id + "" });
		try {
			if (!rq.moveToFirst())
				return null;
			String obj = "{ name:"
					+ JSONObject.quote(rq.getString(rq.getColumnIndex("POINT_NAME")))
					+ ",id:"
					+ rq.getString(rq.getColumnIndex("POINT_ID"))
					+ ",coords:\""
					+ rq.getString(rq.getColumnIndex("POINT_COORDS")) + "\"}";
			return new JSONObject(obj);
		} finally {
			rq.close();
		}
	}
	
	/**
	 * Reads every stored stop, with no type filter, as {name, id, coords, code, shortCode}; rows
	 * that fail to parse are logged and skipped.
	 */
	public static ArrayList<JSONObject> getStops(Context c) {
		JSONObject jobj;
		String obj;
		ArrayList<JSONObject> results = new ArrayList<JSONObject>();
		Cursor rq = FavoritesAndHistory.getInstance(c).getReadableDatabase()
			.rawQuery("SELECT STOP_ID, STOP_NAME,STOP_COORDS,STOP_CODE,STOP_SHORT_CODE FROM "+STOP_TABLE, 
					null);
		for (boolean move = rq.moveToFirst(); move; move = rq.moveToNext()) {
			obj = "{ name:"
					+ JSONObject.quote(rq.getString(rq.getColumnIndex("STOP_NAME")))
					+ ",id:"
					+ rq.getString(rq.getColumnIndex("STOP_ID"))
					+ ",coords:\""
					+ rq.getString(rq.getColumnIndex("STOP_COORDS"))+ "\",code:\""
					+ rq.getString(rq.getColumnIndex("STOP_CODE"))+ "\",shortCode:\""
					+ rq.getString(rq.getColumnIndex("STOP_SHORT_CODE")) + "\"}";
			try {
				jobj = new JSONObject(obj);
				results.add(jobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
		rq.close();
		return results;
	}
	
	/**
	 * Stores a stop once per name, coordinates, code and short code, returning its id, or -1 if
	 * the insert fails.
	 */
	public static long saveStop(Context c, JSONObject p)
			throws JSONException {
		String coords, code, shortCode;
		SQLiteDatabase wd = FavoritesAndHistory.getInstance(c)
				.getWritableDatabase();
		long id = existsStop(c, p);

		if (id <= 0) {
			// Top-level keys win; otherwise the nested "details" object is read under different
			// names. For example, {code_short:"A1"} gives "A1", and {details:{shortCode:"A1"}}
			// gives the same value.
			if (p.has("code_short"))
				shortCode = p.getString("code_short");
			else
				shortCode = p.getJSONObject("details").getString("shortCode");
			if (p.has("code"))
				code = p.getString("code");
			else
				code = p.getJSONObject("details").getString("code");
			if (p.has("wgs_coords"))
				coords = p.getString("wgs_coords");
			else
				coords = p.getString("coords");		
		ContentValues cv = new ContentValues();
	
		cv.put("STOP_NAME", JSONHandler.getProperStopName(p));
		cv.put("STOP_COORDS", coords);
		cv.put("STOP_SHORT_CODE", shortCode);
		cv.put("STOP_CODE", code);

		if (wd.insert(STOP_TABLE, null, cv) >= 0)
			id = existsStop(c, p);
		else
			id = -1;
		}
		return id;
	}
	
	/**
	 * Uses the same key fallbacks as saveStop. A JSONException here is logged and reported as -1,
	 * and saveStop then throws when it reads the same missing key.
	 */
	public static long existsStop(Context c,  JSONObject p) {
		Cursor rq = null;String shortCode,code, coords;
		try {
			SQLiteDatabase db = FavoritesAndHistory.getInstance(c)
					.getReadableDatabase();
			if (p.has("code_short"))
				shortCode = p.getString("code_short");
			else
				shortCode = p.getJSONObject("details").getString("shortCode");
			if (p.has("code"))
				code = p.getString("code");
			else
				code = p.getJSONObject("details").getString("code");
			if (p.has("wgs_coords"))
				coords = p.getString("wgs_coords");
			else
				coords = p.getString("coords");
		
			 rq = db.rawQuery(
					"SELECT STOP_ID FROM " + STOP_TABLE
							+ " WHERE STOP_NAME=? AND STOP_COORDS=? "
							+ "AND STOP_CODE = ? AND STOP_SHORT_CODE = ?",
					 new String[] { JSONHandler.getProperStopName(p), coords, code, shortCode });
			if (rq.moveToFirst()) {
				return (rq.getLong(rq.getColumnIndex("STOP_ID")));
			}
			return -1;
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (rq != null)
				rq.close();
		}
		return -1;

	}
	
	public static void deleteIDStop(Context c, long id) {
		SQLiteDatabase db = FavoritesAndHistory.getInstance(c)
				.getWritableDatabase();
		db.delete(STOP_TABLE, "STOP_ID = ? ", new String[] { id + "" });
	}
	
	/**
	 * Clears the whole stops table.
	 */
	public static void deleteAllStop(Context c) {
		SQLiteDatabase db = FavoritesAndHistory.getInstance(c)
				.getWritableDatabase();
		db.delete(STOP_TABLE, null, null);
	}
	
	/**
	 * Each stored LINE_JSON text is spliced in as the value of "line", so results look like {id,
	 * line:{...}}; text that fails to parse drops that row.
	 */
	public static ArrayList<JSONObject> getLines(Context c) {
		JSONObject jobj;
		String obj;
		ArrayList<JSONObject> results = new ArrayList<JSONObject>();
		Cursor rq = FavoritesAndHistory.getInstance(c).getReadableDatabase()
			.rawQuery("SELECT LINE_ID, LINE_JSON FROM "+LINE_TABLE, null);
		for (boolean move = rq.moveToFirst(); move; move = rq.moveToNext()) {
			obj = "{ id:"
					+ rq.getString(rq.getColumnIndex("LINE_ID"))
					+ ",line:"
					+ rq.getString(rq.getColumnIndex("LINE_JSON"))+ "}";
			try {
				jobj = new JSONObject(obj);
				results.add(jobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
		rq.close();
		return results;
	}
	
	/**
	 * Stores the object's serialized text as LINE_JSON, once per distinct text, and returns its id
	 * or -1 on insert failure.
	 */
	public static long saveLine(Activity c, JSONObject p) {	
		SQLiteDatabase wd = FavoritesAndHistory.getInstance(c)
				.getWritableDatabase();
		long id = existsLine(c, p);
		if (id <= 0) {
			ContentValues cv = new ContentValues();
			cv.put("LINE_JSON", p.toString());
			if (wd.insert(LINE_TABLE, null, cv) >= 0)
				id = existsLine(c, p);
			else
				id = -1;
		}
		return id;
	}
	
	/**
	 * Matches only on identical serialized text, so the lookup depends on p.toString() producing
	 * the same string that saveLine stored.
	 */
	public static long existsLine(Context c, JSONObject p) {
		Cursor rq = null;
		try {
			SQLiteDatabase db = FavoritesAndHistory.getInstance(c)
					.getReadableDatabase();
			rq = db.rawQuery(
					"SELECT LINE_ID FROM "+LINE_TABLE+" WHERE LINE_JSON=?",
					new String[] { p.toString()});
			if (rq.moveToFirst()) {
				return (rq.getLong(rq.getColumnIndex("LINE_ID")));
			}
			return -1;
		} finally {
			if (rq != null)
				rq.close();
		}
	}
	
	public static void deleteIDLine(Context c, long id) {
		SQLiteDatabase db = FavoritesAndHistory.getInstance(c)
				.getWritableDatabase();
		db.delete(LINE_TABLE, "LINE_ID = ? ", new String[] { id + "" });
	}
	
	/**
	 * Clears the whole lines table.
	 */
	public static void deleteAllLine(Context c) {
		SQLiteDatabase db = FavoritesAndHistory.getInstance(c)
				.getWritableDatabase();
		db.delete(LINE_TABLE, null, null);
	}
}
