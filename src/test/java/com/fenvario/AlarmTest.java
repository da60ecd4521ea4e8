/*
 * Tests an alarm from a search through to its sounding. It runs a search, opens the bus list and
 * taps a route row, then sets an alarm from the details menu. It checks that the side menu's alarm
 * screen shows that route and that deleting the alarm clears both AlarmDB and AlarmManager. It
 * then sets an alarm for another route and fires it. The ringing popup must play the app's own
 * sound, vibrate and show the route until OK is pressed. alarmScreen and assertShowsRoute are the
 * helpers that read both screens.
 */
package com.fenvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prilatia.model.AlarmDB;
import com.welsavan.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The alarm set from the route details: the side menu's alarm screen, and the alarm going off.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	@Test
	public void alarmFromRouteDetailsShowsDeletesAndRings() throws Exception {
		StandIn.start();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		RouteSearchTest.field(search, R.id.from_location).setText("Pispalan valtatie 30");
		RouteSearchTest.field(search, R.id.to_location).setText("Teiskontie 35");
		search.findViewById(R.id.search_button).performClick();
		BusList list = Robolectric.buildActivity(BusList.class, RouteMapViewTest.next(search)).setup().get();
		// the last row leaves well ahead of now, so its alarm lies in the future
		ListView rows = (ListView) list.findViewById(R.id.busList);
		// getView with a null convertView builds a fresh row, and clicking it fills the details
		// menu with that row's route.
		rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).performClick();
		// The start time and the leg count act as the route's fingerprint, which is compared on
		// the alarm screens later; route_detail_content gets one child per leg.
		String start = ((TextView) RouteMapViewTest.inMenu(list, R.id.journey_start_time)).getText().toString();
		int legs = ((ViewGroup) RouteMapViewTest.inMenu(list, R.id.route_detail_content)).getChildCount();
		// The alarm button is fetched once and reused for the second alarm, because the menu is
		// refilled in place.
		View alarmButton = RouteMapViewTest.inMenu(list, R.id.route_alarm_button);
		AlarmManager am = (AlarmManager) list.getSystemService(Context.ALARM_SERVICE);

		// the side menu's alarm entry shows the saved alarm; its delete button cancels it
		alarmButton.performClick();
		// The ALARM_SET toast shows the alarm was stored; a failure would show ALARM_FAILED
		// instead.
		assertEquals(list.getString(R.string.ALARM_SET), ShadowToast.getTextOfLatestToast());
		AlarmPopup shown = alarmScreen(search);
		assertShowsRoute(shown, start, legs);
		shown.findViewById(R.id.alert_ok_button).performClick();
		// On this screen OK deletes the alarm, so the stored record, the scheduled AlarmManager
		// entry and the empty-state view are all checked.
		assertNull(AlarmDB.getAlarm(shown));
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
		assertEquals(View.VISIBLE, shown.findViewById(R.id.no_alarm).getVisibility());

		// set again for another route and going off: it leaves AlarmDB and the popup rings (the alarm
		// volume up and no system sounds here, so the app's own), vibrates and shows that route until OK
		rows.getAdapter().getView(rows.getAdapter().getCount() - 2, null, rows).performClick();
		String earlierStart = start;
		start = ((TextView) RouteMapViewTest.inMenu(list, R.id.journey_start_time)).getText().toString();
		legs = ((ViewGroup) RouteMapViewTest.inMenu(list, R.id.route_detail_content)).getChildCount();
		// Without this check, the later assertShowsRoute could pass on the first route's leftover
		// data.
		assertNotEquals(earlierStart, start);
		alarmButton.performClick();
		// Firing the next scheduled alarm sends its intent, and idling the main looper lets the
		// receiver handle it.
		shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(AlarmDB.getAlarm(list));
		// The intent that starts AlarmPopup is kept so that the same intent can build the ringing
		// popup below.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlarmPopup.class.getName(), started.getComponent().getClassName());

		List<DataSource> system = new ArrayList<DataSource>();
		for (int type : new int[] { RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE }) {
			system.add(DataSource.toDataSource(list, RingtoneManager.getDefaultUri(type)));
			ShadowMediaPlayer.addException(system.get(system.size() - 1), new IOException("no system sound"));
		}
		// Every other source reports a duration of 1000 ms, so Robolectric's player can prepare
		// and start it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		((AudioManager) list.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		// The sound setup has to come before this line, because the player is already STARTED once
		// setup finishes.
		AlarmPopup ringing = Robolectric.buildActivity(AlarmPopup.class, started).setup().get();
		ShadowMediaPlayer player = shadowOf(ringing.mMediaPlayer);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertFalse(system.contains(player.getDataSource()));
		Vibrator vibrator = (Vibrator) ringing.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertShowsRoute(ringing, start, legs);

		// OK has to stop the vibration and the sound and finish the popup, after which the side
		// menu's screen shows no alarm.
		ringing.findViewById(R.id.alert_ok_button).performClick();
		assertFalse(shadowOf(vibrator).isVibrating());
		assertFalse(ringing.mMediaPlayer.isPlaying());
		assertTrue(ringing.isFinishing());
		assertEquals(View.VISIBLE, alarmScreen(search).findViewById(R.id.no_alarm).getVisibility());
	}

	/** Opens the alarm screen from the search screen's side menu. */
	static AlarmPopup alarmScreen(SearchActivity search) {
		search.menu.findViewById(R.id.sidemenu_alarm).performClick();
		// getNextStartedActivity takes the intent that the side menu entry started, and the alarm
		// screen is built from it.
		return Robolectric.buildActivity(AlarmPopup.class, shadowOf(search).getNextStartedActivity()).setup().get();
	}

	/**
	 * Passes when the popup shows the same start time and leg count as the details menu, with its
	 * OK button visible.
	 */
	static void assertShowsRoute(AlarmPopup popup, String start, int legs) {
		assertEquals(start, ((TextView) popup.findViewById(R.id.journey_start_time)).getText().toString());
		assertEquals(legs, ((ViewGroup) popup.findViewById(R.id.route_detail_content)).getChildCount());
		assertEquals(View.VISIBLE, popup.findViewById(R.id.alert_ok_button).getVisibility());
	}
}
