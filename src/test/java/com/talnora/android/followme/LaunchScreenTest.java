/*
 * Drives the launch menu under Robolectric. One test checks that the alerts entry, read at menu
 * position 5, lowers its count after an alert's detail screen has been open for five simulated
 * seconds, and that the viewing time is written to the action log. The other clicks each of the
 * first eleven menu positions in turn, checks which screen each click starts, and then builds that
 * screen from the captured intent.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchScreenTest {

	@Test
	public void theAlertsEntryRecountsWhenAlertsAreReadAndShowingsAreLogged() {
		long alert = Show.fm("conferenceAlerts", "serverId", "a1", "status", "Welcome", "date", Show.hoursFromNow(-1));
		Show.fm("conferenceAlerts", "serverId", "a2", "status", "Lunch", "date", Show.hoursFromNow(-2));
		// Stores a lastSync preference of 1 before the launch screen is built; the menu text
		// expected below assumes this value is already set.
		Show.ctx().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putLong("lastSync", 1L).commit();
		ActivityController<LaunchScreen> launch = Robolectric.buildActivity(LaunchScreen.class, new Intent()).setup();
		// Position 5 is the alerts entry, the same as index 5 of the sections array in the other
		// test.
		assertEquals("Alerts (2)", launch.get().getListView().getAdapter().getItem(5));
		// The launch screen is paused before the detail opens and resumed afterward, as it would
		// be in real use, so the second check sees what the screen recomputes on resume rather
		// than its first rendering.
		launch.pause();
		ActivityController<AlertDetail> detail = Robolectric.buildActivity(AlertDetail.class, new Intent().putExtra("id", alert)).setup();
		// Advances the main looper's clock by five seconds while the detail is showing; the log
		// query below requires seconds = 5, so any other idle time fails it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		detail.pause();
		launch.resume();
		assertEquals("Alerts (1)", launch.get().getListView().getAdapter().getItem(5));
		// The log row is keyed by the alert's serverId a1, not by the row id passed to the detail
		// screen.
		assertTrue(UserDatabase.queryHasResults(Show.ctx(), "SELECT rowid FROM actionLog WHERE action = 'Alert Detail' AND objectId = 'a1' AND seconds = 5", null));
	}

	@Test
	public void eachMenuEntryOpensItsSection() throws Exception {
		Show.record("{\"session_types\":{}}");
		long session = Show.fm("sessions", "serverId", "se1", "title", "Opening");
		Show.fm("schedules", "serverId", "sc1", "sessionId", session, "date", Show.hoursFromNow(24), "duration", 60);
		Show.fm("conferenceAlerts", "serverId", "a1", "status", "Welcome", "date", Show.hoursFromNow(-1));
		Show.ad("ads", "type", "coupon", "live", 1, "bannerImageURL", "http://ads.example/1.png");

		LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class, new Intent()).setup().get();
		ListView menu = launch.getListView();
		assertEquals("Alerts (1)", menu.getAdapter().getItem(5));

		// The order must follow the menu positions and LaunchScreen.ACTIONS: entry i is expected
		// to start sections[i], with Alerts at 5.
		Class<?>[] sections = { Events.class, Speakers.class, AbstractsList.class, Exhibitors.class, People.class, Alerts.class,
				Leads.class, Library.class, LocalBusinesses.class, SpecialOffers.class, MyProfile.class };
		ShadowActivity shadow = shadowOf(launch);
		for (int i = 0; i < sections.length; i++) {
			Show.click(menu, i);
			// getNextStartedActivity removes the captured intent, so each pass sees only the
			// intent its own click started; null means the click started nothing.
			Intent opened = shadow.getNextStartedActivity();
			// The ACTIONS label is the failure message, so a failure names the entry that did not
			// open.
			assertNotNull(LaunchScreen.ACTIONS[i], opened);
			assertEquals(sections[i].getName(), opened.getComponent().getClassName());
			@SuppressWarnings("unchecked")
			Activity screen = Robolectric.buildActivity((Class<Activity>) sections[i], opened).setup().get();
			// Runs posted main-thread work, so anything the section schedules during setup has
			// executed before the check.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(screen.getWindow().getDecorView().getRootView() != null);
		}
	}
}
