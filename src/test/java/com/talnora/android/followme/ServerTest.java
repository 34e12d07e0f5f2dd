/*
 * Drives the app's screens under Robolectric against a local ShowServer loaded with the sample
 * show. It checks both what lands in the app's databases and preferences and what the server
 * receives. start() starts that server, points the serverURL preference at it and makes AsyncTask
 * work run inline, and stop() shuts it down. Most tests sync first, and those that need an FMID
 * save a profile before anything else, because ShowServer refuses profile_picture, schedule and
 * friend requests for an id it has not registered. The badge and abstract tests swap the executor
 * to catch a screen before its background work finishes.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.talnora.android.followme.fipcongress2013.R;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import showserver.ShowServer;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	ShowServer server;
	SharedPreferences prefs;

	@Before
	public void start() throws Exception {
		// Every AsyncTask's background work then runs on the calling thread as soon as it is
		// executed, but its result is still posted to the main looper, which is why tests call
		// idle() before checking the screen.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		server = new ShowServer("stubs/server/sample-show.json");
		prefs = Show.ctx().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		// commit() stores the address before returning, and it must be in place before any
		// activity is built.
		prefs.edit().putString("serverURL", server.url()).commit();
	}

	@After
	public void stop() {
		server.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static int count(String table) {
		// count(*) always gives exactly one row, so moveToFirst cannot fail; the table name is
		// pasted straight into the SQL.
		android.database.Cursor c = FMDatabase.getDatabase(Show.ctx()).rawQuery("SELECT count(*) FROM " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void launchSyncsTheShowAndKeepsTheUsersOwnData() throws Exception {
		// The sample show does not have this row, so after the launch sync only the two exhibitors
		// the server sends remain, while the user database row below is kept.
		Show.fm("exhibitors", "serverId", "old", "name", "Gone Ltd");
		Show.user("userReadAlerts", "alertServerId", "a1", "read", 1);
		LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class, new Intent()).setup().get();
		idle();
		assertEquals(2, count("exhibitors"));
		assertFalse(FMDatabase.queryHasResults(Show.ctx(), "SELECT rowid FROM exhibitors WHERE serverId = 'old'", null));
		assertEquals("2", SyncEngine.getShowRecord(Show.ctx()).getJSONObject("session_types").optString("Workshops"));
		assertTrue(AdEngine.queryHasResults(Show.ctx(), "SELECT rowid FROM ads WHERE serverId = 'ad2'", null));
		assertEquals("Alerts (1)", launch.getListView().getAdapter().getItem(5));
		assertTrue(UserDatabase.queryHasResults(Show.ctx(), "SELECT rowid FROM userReadAlerts WHERE alertServerId = 'a1'", null));
		assertEquals(AlertService.class.getName(), shadowOf(launch.getApplication()).getNextStartedService().getComponent().getClassName());

		// getNextStartedService removes what it returns, so a second plain launch must start
		// nothing, and only a launch with force_sync starts AlertService again.
		Robolectric.buildActivity(LaunchScreen.class, new Intent()).setup();
		assertNull(shadowOf(launch.getApplication()).getNextStartedService());
		Robolectric.buildActivity(LaunchScreen.class, new Intent().putExtra("force_sync", true)).setup();
		assertEquals(AlertService.class.getName(), shadowOf(launch.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aSyncWithTheServerDownChangesNothing() {
		Show.fm("exhibitors", "serverId", "e9", "name", "Kept Ltd");
		server.stop();
		assertFalse(SyncEngine.sync(Show.ctx()));
		assertEquals(1, count("exhibitors"));
		assertFalse(prefs.contains("lastSync"));
	}

	/** Fills in and saves the profile in MyProfile, with the picture if one is given. */
	private static void saveProfile(Uri picture, byte[] image) {
		MyProfile screen = Robolectric.buildActivity(MyProfile.class).setup().get();
		((EditText) screen.findViewById(R.id.etfirstname)).setText("Ann");
		((EditText) screen.findViewById(R.id.lastname)).setText("Adams");
		((EditText) screen.findViewById(R.id.email)).setText("ann@lyon.example");
		if (picture != null) {
			pickPicture(screen, picture, image);
		}
		Show.tap((ActionBar) screen.findViewById(R.id.action_bar), 470);
	}

	private static void pickPicture(MyProfile screen, Uri picture, byte[] image) {
		screen.findViewById(R.id.profilePictureSelectButton).performClick();
		shadowOf(screen.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(image));
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture));
		Show.answer(DialogInterface.BUTTON_POSITIVE);
		// A ByteArrayInputStream is used up once read, so a fresh one is registered for the same
		// uri and a later open still gets all the bytes.
		shadowOf(screen.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(image));
	}

	@Test
	public void savingTheProfileSendsItAndItsPicture() {
		// Three arbitrary bytes, not a real image; ShowServer keeps the body exactly as posted, so
		// they must come back unchanged.
		byte[] image = { 9, 8, 7 };
		saveProfile(Uri.parse("content://media/internal/images/media/5"), image);
		String id = prefs.getString("FMID", null);
		assertEquals("Ann", server.profile(id).optString("first_name"));
		assertArrayEquals(image, server.picture(id));

		// With a picture already stored, the select button and a positive answer must leave none
		// on the server, and ShowServer removes a picture only on a DELETE.
		MyProfile again = Robolectric.buildActivity(MyProfile.class).setup().get();
		again.findViewById(R.id.profilePictureSelectButton).performClick();
		Show.answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(server.picture(id));
	}

	@Test
	public void aStarSendsTheScheduleToAFriendSharingOne() throws Exception {
		SyncEngine.sync(Show.ctx());
		saveProfile(null, null);
		Show.user("friends", "serverId", "at2", "shareSchedule", 1);
		Events events = Robolectric.buildActivity(Events.class, Events.handleEventsAction(Show.ctx(), new java.util.HashMap<String, String>())).setup().get();
		ListView list = events.getListView();
		list.getAdapter().getView(1, null, list).findViewById(R.id.button).performClick();
		// The second star comes 20 simulated seconds after the first. With it at time t, nothing
		// may be stored by t + SCHEDULE_DELAY − 1 s, yet one upload holding both ids must arrive
		// by t + SCHEDULE_DELAY, so the wait restarts at the last star.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		list.getAdapter().getView(3, null, list).findViewById(R.id.button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SyncEngine.SCHEDULE_DELAY - 1000));
		assertNull(server.schedule(prefs.getString("FMID", null)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("[\"sc1\",\"sc2\"]", server.schedule(prefs.getString("FMID", null)).toString());
	}

	@Test
	public void friendRequestsReachTheServerAndAnUnknownAttendeeIsRefused() {
		SyncEngine.sync(Show.ctx());
		saveProfile(null, null);
		PersonDetail cormac = Robolectric.buildActivity(PersonDetail.class, new Intent().putExtra("id", 2L)).setup().get();
		// Hands the page's link handler the friendrequest url as if the link were tapped; the
		// server logs it as the FMID, then >at2.
		shadowOf(cormac.webView).getWebViewClient().shouldOverrideUrlLoading(cormac.webView, "friendrequest");
		idle();
		assertEquals("Friend request sent", dialogMessage());
		assertEquals(prefs.getString("FMID", null) + ">at2", server.friendRequests().get(0));

		// ShowServer checks attendee ids against its own show file, not the app's database. This
		// local change therefore makes it answer 404 Unknown attendee, which appears as the dialog
		// message, and nothing more is logged.
		FMDatabase.getDatabase(Show.ctx()).execSQL("UPDATE people SET attendee_id = 'at9' WHERE rowid = 1");
		PersonDetail unknown = Robolectric.buildActivity(PersonDetail.class, new Intent().putExtra("id", 1L)).setup().get();
		shadowOf(unknown.webView).getWebViewClient().shouldOverrideUrlLoading(unknown.webView, "friendrequest");
		idle();
		assertEquals("Unknown attendee", dialogMessage());
		assertEquals(1, server.friendRequests().size());
	}

	private MyProfile linkBadge(String badge, String lastName) {
		MyProfile screen = Robolectric.buildActivity(MyProfile.class).setup().get();
		screen.findViewById(R.id.link_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.badge)).setText(badge);
		((EditText) dialog.findViewById(R.id.last_name)).setText(lastName);
		Show.answer(DialogInterface.BUTTON_POSITIVE);
		return screen;
	}

	@Test
	public void aBadgeLinksItsProfileAndAWrongOneIsRefused() {
		SyncEngine.sync(Show.ctx());
		// ShowServer matches the badge and the last name, ignoring case in the name. This pair
		// matches no badge, so the answer has error true and no company is saved.
		linkBadge("1001", "Smith");
		assertEquals("Your badge could not be linked. Please re-check your settings and try again.", dialogMessage());
		SharedPreferences profile = Show.ctx().getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
		assertNull(profile.getString("FM_Company", null));

		// The link is sent off the UI thread: pressing Link only hands it to the background.
		java.util.List<Runnable> background = new java.util.ArrayList<Runnable>();
		// From here each task is only queued until the test runs it, so the check after the link
		// proves nothing is saved before the background work.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		MyProfile screen = linkBadge("1001", "adams");
		assertNull(profile.getString("FM_Company", null));
		// Runs the link request on the test thread; idle() then delivers its posted result, and
		// the profile is saved with version 2.
		background.get(0).run();
		idle();
		assertEquals("Uni Lyon", profile.getString("FM_Company", null));
		assertEquals(2, profile.getInt("FM_Profile_Version", 0));
		// The screen shows the linked profile, and saving it keeps it.
		assertEquals("Ann", ((EditText) screen.findViewById(R.id.etfirstname)).getText().toString());
		// Tasks this save starts stay queued and never run, so the checks after it see only what
		// the save stores locally. The last name is the capitalised one from the badge record, not
		// the lower-case one typed.
		Show.tap((ActionBar) screen.findViewById(R.id.action_bar), 470);
		assertEquals("Uni Lyon", profile.getString("FM_Company", null));
		assertEquals("Adams", profile.getString("FM_Last_Name", null));
	}

	@Test
	public void abstractBodiesComeOnDemandAndAFailedDownloadShowsTheCachedOne() throws Exception {
		SyncEngine.sync(Show.ctx());
		FMDatabase.getDatabase(Show.ctx()).execSQL("UPDATE papers SET body = NULL");
		// The body is fetched off the UI thread: the screen opens before it comes.
		CountDownLatch send = new CountDownLatch(1);
		java.util.List<Thread> background = new java.util.ArrayList<Thread>();
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			// Each task waits on its own thread for the latch, at most 5 seconds, then runs even
			// if interrupted, so the activity finishes setup() before the body arrives.
			Thread thread = new Thread(() -> { try { send.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { } task.run(); });
			background.add(thread);
			thread.start();
		});
		AbstractDetail first = Robolectric.buildActivity(AbstractDetail.class, new Intent().putExtra("id", 1L)).setup().get();
		assertNull(shadowOf(first.webView).getLastLoadDataWithBaseURL());
		send.countDown();
		// join makes sure the fetch is done and its result posted, so idle() hands it to the
		// screen.
		background.get(0).join();
		idle();
		assertTrue(Show.page(first.webView).contains("Results from 40 pharmacies."));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The fetched body is stored with a checksum; ShowServer answers match, without a body,
		// when the sent body_crc32 equals the CRC32 of its own copy.
		assertTrue(FMDatabase.queryHasResults(Show.ctx(), "SELECT rowid FROM papers WHERE rowid = 1 AND body LIKE 'Low-dose%' AND length(bodyCRC32) > 0", null));
		AbstractDetail again = Robolectric.buildActivity(AbstractDetail.class, new Intent().putExtra("id", 1L)).setup().get();
		assertTrue(Show.page(again.webView).contains("Results from 40 pharmacies."));

		FMDatabase.getDatabase(Show.ctx()).execSQL("UPDATE papers SET body = 'Cached copy' WHERE rowid = 2");
		server.stop();
		// The server is stopped, so the fetch for row 2 fails and the page must fall back to the
		// body stored just above.
		AbstractDetail offline = Robolectric.buildActivity(AbstractDetail.class, new Intent().putExtra("id", 2L)).setup().get();
		idle();
		assertTrue(Show.page(offline.webView).contains("Cached copy"));
	}

	@Test
	public void lockedAbstractsAskForACodeThatIsRefused() throws Exception {
		// Written straight to the show file with no sync, so only this setting locks abstracts;
		// ShowServer's /unlock always answers 403.
		Show.record("{\"locked_features\":{\"abstracts\":true}}");
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		FMUriLauncher.launchUri(from, Uri.parse("fipcongress2013://abstracts"));
		assertNull(shadowOf(from).getNextStartedActivity());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This feature is locked. Please enter your unlock code.", shadowOf(ask).getMessage().toString());
		((EditText) shadowOf(ask).getView()).setText("FIP-2013-0000");
		Show.answer(DialogInterface.BUTTON_POSITIVE);
		idle();
		assertEquals("The unlock code was refused.", dialogMessage());
		assertFalse(AbstractsList.areAbstractsUnlocked(Show.ctx()));
	}
}
