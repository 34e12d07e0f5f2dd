/*
 * Exercises the Exhibitors list and its router: letter-grouped rows, search, favourite and visit
 * filters, nested categories and recycled rows. @Before seeds three exhibitors and two nested
 * categories and makes async tasks run inline, so each list is ready once the main looper is
 * drained. open builds the screen and drains that looper, and titleAt reads a row's title while
 * returning header rows as they are.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorsTest {
	/**
	 * Row ids returned by Show.fm, used both as link targets and in assertions.
	 */
	long acme, apex, beta, clinical, devices;

	@Before
	public void exhibitors() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		acme = Show.fm("exhibitors", "serverId", "e1", "name", "Acme Pharma", "alpha", "A", "boothNumbers", "A12");
		apex = Show.fm("exhibitors", "serverId", "e2", "name", "Apex Devices", "alpha", "A", "boothNumbers", "B3");
		beta = Show.fm("exhibitors", "serverId", "e3", "name", "Beta Labs", "alpha", "B");
		// Clinical is top level with the 1–10 range holding Devices' 2–3; Acme links to Clinical
		// directly, Apex to Devices, and Beta to no category.
		clinical = Show.fm("categories", "serverId", "c1", "name", "Clinical", "parentId", 0, "exhibitorCount", 2, "lowerHierarchyTest", 1, "upperHierarchyTest", 10);
		devices = Show.fm("categories", "serverId", "c2", "name", "Devices", "parentId", clinical, "exhibitorCount", 1, "lowerHierarchyTest", 2, "upperHierarchyTest", 3);
		Show.fm("exhibitorCategories", "exhibitorId", acme, "categoryId", clinical);
		Show.fm("exhibitorCategories", "exhibitorId", apex, "categoryId", devices);
	}

	private static Exhibitors open(Intent intent) {
		Exhibitors screen = Robolectric.buildActivity(Exhibitors.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static Object titleAt(ListView list, int position) {
		Object item = list.getAdapter().getItem(position);
		// Header rows such as letters or "Categories" are not Maps, so they are returned whole.
		return item instanceof Map ? ((Map<?, ?>) item).get(Exhibitors.ITEM_TITLE) : item;
	}

	@Test
	public void routesByCategoriesAndPlaces() {
		HashMap<String, String> none = new HashMap<String, String>();
		assertEquals(ExhibitorCategories.class.getName(), Exhibitors.handleExhibitorsAction(Show.ctx(), none).getComponent().getClassName());
		for (long exhibitor : new long[] { acme, beta }) {
			long place = Show.fm("places", "serverId", "pl" + exhibitor);
			long booth = Show.fm("booths", "placeId", place);
			Show.fm("boothExhibitors", "boothId", booth, "exhibitorId", exhibitor);
		}
		// Places for two exhibitors turn the default route from categories into the launcher.
		assertEquals(ExhibitorLauncher.class.getName(), Exhibitors.handleExhibitorsAction(Show.ctx(), none).getComponent().getClassName());
		HashMap<String, String> category = new HashMap<String, String>();
		category.put("category", "c2");
		// The category parameter is a server id, c2, and comes back as the Devices row id in the
		// categoryId extra.
		assertEquals(devices, Exhibitors.handleExhibitorsAction(Show.ctx(), category).getLongExtra("categoryId", 0));
		FMDatabase.getDatabase(Show.ctx()).execSQL("DELETE FROM exhibitorCategories");
		// Once no exhibitor has a category the router opens the plain list, even though places
		// remain.
		assertEquals(Exhibitors.class.getName(), Exhibitors.handleExhibitorsAction(Show.ctx(), none).getComponent().getClassName());
	}

	@Test
	public void listsLettersSearchesAndOpensAnExhibitor() {
		// Back on the screen a second time, each keystroke still loads the list once.
		Exhibitors screen = Robolectric.buildActivity(Exhibitors.class).setup().pause().resume().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = screen.getListView();
		// The shown-dialog count serves as a load counter; this baseline lets the next check
		// require exactly one more load for one search change.
		int loads = ShadowDialog.getShownDialogs().size();
		// Five rows: A, Acme Pharma, Apex Devices, B, Beta Labs.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("A", titleAt(list, 0));
		assertEquals("Apex Devices", titleAt(list, 2));
		assertEquals("B", titleAt(list, 3));

		((EditText) screen.findViewById(R.id.searchText)).setText("B3");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(loads + 1, ShadowDialog.getShownDialogs().size());
		list = screen.getListView();
		// The search matches Apex's booth number, leaving the A header and Apex, so row 1 opens
		// Apex's detail.
		assertEquals(2, list.getAdapter().getCount());
		Show.click(list, 1);
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(ExhibitorDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(apex, detail.getLongExtra("id", 0));

		((EditText) screen.findViewById(R.id.searchText)).setText("zzz");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, screen.getListView().getAdapter().getCount());
		// With no match the list is empty and the empty view shows its message.
		assertEquals("There are currently no exhibitors available", ((TextView) screen.findViewById(android.R.id.empty)).getText().toString());
	}

	@Test
	public void aRecycledRowShowsOnlyItsOwnBoothsAndIcons() {
		// Acme gets a video, a handout and a booth, while Axis Care has none, so Acme's row turns
		// on everything Axis's row must turn off.
		Show.fm("exhibitorVideos", "exhibitorId", acme);
		Show.fm("exhibitorHandouts", "exhibitorId", acme);
		Show.fm("exhibitors", "serverId", "e4", "name", "Axis Care", "alpha", "A");
		ListView list = open(new Intent()).getListView();
		// Acme's row at position 1 is passed as the recycled view for position 3, Axis Care, which
		// sorts between Apex and the B header.
		View row = list.getAdapter().getView(3, list.getAdapter().getView(1, null, list), list);
		assertEquals("Axis Care", ((TextView) row.findViewById(R.id.list_complex_title)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.list_complex_caption).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.adornmentVideo).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.adornmentPdf).getVisibility());
		// With no caption the title is centred vertically again.
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) row.findViewById(R.id.list_complex_title).getLayoutParams()).getRules()[RelativeLayout.CENTER_VERTICAL]);
	}

	@Test
	public void starsAndFiltersFavouritesAndVisits() {
		Exhibitors screen = open(new Intent());
		ListView list = screen.getListView();
		// Row 1 is Acme; its star bookmarks it, while Beta gets a visit recorded by server id e3.
		list.getAdapter().getView(1, null, list).findViewById(R.id.button).performClick();
		assertTrue(UserDatabase.isExhibitorBookmarked(Show.ctx(), acme));
		Show.user("userExhibitorVisits", "exhibitorServerId", "e3");

		ActionBar bar = (ActionBar) screen.findViewById(R.id.action_bar);
		// The tap at 420 leaves two rows with Acme Pharma, the starred exhibitor, at row 1.
		Show.tap(bar, 420);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, screen.getListView().getAdapter().getCount());
		assertEquals("Acme Pharma", titleAt(screen.getListView(), 1));
		Show.tap(bar, 420);
		// The second tap at 420 comes before the tap at 470, after which only Beta Labs, the
		// visited exhibitor, is listed.
		Show.tap(bar, 470);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, screen.getListView().getAdapter().getCount());
		assertEquals("Beta Labs", titleAt(screen.getListView(), 1));
	}

	@Test
	public void nestsTheSubcategoriesOfACategory() {
		Exhibitors screen = open(new Intent().putExtra("categoryId", clinical));
		ListView list = screen.getListView();
		// The category screen opens with a Categories header and its Devices subcategory, and
		// lists both Acme and Apex, since Apex's Devices lies inside Clinical.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Categories", titleAt(list, 0));
		assertEquals("Devices", titleAt(list, 1));
		assertEquals("Acme Pharma", titleAt(list, 3));
		assertEquals("Apex Devices", titleAt(list, 4));
		Show.click(list, 1);
		// Clicking the subcategory row starts a list for Devices by its row id.
		assertEquals(devices, shadowOf(screen).getNextStartedActivity().getLongExtra("categoryId", 0));
	}
}
