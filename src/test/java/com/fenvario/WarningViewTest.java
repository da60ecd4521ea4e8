/*
 * Walks from the SearchActivity side menu to WarningView and builds that activity from the started
 * intent. Once its loading dialog is hidden, the listed texts must equal NOTICES. The test then
 * points the process-wide warnings.url property at a closed local port, so a refresh must show a
 * NetworkException toast. The finally block restores the feed before the last refresh.
 */
package com.fenvario;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.prilatia.exceptions.NetworkException;
import com.welsavan.R;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The disruption notices, opened from the side menu, against the stand-in's disruption feed.
 */
@RunWith(RobolectricTestRunner.class)
public class WarningViewTest {

	/** The INFO line and the notices valid now (notice 3 has expired), in the device's language (English). */
	static final List<String> NOTICES = Arrays.asList("Disruption notices for public transport in Tampere.",
			"Line 3: roadworks on Hatanpään valtatie, the Hatanpää stop has moved 50 m south.",
			"Line 8 runs a diversion in Lentävänniemi in the evenings after 8 pm.");

	/**
	 * Reads every child of container in order as a TextView; a child of any other type would throw
	 * ClassCastException.
	 */
	static List<String> shown(WarningView view) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < view.container.getChildCount(); i++) {
			texts.add(((TextView) view.container.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	static void refreshAndWait(WarningView view) {
		view.getSupportActionBar().getCustomView().findViewById(R.id.menu_refresh).performClick();
		// Pins the dialog instance right after the click, so the wait follows that dialog even if
		// the field is reassigned later.
		Dialog loading = view.progressDialog;
		StandIn.waitFor(() -> !loading.isShowing());
	}

	@Test
	public void sideMenuShowsInfoAndDisruptionsRefreshesAndReportsNetworkErrors() throws Exception {
		StandIn.start();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		search.getSupportActionBar().getCustomView().findViewById(R.id.menu_slidemenu).performClick();
		search.menu.findViewById(R.id.sidemenu_warning).performClick();
		Intent started = shadowOf(search).getNextStartedActivity();
		assertEquals(WarningView.class.getName(), started.getComponent().getClassName());

		WarningView view = Robolectric.buildActivity(WarningView.class, started).setup().get();
		Dialog loading = view.progressDialog;
		StandIn.waitFor(() -> !loading.isShowing());
		assertEquals(NOTICES, shown(view));

		// Saved here to be restored below; System.setProperty throws NullPointerException on a
		// null value, so warnings.url must already be set.
		String feed = System.getProperty("warnings.url");
		int closedPort;
		// Port 0 lets the system pick a free port. The socket closes when the try ends, so nothing
		// listens on that port and connecting to it is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("warnings.url", "http://127.0.0.1:" + closedPort + "/");
		try {
			refreshAndWait(view);
		} finally {
			System.setProperty("warnings.url", feed);
		}
		// Compares against the message of a fresh NetworkException, so the expected text is not
		// written out here.
		assertEquals(new NetworkException().getMessage(), ShadowToast.getTextOfLatestToast());

		// Emptied first, so the final check proves the refresh refilled the list rather than
		// leaving old rows in place.
		view.container.removeAllViews();
		refreshAndWait(view);
		assertEquals(NOTICES, shown(view));
	}
}
