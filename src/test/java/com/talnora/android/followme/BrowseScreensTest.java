/*
 * Drives the browsing screens end to end under Robolectric. Each test seeds rows through Show,
 * asks a handle…Action router for its starting intent, builds that screen, taps list rows and
 * follows the intents they start to the next screen, then checks row counts and titles. open, tap
 * and item are the steps shared by every test: open builds whatever activity an intent names and
 * drains the main looper, tap returns the intent a row click started, and item reads one field of
 * a Map-backed row. papers and exhibitors seed the fixture rows that several tests share.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BrowseScreensTest {
	/**
	 * Empty parameter map handed to routers when a test wants the default route; it is one static
	 * instance shared by all tests, so nothing may be put into it.
	 */
	static final HashMap<String, String> NONE = new HashMap<String, String>();

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Intent intent) throws Exception {
		// The class comes from the intent's component name at run time, so the cast is unchecked.
		// The caller's target type must match that activity or the assignment throws
		// ClassCastException, and an intent without a component fails with a NullPointerException
		// here.
		T screen = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		// Runs everything posted to the main looper during setup, so list content loaded after
		// onCreate is in place before the caller asserts on it.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static Intent tap(Activity screen, ListView list, int position) {
		Show.click(list, position);
		// Takes the next queued started intent off the shadow's queue, so each tap must be
		// followed by exactly one read or later reads get stale intents; null if the click started
		// nothing.
		return shadowOf(screen).getNextStartedActivity();
	}

	private static Object item(ListView list, int position, String key) {
		// Only rows whose adapter item is a Map can be read this way; a header row with another
		// item type throws ClassCastException.
		return ((Map<?, ?>) list.getAdapter().getItem(position)).get(key);
	}

	@Test
	public void speakerCategoriesOpenTheSpeakersOfAType() throws Exception {
		// The long Show.fm returns is used as the row id that the speakerTypes rows point at.
		long ann = Show.fm("speakers", "name", "Ann Adams", "sort_text", "Adams");
		long bob = Show.fm("speakers", "name", "Bob Baker", "sort_text", "Baker");
		Show.fm("speakerTypes", "speakerId", ann, "type", "author");
		Show.fm("speakerTypes", "speakerId", bob, "type", "chair");
		// With two distinct types in speakerTypes the router yields a SpeakerCategories intent,
		// one row per type, and row 1 leads to the chair list.
		SpeakerCategories types = open(Speakers.handleSpeakersAction(Show.ctx(), NONE));
		assertEquals(2, types.getListView().getAdapter().getCount());
		Speakers chairs = open(tap(types, types.getListView(), 1));
		// The chair list has two rows for its single speaker, with Bob Baker at position 1.
		assertEquals(2, chairs.getListView().getAdapter().getCount());
		assertEquals("Bob Baker", Show.title(chairs.getListView(), 1));
		types.findViewById(R.id.allAbstractsButton).performClick();
		// The all button lists every speaker and yields four rows for the two speakers seeded.
		assertEquals(4, ((Speakers) open(shadowOf(types).getNextStartedActivity())).getListView().getAdapter().getCount());
	}

	/**
	 * Two posters and one oral paper across two categories: Clinical holds one of each type and
	 * Microbiology one poster. The type and category tests rely on these exact splits.
	 */
	private static void papers() {
		Show.fm("papers", "serverId", "p1", "name", "Aspirin", "sortText", "Aspirin", "category", "Clinical", "paperType", "poster");
		Show.fm("papers", "serverId", "p2", "name", "Biofilms", "sortText", "Biofilms", "category", "Microbiology", "paperType", "poster");
		Show.fm("papers", "serverId", "p3", "name", "Cold chain", "sortText", "Cold chain", "category", "Clinical", "paperType", "oral");
	}

	@Test
	public void abstractCategoriesOpenTheirPapers() throws Exception {
		papers();
		HashMap<String, String> poster = new HashMap<String, String>();
		poster.put("type", "poster");
		// The type parameter limits the categories to those of poster papers, which are Clinical
		// and Microbiology, hence two rows.
		AbstractCategories categories = open(AbstractsList.handleAbstractsAction(Show.ctx(), poster));
		assertEquals(2, categories.getListView().getAdapter().getCount());
		AbstractsList clinical = open(tap(categories, categories.getListView(), 0));
		assertEquals(2, clinical.getListView().getAdapter().getCount());
		assertEquals("Aspirin", item(clinical.getListView(), 1, "title"));
	}

	@Test
	public void abstractsLauncherOffersTypesAndCategories() throws Exception {
		papers();
		// With no parameters the router returns the launcher, whose two rows lead to the types
		// screen (poster, oral) and the categories screen (Clinical, Microbiology), two rows each.
		AbstractsLauncher launcher = open(AbstractsList.handleAbstractsAction(Show.ctx(), NONE));
		ListView list = launcher.getListView();
		assertEquals(2, list.getAdapter().getCount());
		AbstractTypes types = open(tap(launcher, list, 0));
		assertEquals(2, types.getListView().getAdapter().getCount());
		AbstractCategories categories = open(tap(launcher, list, 1));
		assertEquals(2, categories.getListView().getAdapter().getCount());
		launcher.findViewById(R.id.allAbstractsButton).performClick();
		// Only the target class is checked here; the abstracts list itself is not built.
		assertEquals(AbstractsList.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	private static long[] exhibitors() {
		// Makes AsyncTask work run at once on the calling thread, so exhibitor lists are filled
		// before any assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		long acme = Show.fm("exhibitors", "serverId", "e1", "name", "Acme Pharma", "alpha", "A");
		long beta = Show.fm("exhibitors", "serverId", "e2", "name", "Beta Labs", "alpha", "B");
		// The lower/upper pairs put Devices' 2–3 inside Clinical's 1–4 and keep Labs' 5–6 apart,
		// matching the parentId links; Acme sits under Devices and Beta under Labs.
		long clinical = Show.fm("categories", "name", "Clinical", "parentId", 0, "exhibitorCount", 1, "lowerHierarchyTest", 1, "upperHierarchyTest", 4);
		long devices = Show.fm("categories", "name", "Devices", "parentId", clinical, "exhibitorCount", 1, "lowerHierarchyTest", 2, "upperHierarchyTest", 3);
		long labs = Show.fm("categories", "name", "Labs", "parentId", 0, "exhibitorCount", 1, "lowerHierarchyTest", 5, "upperHierarchyTest", 6);
		Show.fm("exhibitorCategories", "exhibitorId", acme, "categoryId", devices);
		Show.fm("exhibitorCategories", "exhibitorId", beta, "categoryId", labs);
		// Returned in the order acme, beta, so the place loop below can pair index 0 with Hall A
		// and index 1 with Hall B.
		return new long[] { acme, beta };
	}

	@Test
	public void exhibitorCategoriesOpenTheExhibitorsOfACategory() throws Exception {
		exhibitors();
		ExhibitorCategories categories = open(Exhibitors.handleExhibitorsAction(Show.ctx(), NONE));
		// Only the two top-level categories show, since Devices has Clinical as parent; row 1
		// opens Labs.
		assertEquals(2, categories.getListView().getAdapter().getCount());
		Exhibitors labs = open(tap(categories, categories.getListView(), 1));
		assertEquals(2, labs.getListView().getAdapter().getCount());
		assertEquals("Beta Labs", item(labs.getListView(), 1, Exhibitors.ITEM_TITLE));
	}

	@Test
	public void exhibitorLauncherOpensCategoriesAndPlaces() throws Exception {
		long[] exhibitors = exhibitors();
		for (int i = 0; i < 2; i++) {
			// Each exhibitor gets its own place reached through a booth row, giving Acme Hall A
			// and Beta Hall B.
			long place = Show.fm("places", "serverId", "pl" + i, "name", i == 0 ? "Hall A" : "Hall B");
			Show.fm("boothExhibitors", "boothId", Show.fm("booths", "placeId", place), "exhibitorId", exhibitors[i]);
		}
		ExhibitorLauncher launcher = open(Exhibitors.handleExhibitorsAction(Show.ctx(), NONE));
		ListView list = launcher.getListView();
		// Once places exist the router returns the launcher with three rows: row 0 starts
		// ExhibitorCategories and row 2 opens the Hall B list.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(ExhibitorCategories.class.getName(), tap(launcher, list, 0).getComponent().getClassName());
		Exhibitors hallB = open(tap(launcher, list, 2));
		assertEquals(2, hallB.getListView().getAdapter().getCount());
		assertEquals("Beta Labs", item(hallB.getListView(), 1, Exhibitors.ITEM_TITLE));
	}

	/**
	 * Track ids arrive as strings of row ids and are parsed back to long; server ids derive from
	 * the title, so titles must be unique within a test.
	 */
	private static long session(String title, long date, String... tracks) {
		long session = Show.fm("sessions", "serverId", "se-" + title, "title", title);
		Show.fm("schedules", "serverId", "sc-" + title, "sessionId", session, "date", date, "duration", 30);
		for (String track : tracks) {
			Show.fm("trackSessions", "sessionId", session, "trackId", Long.parseLong(track));
		}
		return session;
	}

	@Test
	public void tracksListOpensTheEventsOfATrack() throws Exception {
		// Show times in UTC and define no session types.
		Show.record("{\"timezone\":\"UTC\",\"session_types\":{}}");
		String hospital = Long.toString(Show.fm("tracks", "serverId", "t1", "name", "Hospital", "trackType", "Topic"));
		String industry = Long.toString(Show.fm("tracks", "serverId", "t2", "name", "Industry", "trackType", "Topic"));
		session("Wards", 1368522000L, hospital);
		session("Plants", 1368525600L, industry);
		// Both tracks share one track type, so the router lands on TracksListActivity with one row
		// per track; row 1 opens Industry.
		TracksListActivity tracks = open(Events.handleEventsAction(Show.ctx(), NONE));
		assertEquals(2, tracks.getListView().getAdapter().getCount());
		Events industryEvents = open(tap(tracks, tracks.getListView(), 1));
		assertEquals(2, industryEvents.getListView().getAdapter().getCount());
		assertEquals("Plants", Show.title(industryEvents.getListView(), 1));
	}

	@Test
	public void tracksFilterOpensTheEventsOfOneTrackPerType() throws Exception {
		Show.record("{\"timezone\":\"UTC\",\"session_types\":{}}");
		String hospital = Long.toString(Show.fm("tracks", "serverId", "t1", "name", "Hospital", "trackType", "Topic"));
		String industry = Long.toString(Show.fm("tracks", "serverId", "t2", "name", "Industry", "trackType", "Topic"));
		// A second track type, Level, turns the router to TracksFilterActivity.
		String basic = Long.toString(Show.fm("tracks", "serverId", "t3", "name", "Basic", "trackType", "Level"));
		session("Wards", 1368522000L, hospital, basic);
		session("Pharmacy rounds", 1368522000L, hospital);
		session("Plants", 1368525600L, industry, basic);
		TracksFilterActivity filter = open(Events.handleEventsAction(Show.ctx(), NONE));
		ListView list = filter.getListView();
		// Five rows hold two type headers and three tracks, and row 0 is the Level header.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Level", list.getAdapter().getItem(0));
		// Clicks on rows 1 and 3 pick one track under each type.
		Show.click(list, 1);
		Show.click(list, 3);
		// The action-bar tap at this x offset starts the events screen with the picked tracks in
		// its selectedTracks extra.
		Show.tap((ActionBar) filter.findViewById(R.id.action_bar), 470);
		Intent picked = shadowOf(filter).getNextStartedActivity();
		// The extra maps each track type to the chosen track's server id, and Topic maps to t1,
		// Hospital.
		assertEquals("t1", ((Map<?, ?>) picked.getSerializableExtra("selectedTracks")).get("Topic"));
		Events events = open(picked);
		assertEquals(2, events.getListView().getAdapter().getCount());
		// Of the three sessions only Wards carries both Hospital and Basic, so the events list
		// shows it alone, at row 1 of two.
		assertEquals("Wards", Show.title(events.getListView(), 1));
	}
}
