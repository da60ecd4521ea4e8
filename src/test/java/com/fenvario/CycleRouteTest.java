/*
 * Runs a cycle route search through the real screens and checks what the map draws. It fills both
 * address fields of SearchActivity, picks the cycle toggle and starts the search. It then waits
 * for the map screen to be launched, builds RouteMapView from that same intent and reads the
 * polylines and markers from its SupportMapFragment.
 */
package com.fenvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.welsavan.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A cycle route search from SearchActivity, drawn on the map.
 */
@RunWith(RobolectricTestRunner.class)
public class CycleRouteTest {

	@Test
	public void cycleSearchDrawsThePathOnTheMap() {
		StandIn.start();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((TextView) search.findViewById(R.id.from_location).findViewById(R.id.location_text)).setText("Pispalan valtatie 30");
		((TextView) search.findViewById(R.id.to_location).findViewById(R.id.location_text)).setText("Teiskontie 35");
		// The transport toggles: bus, then cycle.
		((ViewGroup) search.findViewById(R.id.more_types)).getChildAt(1).performClick();
		// The search does not start the next screen at once, so the launch is waited for below
		// rather than read straight away.
		search.findViewById(R.id.search_button).performClick();

		// A one-element array lets the lambda hand out the intent it found, since a lambda can
		// only capture effectively final locals.
		final Intent[] started = new Intent[1];
		// Robolectric's getNextStartedActivity removes the intent it returns, so the intent is
		// kept from the poll that found it.
		StandIn.waitFor(() -> (started[0] = shadowOf(search).getNextStartedActivity()) != null);
		assertEquals(RouteMapView.class.getName(), started[0].getComponent().getClassName());
		// The default of 0 makes a missing extra fail the check instead of passing it.
		assertEquals(-1, started[0].getIntExtra("index", 0));

		RouteMapView map = Robolectric.buildActivity(RouteMapView.class, started[0]).setup().get();
		GoogleMap gMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		List<Polyline> path = gMap.getPolylines();
		assertFalse(path.isEmpty());
		// Start is the first point of the first polyline and end is the last point of the last
		// one, so the check covers the whole path however many pieces draw it.
		LatLng start = path.get(0).getPoints().get(0);
		List<LatLng> last = path.get(path.size() - 1).getPoints();
		LatLng end = last.get(last.size() - 1);
		assertEquals(61.5045, start.latitude, 1e-9);
		assertEquals(23.7180, start.longitude, 1e-9);
		assertEquals(61.5055, end.latitude, 1e-9);
		assertEquals(23.8100, end.longitude, 1e-9);
		assertEquals(2, gMap.getMarkers().size());
	}
}
