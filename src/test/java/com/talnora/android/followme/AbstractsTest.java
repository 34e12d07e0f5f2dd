/*
 * Robolectric tests of the abstracts screens against rows written through Show.fm. The setup
 * stores three papers, two posters and one oral, links the first to a speaker and puts it in a
 * session with one schedule. The tests cover which screen the abstracts entry routes to, the types
 * screen, the list's letter headers, search and the bar's favourite and visited filters, and the
 * detail page's HTML, its links and its mark toggles.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AbstractsTest {
	/**
	 * Rowids of the three papers, used as intent extras and in assertions.
	 */
	long aspirin, biofilms, cold;

	@Before
	public void papers() {
		// Only the first paper carries every detail field, so the detail test can look for each
		// one on its page.
		aspirin = Show.fm("papers", "serverId", "p1", "name", "Aspirin in practice", "sortText", "Aspirin in practice", "paperType", "poster",
				"number", "P-12", "category", "Clinical", "subcategory", "Cardiology", "authors", "R. Roe (Lyon)", "body", "Line one\nLine two",
				"fullPaper", "http://papers.example/p1.pdf");
		biofilms = Show.fm("papers", "serverId", "p2", "name", "Biofilms", "sortText", "Biofilms", "paperType", "poster");
		cold = Show.fm("papers", "serverId", "p3", "name", "Cold chain", "sortText", "Cold chain", "paperType", "oral");
		long speaker = Show.fm("speakers", "serverId", "s1", "name", "Ann Adams");
		Show.fm("paperAuthors", "paperId", aspirin, "speakerId", speaker);
		long session = Show.fm("sessions", "serverId", "se1", "title", "Poster walk");
		Show.fm("schedules", "serverId", "sc1", "sessionId", session, "date", 1368522000L);
		// sessionPapers links by serverIds, not rowids.
		Show.fm("sessionPapers", "sessionServerId", "se1", "paperServerId", "p1");
	}

	private static String route(HashMap<String, String> parameters) {
		// Only the short class name of the routed target is compared.
		return AbstractsList.handleAbstractsAction(Show.ctx(), parameters).getComponent().getShortClassName();
	}

	@Test
	public void routesByTypesAndCategories() {
		HashMap<String, String> none = new HashMap<String, String>();
		HashMap<String, String> poster = new HashMap<String, String>();
		poster.put("type", "poster");
		assertEquals("com.talnora.android.followme.AbstractTypes", route(none));
		assertEquals("com.talnora.android.followme.AbstractCategories", route(poster));
		// A paper with a category and no type changes the empty-map route to the launcher.
		Show.fm("papers", "serverId", "p4", "name", "Dosing", "category", "Clinical");
		assertEquals("com.talnora.android.followme.AbstractsLauncher", route(none));
		// With no paper types left the route becomes categories, and once categories are cleared
		// too, both maps reach the plain list.
		FMDatabase.getDatabase(Show.ctx()).execSQL("UPDATE papers SET paperType = NULL");
		assertEquals("com.talnora.android.followme.AbstractCategories", route(none));
		FMDatabase.getDatabase(Show.ctx()).execSQL("UPDATE papers SET category = NULL");
		assertEquals("com.talnora.android.followme.AbstractsList", route(none));
		assertEquals("com.talnora.android.followme.AbstractsList", route(poster));
	}

	@Test
	public void typesScreenListsTypesAndOpensAll() {
		AbstractTypes types = Robolectric.buildActivity(AbstractTypes.class).setup().get();
		// Three papers give two distinct types; the row map holds the type capitalized, with oral
		// sorting first.
		assertEquals(2, types.getListView().getAdapter().getCount());
		assertEquals("Oral", ((HashMap<?, ?>) types.getListView().getAdapter().getItem(0)).get("paperType"));
		types.findViewById(R.id.allAbstractsButton).performClick();
		assertEquals(AbstractsList.class.getName(), shadowOf(types).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aTypeRowOpensThePapersOfItsStoredType() {
		AbstractTypes types = Robolectric.buildActivity(AbstractTypes.class).setup().get();
		// Row 1 is the poster type, and the extra must carry the stored lowercase value, not the
		// shown one.
		Show.click(types.getListView(), 1);
		Intent posters = shadowOf(types).getNextStartedActivity();
		assertEquals("poster", posters.getStringExtra("type"));
		AbstractsList list = Robolectric.buildActivity(AbstractsList.class, posters).setup().get();
		// Two letter headers plus the two poster papers.
		assertEquals(4, list.getListView().getAdapter().getCount());
		// This bar tap is the one that turns on the visited filter.
		Show.tap((ActionBar) list.findViewById(R.id.action_bar), 470);
		assertTrue(list.filterVisited);
	}

	@Test
	public void listsLettersSearchesAndFiltersFavouritesAndVisits() {
		AbstractsList list = Robolectric.buildActivity(AbstractsList.class, new Intent().putExtra("type", "poster")).setup().get();
		ListView view = list.getListView();
		assertEquals(4, view.getAdapter().getCount());
		// Headers are first letters: A at 0 above the first paper, B at 2 above Biofilms.
		assertEquals("A", view.getAdapter().getItem(0));
		assertEquals("B", view.getAdapter().getItem(2));

		((EditText) list.findViewById(R.id.searchText)).setText("adams");
		assertEquals(2, list.getListView().getAdapter().getCount());
		((EditText) list.findViewById(R.id.searchText)).setText("");

		// Biofilms is bookmarked and the first paper visited, so each filter alone keeps a
		// different paper.
		UserDatabase.toggleAbstractBookmark(Show.ctx(), "Biofilms", "p2");
		UserDatabase.toggleAbstractVisit(Show.ctx(), "p1");
		ActionBar bar = (ActionBar) list.findViewById(R.id.action_bar);
		Show.tap(bar, 420);
		// Favourites only: Biofilms under its header.
		assertEquals(2, list.getListView().getAdapter().getCount());
		assertEquals("Biofilms", ((HashMap<?, ?>) list.getListView().getAdapter().getItem(1)).get("title"));
		Show.tap(bar, 470);
		// Both filters at once keep nothing, since no paper is both bookmarked and visited.
		assertEquals(0, list.getListView().getAdapter().getCount());
		// Turning favourites off again leaves only the visited filter, which keeps the first
		// paper.
		Show.tap(bar, 420);
		assertEquals(2, list.getListView().getAdapter().getCount());
		assertEquals("Aspirin in practice", ((HashMap<?, ?>) list.getListView().getAdapter().getItem(1)).get("title"));

		Show.click(list.getListView(), 1);
		Intent detail = shadowOf(list).getNextStartedActivity();
		// Row 1 is the paper below its header, and the detail intent carries its rowid.
		assertEquals(aspirin, detail.getLongExtra("id", 0));
	}

	@Test
	public void theSearchHoldsThroughAFilterAndAReturn() {
		// A fifth poster under Z adds a header and a row, putting it at index 5.
		Show.fm("papers", "serverId", "p5", "name", "Zinc levels", "paperType", "poster");
		ActivityController<AbstractsList> screen = Robolectric.buildActivity(AbstractsList.class, new Intent().putExtra("type", "poster")).setup();
		AbstractsList list = screen.get();
		assertEquals("Zinc levels", ((HashMap<?, ?>) list.getListView().getAdapter().getItem(5)).get("title"));
		((EditText) list.findViewById(R.id.searchText)).setText("adams");
		// With the search still set, bookmarking both posters and filtering favourites keeps only
		// the first paper and its header.
		UserDatabase.toggleAbstractBookmark(Show.ctx(), "Aspirin in practice", "p1");
		UserDatabase.toggleAbstractBookmark(Show.ctx(), "Biofilms", "p2");
		Show.tap((ActionBar) list.findViewById(R.id.action_bar), 420);
		assertEquals(2, list.getListView().getAdapter().getCount());
		// Pause and resume must rebuild the same searched, filtered list rather than the full one.
		screen.pause().resume();
		assertEquals(2, list.getListView().getAdapter().getCount());
	}

	@Test
	public void detailShowsThePaperAndTogglesItsMarks() {
		AbstractDetail detail = Robolectric.buildActivity(AbstractDetail.class, new Intent().putExtra("id", aspirin)).setup().get();
		String page = Show.page(detail.webView);
		// The page checks cover the title, table rows, a speaker link by serverId, plain authors,
		// body line breaks, the schedule link by its serverId and the visited mark.
		assertTrue(page, page.contains("<h1>Aspirin in practice</h1>"));
		assertTrue(page, page.contains("<th>Number</th><td>P-12</td>"));
		assertTrue(page, page.contains("<th>Subcategory</th><td>Cardiology</td>"));
		assertTrue(page, page.contains("<a href=\"speaker://s1\">Ann Adams</a>"));
		assertTrue(page, page.contains("R. Roe (Lyon)"));
		assertTrue(page, page.contains("Line one<br>"));
		assertTrue(page, page.contains("<a href=\"fipcongress2013://event?event=sc1\">Poster walk</a>"));
		assertTrue(page, page.contains("id=\"visited\""));

		WebView web = detail.webView;
		// Links in the app's scheme are handled in place; the toggle answers by loading a
		// javascript URL that restyles the bookmark icon.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fipcongress2013://toggleBookmark?id=p1");
		assertTrue(UserDatabase.isAbstractBookmarked(Show.ctx(), "p1"));
		assertEquals("javascript:$('#bookmark').addClass('bookmarked');", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fipcongress2013://toggleVisit?id=p1");
		assertTrue(UserDatabase.isAbstractVisited(Show.ctx(), "p1"));
		// The bar tap here toggles the bookmark back off.
		Show.tap(detail.actionBar, 470);
		assertFalse(UserDatabase.isAbstractBookmarked(Show.ctx(), "p1"));

		// Any other link leaves the app as an ACTION_VIEW intent carrying the same URL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://papers.example/p1.pdf");
		Intent paper = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, paper.getAction());
		assertEquals("http://papers.example/p1.pdf", paper.getDataString());
	}
}
