package com.fenvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.welsavan.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Live bus positions on the map, from the stand-in's bus-location feed.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTrafficTest {
	/**
	 * The default time zone is JVM-wide, so it is kept here and restored after the test.
	 */
	TimeZone zone;

	@Before
	public void setUp() {
		StandIn.start();
		// The stand-in (in this JVM) runs buses from about 05:00 to 00:10 local time: a default time
		// zone in which it is now about midday keeps buses running whatever the wall clock says.
		zone = TimeZone.getDefault();
		// Epoch milliseconds count from UTC midnight, so this is the current UTC hour, 0 to 23.
		int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
		// The offset 12 - utcHour lies in -11..12, within what ZoneOffset accepts; at 18:xx UTC it
		// is -6, making local time 12:xx.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - utcHour)));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void liveBusesShowInVisibleAreaUntilTurnedOffOrLeft() throws Exception {
		RouteMapView view = RouteMapViewTest.open(new Intent(RuntimeEnvironment.getApplication(), RouteMapView.class).putExtra("index", -2));
		GoogleMap map = view.gMap;
		LatLngBounds area = map.getProjection().getVisibleRegion().latLngBounds;

		// Buses join or leave the area now and then: the map shows the count of the feed read just
		// before or just after its own.
		int before = busesIn(area);
		overlayEntry(view).performClick();
		StandIn.waitFor(() -> !map.getMarkers().isEmpty());
		int shown = map.getMarkers().size();
		int after = busesIn(area);
		// The message gives the counts if the map matches neither read.
		assertTrue(shown + " buses, feed " + before + "/" + after, shown == before || shown == after);
		for (Marker m : map.getMarkers())
			assertTrue(area.contains(m.getPosition()));

		// the entry now reads "off"; choosing it removes the buses and they do not come back
		TextView entry = overlayEntry(view);
		assertEquals(view.getString(R.string.live_traffic_off), entry.getText().toString());
		entry.performClick();
		// Turning off clears the markers at once; after settle they must still be gone, so a late
		// fetch may not restore them.
		assertTrue(map.getMarkers().isEmpty());
		settle();
		assertTrue(map.getMarkers().isEmpty());
		assertEquals(view.getString(R.string.live_traffic), overlayEntry(view).getText().toString());

		// turned on again, the buses follow the map: none where no line runs, then those of the area
		overlayEntry(view).performClick();
		StandIn.waitFor(() -> !map.getMarkers().isEmpty());
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(60.0, 24.0), new LatLng(60.1, 24.1)), 0));
		StandIn.waitFor(() -> map.getMarkers().isEmpty());
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(area, 0));
		StandIn.waitFor(() -> !map.getMarkers().isEmpty());
		// The bounds are read again, since fitting the camera to area need not give exactly area.
		LatLngBounds moved = map.getProjection().getVisibleRegion().latLngBounds;
		for (Marker m : map.getMarkers())
			assertTrue(moved.contains(m.getPosition()));

		// leaving the map stops it
		view.getSupportActionBar().getCustomView().findViewById(R.id.menu_map_back).performClick();
		assertTrue(view.isFinishing());
		settle();
		assertTrue(map.getMarkers().isEmpty());
	}

	/** Opens the overlay dialog and returns its live traffic entry. */
	static TextView overlayEntry(RouteMapView view) {
		view.getSupportActionBar().getCustomView().findViewById(R.id.overlay_map_options).performClick();
		return (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.live_traffic);
	}

	/** Lets a fetch that was under way when polling stopped arrive. */
	static void settle() throws InterruptedException {
		// About two seconds of real time, idling the main looper every 100 ms so results posted
		// from other threads run.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static int busesIn(LatLngBounds area) throws Exception {
		try (InputStream in = new URL(System.getProperty("traffic.url")).openStream()) {
			JSONArray buses = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			int n = 0;
			// The feed's y is the latitude, x the longitude.
			for (int i = 0; i < buses.length(); i++)
				if (area.contains(new LatLng(buses.getJSONObject(i).getDouble("y"), buses.getJSONObject(i).getDouble("x"))))
					n++;
			return n;
		}
	}
}
