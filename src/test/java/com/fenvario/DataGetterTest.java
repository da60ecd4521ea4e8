/*
 * Checks that map links opened with the app reach SearchActivity with the right ends. open
 * resolves a VIEW intent through the package manager and builds DataGetter with it. It then takes
 * the intent DataGetter started and builds SearchActivity from that. field reads the text inside
 * one of the two location widgets.
 */
package com.fenvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.welsavan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Map links opened with the app: DataGetter hands them to SearchActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class DataGetterTest {

	/** Opens the link as the system would and returns the SearchActivity it leads to. */
	static SearchActivity open(String link) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// Asserts that the manifest routes the link to DataGetter, so an intent filter that stops
		// matching fails here.
		assertEquals(DataGetter.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(view, 0).activityInfo.name);
		DataGetter getter = Robolectric.buildActivity(DataGetter.class, view).setup().get();
		// Read without waiting: DataGetter must have started SearchActivity during its own setup.
		Intent started = shadowOf(getter).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(SearchActivity.class, started).setup().get();
	}

	static String field(SearchActivity search, int location) {
		return ((TextView) search.findViewById(location).findViewById(R.id.location_text)).getText().toString();
	}

	@Test
	public void startAndDestinationAddressesFillBothFields() {
		SearchActivity search = open("http://maps.google.com/maps?saddr=Pispalan+valtatie+30&daddr=Teiskontie+35");
		assertEquals("Pispalan valtatie 30", field(search, R.id.from_location));
		assertEquals("Teiskontie 35", field(search, R.id.to_location));
		// Text from saddr only fills the field; no location is set for the from end.
		assertFalse(search.locationViewHandlerFrom.isLocationSet());
	}

	@Test
	public void pointLinkSetsTheDestination() throws Exception {
		SearchActivity search = open("https://maps.google.com/maps?q=loc:61.5045,23.718");
		assertEquals(search.getString(R.string.RETRIEVED), field(search, R.id.to_location));
		// Longitude is stored first: q=loc:61.5045,23.718 gives coords 23.718,61.5045.
		assertEquals("23.718,61.5045", search.sp.getTo().getString("coords"));
	}
}
