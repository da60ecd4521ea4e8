package com.fenvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.welsavan.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Route searches as a user runs them from SearchActivity, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteSearchTest {
	SearchActivity activity;

	@Before
	public void setUp() {
		StandIn.start();
		activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
	}

	static TextView field(SearchActivity activity, int location) {
		return (TextView) activity.findViewById(location).findViewById(R.id.location_text);
	}

	@Test
	public void typedAddressesOpenBusListWithRoutes() {
		field(activity, R.id.from_location).setText("Pispalan valtatie 30");
		field(activity, R.id.to_location).setText("Teiskontie 35");
		activity.findViewById(R.id.search_button).performClick();

		final Intent[] started = new Intent[1];
		StandIn.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(BusList.class.getName(), started[0].getComponent().getClassName());

		BusList list = Robolectric.buildActivity(BusList.class, started[0]).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.busList);
		assertTrue(rows.getAdapter().getCount() > 1);
		assertNotNull(rows.getAdapter().getItem(0));
	}
}
