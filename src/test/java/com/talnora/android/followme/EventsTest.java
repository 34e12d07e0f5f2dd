/*
 * Covers the Events schedule screen and the router that picks its entry screen. @Before records
 * UTC show settings with one session type and seeds five scheduled sessions whose times overlap,
 * share a day or fall on the next one. handleEventsAction chooses between a plain Events list,
 * TracksListActivity and TracksFilterActivity depending on how tracks cover the sessions, and the
 * other tests page through days, search and star sessions on the list built by open.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
	static final long DAY = 1368522000L; // 2013-05-14 09:00 UTC
	/**
	 * Row ids of schedules rows, not sessions; sessionOf maps one back to its session.
	 */
	long opening, keynote, lunch, closing, workshop;

	@Before
	public void schedule() throws Exception {
		// session_types maps Workshops to 2, so only the Compounding session has that type and the
		// rest have type 0.
		Show.record("{\"timezone\":\"UTC\",\"session_types\":{\"Workshops\":\"2\"}}");
		opening = schedule("Opening", "Welcome words", DAY, 60, 0);
		// Keynote starts 1800 s, half an hour, into Opening's hour, which is the clash
		// starsASessionAndWarnsOfAClash expects.
		keynote = schedule("Keynote", "Pharmacy futures", DAY + 1800, 60, 0);
		lunch = schedule("Lunch", "Hall B", DAY + 7200, 45, 0);
		closing = schedule("Closing keynote", "Farewell", DAY + 86400, 30, 0);
		workshop = schedule("Compounding", "Lab 1", DAY, 90, 2);
	}

	private long schedule(String title, String description, long date, int minutes, Integer type) {
		long session = Show.fm("sessions", "serverId", "se-" + title, "title", title, "description", description, "typeId", type);
		// Returns the schedule row id, which is what the list rows and the detail intent carry.
		return Show.fm("schedules", "serverId", "sc-" + title, "sessionId", session, "date", date, "duration", minutes, "locationDescription", "Hall A");
	}

	private Events open(HashMap<String, String> parameters) {
		return Robolectric.buildActivity(Events.class, Events.handleEventsAction(Show.ctx(), parameters)).setup().get();
	}


	@Test
	public void routesByTracksAndTrackTypes() {
		HashMap<String, String> none = new HashMap<String, String>();
		Intent plain = Events.handleEventsAction(Show.ctx(), none);
		assertEquals(Events.class.getName(), plain.getComponent().getClassName());
		// With no tracks the router opens Events directly with type "0".
		assertEquals("0", plain.getStringExtra("type"));

		long topic = Show.fm("tracks", "serverId", "t1", "trackType", "Topic");
		Show.fm("trackSessions", "trackId", topic, "sessionId", sessionOf(opening));
		// One track type covering a session yields TracksListActivity for that type.
		Intent covering = Events.handleEventsAction(Show.ctx(), none);
		assertEquals(TracksListActivity.class.getName(), covering.getComponent().getClassName());
		assertEquals("Topic", covering.getStringExtra("trackType"));

		long level = Show.fm("tracks", "serverId", "t2", "trackType", "Level");
		Show.fm("trackSessions", "trackId", level, "sessionId", sessionOf(keynote));
		// A second track type switches the router to TracksFilterActivity.
		assertEquals(TracksFilterActivity.class.getName(), Events.handleEventsAction(Show.ctx(), none).getComponent().getClassName());

		HashMap<String, String> workshops = new HashMap<String, String>();
		workshops.put("type", "Workshops");
		long lab = Show.fm("tracks", "serverId", "t3", "trackType", "Lab");
		Show.fm("trackSessions", "trackId", lab, "sessionId", sessionOf(workshop));
		// The type name resolves through session_types to "2", and the Lab track covers those
		// sessions, so the router stays on Events with t3 in the selectedTracks map under key t3.
		Intent typed = Events.handleEventsAction(Show.ctx(), workshops);
		assertEquals(Events.class.getName(), typed.getComponent().getClassName());
		assertEquals("2", typed.getStringExtra("type"));
		assertEquals("t3", ((Map<?, ?>) typed.getSerializableExtra("selectedTracks")).get("t3"));
	}

	@Test
	public void theDefaultTypesOneTrackOfNegativeTypeSessionsListsItsTrack() {
		long posters = Show.fm("tracks", "serverId", "t9", "trackType", "Walk");
		// Only the type -1 Posters session has a track here, so the default route still lists that
		// track's type.
		Show.fm("trackSessions", "trackId", posters, "sessionId", sessionOf(schedule("Posters", "Hall C", DAY, 60, -1)));
		Intent route = Events.handleEventsAction(Show.ctx(), new HashMap<String, String>());
		assertEquals(TracksListActivity.class.getName(), route.getComponent().getClassName());
		assertEquals("Walk", route.getStringExtra("trackType"));
	}

	@Test
	public void aShowWithoutSchedulesOpensAnEmptyList() {
		// With every schedule gone the list opens empty instead of failing.
		FMDatabase.getDatabase(Show.ctx()).execSQL("DELETE FROM schedules");
		assertEquals(0, open(new HashMap<String, String>()).getListView().getAdapter().getCount());
	}

	private static long sessionOf(long schedule) {
		android.database.Cursor c = FMDatabase.getDatabase(Show.ctx()).rawQuery("SELECT sessionId FROM schedules WHERE rowid = ?", new String[] { Long.toString(schedule) });
		// The schedule row is expected to exist; moveToFirst's result is not checked.
		c.moveToFirst();
		long session = c.getLong(0);
		c.close();
		return session;
	}

	@Test
	public void pagesDaysInHourSections() {
		Events events = open(new HashMap<String, String>());
		ListView list = events.getListView();
		assertEquals("Tuesday, May 14", ((TextView) events.findViewById(R.id.dateText)).getText().toString());
		// Day one shows five rows: the 9am header, Opening, Keynote (30 minutes in), the 11am
		// header and Lunch (7200 s later). Compounding is left out because its type is not the
		// default 0.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("9am", list.getAdapter().getItem(0));
		assertEquals("Opening", Show.title(list, 1));
		assertEquals("Keynote", Show.title(list, 2));
		assertEquals("11am", list.getAdapter().getItem(3));
		// The left button is hidden on the first day and the right one on the last, which is the
		// next day here.
		assertEquals(View.INVISIBLE, events.findViewById(R.id.leftButton).getVisibility());

		events.findViewById(R.id.rightButton).performClick();
		assertEquals("Wednesday, May 15", ((TextView) events.findViewById(R.id.dateText)).getText().toString());
		assertEquals("Closing keynote", Show.title(events.getListView(), 1));
		assertEquals(View.INVISIBLE, events.findViewById(R.id.rightButton).getVisibility());
		assertEquals(View.VISIBLE, events.findViewById(R.id.leftButton).getVisibility());

		Show.click(events.getListView(), 1);
		Intent detail = shadowOf(events).getNextStartedActivity();
		assertEquals(EventDetail.class.getName(), detail.getComponent().getClassName());
		// The detail intent carries the schedule row id, not the session id.
		assertEquals(closing, detail.getLongExtra("id", 0));
	}

	@Test
	public void searchesAcrossDays() {
		Events events = open(new HashMap<String, String>());
		((EditText) events.findViewById(R.id.searchText)).setText("keynote");
		ListView list = events.getListView();
		assertEquals(View.GONE, events.findViewById(R.id.dateLayout).getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Keynote", Show.title(list, 0));
		assertEquals("Closing keynote", Show.title(list, 1));

		((EditText) events.findViewById(R.id.searchText)).setText("ke");
		assertEquals(View.VISIBLE, events.findViewById(R.id.dateLayout).getVisibility());
		// After a two-letter query the day view is back with its five rows.
		assertEquals(5, events.getListView().getAdapter().getCount());
	}

	@Test
	public void starsASessionAndWarnsOfAClash() {
		Events events = open(new HashMap<String, String>());
		ListView list = events.getListView();
		// getView with no recycled row builds a fresh row for position 1 whose star button acts on
		// Opening.
		list.getAdapter().getView(1, null, list).findViewById(R.id.button).performClick();
		assertTrue(UserDatabase.isScheduleBookmarked(Show.ctx(), opening));
		assertNull(ShadowToast.getLatestToast());

		list.getAdapter().getView(2, null, list).findViewById(R.id.button).performClick();
		assertTrue(UserDatabase.isScheduleBookmarked(Show.ctx(), keynote));
		// Keynote overlaps Opening, so starring it warns with Opening's span; starring Opening
		// first raised no toast.
		assertEquals("Your Schedule already contains Opening between 9:00 AM and 10:00 AM", ShadowToast.getTextOfLatestToast());

		list.getAdapter().getView(1, null, list).findViewById(R.id.button).performClick();
		// A second click on the same star removes the bookmark.
		assertTrue(!UserDatabase.isScheduleBookmarked(Show.ctx(), opening));
	}
}
