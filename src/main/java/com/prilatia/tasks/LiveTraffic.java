/*
 * Polls a live bus position feed on a Timer thread, draws each bus inside the visible map area as
 * a rotated, labelled icon, and hands the batch to a Handler that swaps the markers on the map.
 * start() schedules the first fetch, and each handled message schedules the next, so polling runs
 * as a chain of single-shot tasks until running is cleared. The singleton holds the map, the
 * current markers, the viewport filter and the adaptive interval, which both threads use.
 */
package com.prilatia.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;

import com.prilatia.model.RouteInformation;
import com.prilatia.utilities.EntityParser;
import com.fenvario.RouteMapView;
import com.welsavan.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveTraffic {
	public static LiveTraffic instance = null;
	public static final String url = "http://lissu.tampere.fi/ajax_servers/busLocations.php";
	GoogleMap map;
	RouteMapView parent;

	volatile int interval;
	Timer timer;
	TrafficHandler thandler;
	boolean running = true;
	static Bitmap arrow = null;
	static Bitmap circle = null;
	/**
	 * time is when the fetch began; the handler drops any batch not newer than the last one it
	 * applied.
	 */
	private class MessageContainer {
		ArrayList<MarkerOptionsContainer> arr;
		long time;
	}
	private class MarkerOptionsContainer {
		Marker marker;
		float bearing;
		String code;
		MarkerOptions opt;
		Bitmap image;
		double x, y;
	}
	LatLngBounds bounds = null;
	ArrayList<MarkerOptionsContainer> buses;

	private static class TrafficHandler extends Handler {
		private long lastTime = -1;
		@Override
		public void handleMessage(Message msg) {
			if(!instance.running) {
				instance.timer.cancel();
				instance.timer.purge();
				instance.cleanBuses();
			}
			MessageContainer mCon = (MessageContainer)msg.obj;
			long startTime = System.currentTimeMillis();
			// A null container means the fetch failed, so the old markers stay and only the next
			// fetch is scheduled.
			if(mCon != null && mCon.time > lastTime) {
				lastTime = mCon.time;
				ArrayList<MarkerOptionsContainer> newBuses = new ArrayList<LiveTraffic.MarkerOptionsContainer>();
				MarkerOptionsContainer con;
				// Each new marker added removes the oldest old marker, so both sets briefly
				// overlap; cleanBuses after the loop removes old markers left over when the new
				// batch is smaller.
				for(int i = 0; i < mCon.arr.size(); ++i) {
					con = mCon.arr.get(i);
					con.marker = instance.map.addMarker(con.opt);
					newBuses.add(con);
					if(instance.buses.size() > 0){
						MarkerOptionsContainer oldBus = instance.buses.remove(0);
						oldBus.marker.remove();
						oldBus.image.recycle();
					}

				}
				instance.cleanBuses();
				instance.buses = newBuses;
			}
			long endTime = System.currentTimeMillis();
			// adapt the polling interval to the time spent updating the markers
			if(endTime - startTime > instance.interval / 3) {
				// For example, at 1000 ms an update taking 400 ms exceeds 333 and raises it to
				// 1300; at 3000 ms one taking 200 ms is below 1000 - 500 and lowers it to 2900.
				instance.interval += 300;

			}
			else if(endTime - startTime < instance.interval / 3 - 500) {
				instance.interval -= 100;
			}
			// Scheduling from here makes each fetch wait until the previous update is finished.
			if(instance.running) {
				instance.timer.schedule(instance.new TrafficFetch(), instance.interval);
			}
			else {
				instance.timer.cancel();
				instance.timer.purge();
				instance.cleanBuses();
			}
		}

	}

	/**
	 * Later calls rebind the shared instance to the given map and view; the handler and bitmaps
	 * come from the first call.
	 */
	public static synchronized LiveTraffic getInstance(GoogleMap gmap, RouteMapView parent){
		if(instance == null){
			instance = new LiveTraffic(gmap, parent);
		}
		else {
			instance.map = gmap;
			instance.parent = parent;
		}
		return instance;
	}

	private LiveTraffic(GoogleMap gmap, RouteMapView parent){
		map = gmap;
		this.parent = parent;
		// The Handler binds to the calling thread's Looper, so marker changes run there, not on
		// the Timer thread.
		thandler = new TrafficHandler();
		buses = new ArrayList<MarkerOptionsContainer>();
		LiveTraffic.arrow = BitmapFactory.decodeResource(parent.getResources(), R.drawable.bus_marker_arrow);
		LiveTraffic.circle = BitmapFactory.decodeResource(parent.getResources(), R.drawable.bus_marker_circle);
	}

	public void start(){
		running = true;
		// bounds is read before the first fetch so filtering applies at once; a new Timer is
		// needed because a cancelled Timer cannot schedule again.
		bounds = map.getProjection().getVisibleRegion().latLngBounds;
		interval = 1000;
		timer = new Timer();
		timer.schedule(new TrafficFetch(), interval);
		bounds = map.getProjection().getVisibleRegion().latLngBounds;
	}

	public void stop(){
		// The timer itself is cancelled by the handler when its next message arrives.
		running = false;
		instance.cleanBuses();
	}

	private class TrafficFetch extends TimerTask {
		@Override
		public void run() {
			try {
				MessageContainer mCon = new MessageContainer();
				mCon.time = System.currentTimeMillis();
				String jsonStr = EntityParser.resultFromEntity(System.getProperty("traffic.url", url), 1);
				JSONArray jsonArray = new JSONArray(jsonStr);
				MarkerOptionsContainer con;
				LatLng coor;
				mCon.arr = new ArrayList<LiveTraffic.MarkerOptionsContainer>();
				for(int i = 0; i < jsonArray.length(); ++i){
					con = new MarkerOptionsContainer();
					JSONObject bus = jsonArray.getJSONObject(i);
					con.code = bus.getString("lCode");
					con.x = Double.parseDouble(bus.getString("x"));
					con.y = Double.parseDouble(bus.getString("y"));
					coor = new LatLng(con.y, con.x);
					// Buses outside the visible bounds are skipped, and so is every bus when
					// either marker image failed to load.
					if(bounds == null || bounds.contains(coor) ) {
						con.opt = new MarkerOptions();
						if(circle != null && arrow != null){
							con.bearing = Float.parseFloat(bus.getString("bearing"));
							con.image = arrow.copy(Bitmap.Config.ARGB_8888, true);
							con.image.eraseColor(Color.TRANSPARENT);
							Canvas canvas = new Canvas(con.image);

							// A bearing of zero or less draws no arrow, only the circle and label.
							if(con.bearing > 0) {
								Matrix rotateMatrix = new Matrix();
								rotateMatrix.setRotate(con.bearing, canvas.getWidth()/2, canvas.getHeight()/2);
								canvas.drawBitmap(arrow, rotateMatrix, null);
							}

							canvas.drawBitmap(circle, 0, 0, null);

							Paint paint = new Paint();
							paint.setColor(RouteInformation.getColor(new JSONObject("{type:\"1\"}")));
							float tSize = 24.0f;
							// Longer codes shrink the text: three characters give 16, four give
							// 12.
							if(con.code.length() > 2) tSize = 2.0f* (tSize / con.code.length());
							paint.setTextSize(tSize);
							paint.setTextAlign(Paint.Align.CENTER);
							canvas.drawText(con.code, canvas.getWidth() / 2, canvas.getHeight() / 2 + 4.0f * tSize / 9.0f, paint);

							BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(con.image);
							con.opt.icon(icon);
							con.opt.position(coor);
							con.opt.anchor(0.5f, 0.5f);
							con.opt.flat(true);

							mCon.arr.add(con);
						}
					}
				}
				Message message = new Message();
				message.obj = mCon;
				thandler.sendMessage(message);
			}
			catch(Exception e) {
				// A null message is still sent so the handler reschedules and polling keeps going
				// after a failure.
				e.printStackTrace();
				Message message = new Message();
				message.obj = null;
				thandler.sendMessage(message);
			}
		}
	}


	private void cleanBuses() {
		for(MarkerOptionsContainer bus : buses) {
			try {
				bus.marker.remove();
				bus.image.recycle();
			} catch (Exception e) {
			}
		}
		buses.clear();
	}
	public void onCameraChange() {
		bounds = map.getProjection().getVisibleRegion().latLngBounds;
	}
}
