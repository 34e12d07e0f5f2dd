/*
 * Robolectric tests of the alert list, its detail page and the background notifier, with the
 * show's timezone stored by Show.record. The setup writes five alerts: three past ones over two
 * days, one in the future and one with android set to 0; one of the past ones starts read. The
 * tests check which alerts are listed and in what order, day headers in the show's zone, bold
 * titles for unread alerts, the mark-all-read action, translated exhibitor links and which alert
 * the service posts.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
	/**
	 * Rowids of the three alerts the list shows.
	 */
	long newest, older, oldest;

	@Before
	public void alerts() throws Exception {
		Show.record("{\"timezone\":\"UTC\"}");
		long day = 1368522000L; // 2013-05-14 09:00 UTC
		newest = Show.fm("conferenceAlerts", "serverId", "a3", "status", "Shuttle leaves", "description", "From gate 2", "date", day + 7200, "fromExhibitorId", "e1");
		older = Show.fm("conferenceAlerts", "serverId", "a2", "status", "Doors open", "description", "Hall A", "date", day);
		oldest = Show.fm("conferenceAlerts", "serverId", "a1", "status", "Welcome", "description", "Hello", "date", day - 2 * 86400);
		// Dated in the future, so neither the list nor the service picks it up.
		Show.fm("conferenceAlerts", "serverId", "a4", "status", "Not yet", "date", Show.hoursFromNow(5));
		// android 0 keeps this past alert off the list and out of notifications.
		Show.fm("conferenceAlerts", "serverId", "a5", "status", "Other phones", "date", day, "android", 0);
		// Only a2 starts read, so a3 and a1 start unread.
		Show.user("userReadAlerts", "alertServerId", "a2", "read", 1);
	}

	/**
	 * True when the row title uses the default bold face, the mark of an unread alert.
	 */
	private boolean bold(ListView list, int position) {
		TextView title = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.list_complex_title);
		return title.getTypeface() == Typeface.defaultFromStyle(Typeface.BOLD);
	}

	@Test
	public void listsPastAlertsByDayWithUnreadOnesMarked() {
		Alerts alerts = Robolectric.buildActivity(Alerts.class).setup().get();
		ListView list = alerts.getListView();
		// Two day headers and three alerts, newest first; a4 and a5 are left out.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Tuesday, May 14, 2013", list.getAdapter().getItem(0));
		assertEquals("Sunday, May 12, 2013", list.getAdapter().getItem(3));
		TextView first = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.list_complex_title);
		assertEquals("Shuttle leaves", first.getText().toString());
		// Row 1 is unread a3 and is bold; row 2 is read a2 and is not.
		assertTrue(bold(list, 1));
		assertFalse(bold(list, 2));

		// Row 4 is the oldest alert, under the second header.
		Show.click(list, 4);
		Intent opened = shadowOf(alerts).getNextStartedActivity();
		assertEquals(AlertDetail.class.getName(), opened.getComponent().getClassName());
		assertEquals(oldest, opened.getLongExtra("id", 0));
	}

	@Test
	public void sectionsAreTheShowsDays() throws Exception {
		// Storing Tokyo as the show's zone while the device runs on UTC shows that headers follow
		// the show's zone, not the device's.
		Show.record("{\"timezone\":\"Asia/Tokyo\"}");
		TimeZone device = TimeZone.getDefault();
		// Restored in finally so later tests keep the original default zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			Show.fm("conferenceAlerts", "serverId", "t1", "status", "Room change", "date", 1433890800L); // Wed 2015-06-10 08:00 in Tokyo
			Show.fm("conferenceAlerts", "serverId", "t2", "status", "Lens fitting", "date", 1433811600L); // Tue 2015-06-09 10:00
			Show.fm("conferenceAlerts", "serverId", "t3", "status", "Last year", "date", 1402275600L); // Mon 2014-06-09 10:00
			ListView list = Robolectric.buildActivity(Alerts.class).setup().get().getListView();
			// Each alert gets its own day header, so headers fall at 0, 2 and 4; the setup's older
			// alerts come after these.
			assertEquals("Wednesday, June 10, 2015", list.getAdapter().getItem(0));
			assertEquals("Tuesday, June 9, 2015", list.getAdapter().getItem(2));
			assertEquals("Monday, June 9, 2014", list.getAdapter().getItem(4));
		} finally {
			TimeZone.setDefault(device);
		}
	}

	@Test
	public void aRecycledRowShowsItsOwnDateAndMarker() {
		ListView list = Robolectric.buildActivity(Alerts.class).setup().get().getListView();
		// Row 1's view is recycled to draw row 2, so it must show a2's time and the blank marker
		// of a read alert rather than a3's.
		View row = list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list);
		assertEquals("Tuesday, May 14 09:00 AM", ((TextView) row.findViewById(R.id.list_complex_caption)).getText().toString());
		assertEquals(R.raw.blankalert, shadowOf(((ImageView) row.findViewById(R.id.button)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void marksAllAsReadFromTheBar() {
		Alerts alerts = Robolectric.buildActivity(Alerts.class).setup().get();
		// The bar action asks for confirmation, and the positive answer marks every listed alert
		// read.
		Show.tap((ActionBar) alerts.findViewById(R.id.action_bar), 470);
		Show.answer(DialogInterface.BUTTON_POSITIVE);
		ListView list = alerts.getListView();
		assertFalse(bold(list, 1));
		assertFalse(bold(list, 4));
		// The read marks land in user.db and the alertsUpdated preference is set.
		assertTrue(UserDatabase.queryHasResults(Show.ctx(), "SELECT rowid FROM userReadAlerts WHERE alertServerId = 'a3' AND read = 1", null));
		assertTrue(Show.ctx().getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("alertsUpdated", false));
	}

	@Test
	public void detailShowsTheAlertMarksItReadAndLinksItsExhibitor() {
		long exhibitor = Show.fm("exhibitors", "serverId", "e1", "name", "Acme Pharma");
		// A French name for the exhibitor, chosen by the language preference set next.
		Show.fm("translations", "type", "exhibitor", "objectId", exhibitor, "language", "fr", "field", "name", "value", "Acme Pharmacie");
		Show.ctx().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("language", "fr").commit();
		AlertDetail detail = Robolectric.buildActivity(AlertDetail.class, new Intent().putExtra("id", newest)).setup().get();
		String page = Show.page(detail.webView);
		assertTrue(page, page.contains("<h1>Shuttle leaves</h1>"));
		assertTrue(page, page.contains("From gate 2"));
		// The link uses the exhibitor's serverId, while the translation is looked up by its rowid.
		assertTrue(page, page.contains("href=\"fipcongress2013://exhibitor?exhibitor=e1\""));
		assertTrue(page, page.contains(">Acme Pharmacie</a>"));
		// Opening the detail writes the read mark for that alert.
		assertTrue(UserDatabase.queryHasResults(Show.ctx(), "SELECT rowid FROM userReadAlerts WHERE alertServerId = 'a3' AND read = 1", null));
	}

	@Test
	public void detailOfAnAlertWhoseExhibitorIsGoneLinksNone() {
		String page = Show.page(Robolectric.buildActivity(AlertDetail.class, new Intent().putExtra("id", newest)).setup().get().webView);
		assertTrue(page, page.contains("<h1>Shuttle leaves</h1>"));
		assertFalse(page, page.contains("exhibitor?exhibitor=e1"));
	}

	@Test
	public void serviceNotifiesTheNewestUnreadAlertAndItsTapSyncs() {
		// With a3 read, the newest unread listed alert is a1; a2 is read and a4 lies in the
		// future.
		Show.user("userReadAlerts", "alertServerId", "a3", "read", 1);
		AlertService service = Robolectric.buildIntentService(AlertService.class).create().get();
		service.onHandleIntent(new Intent());
		NotificationManager manager = (NotificationManager) Show.ctx().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(manager).getNotification(0);
		assertNotNull(posted);
		assertEquals("Welcome", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The notification's tap opens the launch screen with force_sync set.
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(LaunchScreen.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("force_sync", false));
	}

	@Test
	public void serviceNotifiesAnAlertWithoutADescription() {
		// Newer than a3 and unread, so it is the one posted even without a description, titled by
		// its status.
		Show.fm("conferenceAlerts", "serverId", "a6", "status", "Lunch is served", "date", 1368522000L + 10800);
		Robolectric.buildIntentService(AlertService.class).create().get().onHandleIntent(new Intent());
		NotificationManager manager = (NotificationManager) Show.ctx().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Lunch is served", shadowOf(manager).getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void serviceStaysQuietWhenEveryAlertIsRead() {
		// With every listed alert read, nothing is posted and getNewestAlert returns null.
		Show.user("userReadAlerts", "alertServerId", "a3", "read", 1);
		Show.user("userReadAlerts", "alertServerId", "a1", "read", 1);
		Robolectric.buildIntentService(AlertService.class).create().get().onHandleIntent(new Intent());
		NotificationManager manager = (NotificationManager) Show.ctx().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(manager).size());
		assertNull(SyncEngine.getNewestAlert(Show.ctx()));
	}
}
