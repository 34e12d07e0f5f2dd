/*
 * Opens each detail screen from its list the way a user would, then checks the HTML its WebView
 * renders or the page it loads. It also checks that lead notes and survey answers typed into one
 * screen instance are there in a fresh one. tap idles the looper before clicking so the list has
 * loaded, reopen tears a screen down through pause, stop and destroy before a new one is built
 * from the same intent, and showsTitle renders the action bar into a bitmap to see whether light
 * text was drawn.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

	/** Taps the row of the screen's list and returns the intent of the screen it starts. */
	private static Intent tap(android.app.ListActivity screen, int position) {
		// Drains pending loads first, or the click could land on an adapter that is not filled
		// yet.
		shadowOf(Looper.getMainLooper()).idle();
		Show.click(screen.getListView(), position);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void eventDetailShowsTheSessionInTheShowsTime() throws Exception {
		// The times on the page follow the record's Europe/Paris time zone, not the device's zone.
		Show.record("{\"timezone\":\"Europe/Paris\",\"session_types\":{}}");
		long opening = Show.fm("sessions", "serverId", "se1", "title", "Opening");
		long keynote = Show.fm("sessions", "serverId", "se2", "title", "Keynote", "description", "Pharmacy\nfutures");
		// Opening starts 7200 s, two hours, before the keynote, so the list has two hour sections:
		// header, Opening, header, Keynote, which puts the keynote at row 3.
		Show.fm("schedules", "serverId", "sc1", "sessionId", opening, "date", 1368514800L, "duration", 30);
		Show.fm("schedules", "serverId", "sc2", "sessionId", keynote, "date", 1368522000L, "duration", 90, "locationDescription", "Hall A");
		Events events = Robolectric.buildActivity(Events.class, Events.handleEventsAction(Show.ctx(), new HashMap<String, String>())).setup().get();
		EventDetail detail = Robolectric.buildActivity(EventDetail.class, tap(events, 3)).setup().get();
		String page = Show.page(detail.webView);
		assertTrue(page, page.contains("<h1>Keynote</h1>"));
		// The 90-minute duration is why the range ends an hour and a half after it starts.
		assertTrue(page, page.contains("Tuesday, May 14<br>11:00 AM - 12:30 PM"));
		assertTrue(page, page.contains("<td>Hall A</td>"));
		// Newlines in the description come out as br tags.
		assertTrue(page, page.contains("Pharmacy<br>futures"));
	}

	@Test
	public void exhibitorDetailShowsTheExhibitorAndKeepsItsVisit() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Show.fm("exhibitors", "serverId", "e1", "name", "Acme Pharma", "alpha", "A");
		// boothNumbers is printed as stored, in a single cell.
		long beta = Show.fm("exhibitors", "serverId", "e2", "name", "Beta Labs", "alpha", "B", "boothNumbers", "B3, B4");
		Show.fm("exhibitorCategories", "exhibitorId", beta, "categoryId", Show.fm("categories", "name", "Labs"));
		// The two categories are linked Labs first, yet the page lists Devices before Labs, so
		// they are shown in name order.
		Show.fm("exhibitorCategories", "exhibitorId", beta, "categoryId", Show.fm("categories", "name", "Devices"));
		Show.fm("translations", "type", "exhibitor", "objectId", beta, "language", "fr", "field", "name", "value", "Laboratoires Beta");
		// commit writes the language preference at once, before the screen is built, so the French
		// translation row replaces the name.
		Show.ctx().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("language", "fr").commit();
		Exhibitors list = Robolectric.buildActivity(Exhibitors.class).setup().get();
		// Rows run A, Acme, B, Beta, so row 3 opens Beta Labs.
		Intent opened = tap(list, 3);
		ExhibitorDetail detail = Robolectric.buildActivity(ExhibitorDetail.class, opened).setup().get();
		String page = Show.page(detail.webView);
		assertTrue(page, page.contains("<h1>Laboratoires Beta</h1>"));
		assertTrue(page, page.contains("<td>B3, B4</td>"));
		assertTrue(page, page.contains("<td>Devices<br>Labs</td>"));
		// The first opening already renders the button with the visited class.
		assertTrue(page, page.contains("class=\"btn visited\""));

		WebView web = detail.webView;
		// Calls the page's own link handler directly, as a click on the page's link would, to
		// toggle the visit.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "fipcongress2013://toggleVisit");
		// Rebuilding from the same intent shows the state as read back from storage, not from the
		// old instance; one toggle has cleared the visited class.
		ExhibitorDetail again = Robolectric.buildActivity(ExhibitorDetail.class, opened).setup().get();
		assertTrue(Show.page(again.webView).contains("class=\"btn \""));
		shadowOf(again.webView).getWebViewClient().shouldOverrideUrlLoading(again.webView, "fipcongress2013://toggleVisit");
		// The second toggle sets the visit again, and a fresh list filtered by the action-bar tap
		// at this offset holds two rows.
		Exhibitors visited = Robolectric.buildActivity(Exhibitors.class).setup().get();
		Show.tap((ActionBar) visited.findViewById(com.talnora.android.followme.fipcongress2013.R.id.action_bar), 470);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, visited.getListView().getAdapter().getCount());
	}

	@Test
	public void speakerDetailShowsTheSpeaker() {
		Show.fm("speakers", "serverId", "s1", "name", "Ann Adams", "sort_text", "Adams");
		// The picture value is copied into the img src unchanged, and the bio's markup reaches the
		// page unescaped.
		Show.fm("speakers", "serverId", "s2", "name", "Bob Baker", "sort_text", "Baker", "title", "Professor", "company", "Uni Lyon",
				"bio", "Works on <b>dosing</b>", "picture", "http://127.0.0.1:9/bob.png");
		Speakers list = Robolectric.buildActivity(Speakers.class).setup().get();
		// Row 3 of the speakers list opens Bob Baker's page.
		SpeakerDetailHTML detail = Robolectric.buildActivity(SpeakerDetailHTML.class, tap(list, 3)).setup().get();
		String page = Show.page(detail.webView);
		assertTrue(page, page.contains("<img class=\"photo\" src=\"http://127.0.0.1:9/bob.png\">"));
		assertTrue(page, page.contains("<h1>Bob Baker</h1>"));
		assertTrue(page, page.contains("<th>Title</th><td>Professor</td>"));
		assertTrue(page, page.contains("<th>Company</th><td>Uni Lyon</td>"));
		assertTrue(page, page.contains("Works on <b>dosing</b>"));
	}

	@Test
	public void fullScreenAdShowsTheLandingPage() {
		// Two live coupon ads; row 1 of the offers list opens the second one.
		Show.ad("ads", "type", "coupon", "live", 1, "landingPageURL", "http://ads.example/one");
		Show.ad("ads", "type", "coupon", "live", 1, "landingPageURL", "http://ads.example/two");
		SpecialOffers offers = Robolectric.buildActivity(SpecialOffers.class).setup().get();
		FullScreenAdView ad = Robolectric.buildActivity(FullScreenAdView.class, tap(offers, 1)).setup().get();
		// The full-screen view loads the ad's landing page URL straight into its WebView rather
		// than building HTML.
		assertEquals("http://ads.example/two", shadowOf(ad.webView).getLastLoadedUrl());
	}

	/** Whether the screen's bar draws its title: some pixel near white, where the bar is dark grey to black. */
	private static boolean showsTitle(Activity screen) {
		View bar = screen.findViewById(com.talnora.android.followme.fipcongress2013.R.id.action_bar);
		// Fixed width 480 with unspecified height lets the bar pick its own height; without
		// measure and layout the bar is zero-sized and createBitmap would throw on a zero height.
		bar.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		bar.layout(0, 0, 480, bar.getMeasuredHeight());
		Bitmap drawn = Bitmap.createBitmap(480, bar.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(drawn));
		for (int x = 0; x < drawn.getWidth(); x++) {
			for (int y = 0; y < drawn.getHeight(); y++) {
				// Red and blue both above 200 marks a near-white pixel; green is not checked, and
				// the first such pixel ends the scan.
				if (Color.red(drawn.getPixel(x, y)) > 200 && Color.blue(drawn.getPixel(x, y)) > 200) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pageScreensShowTheirTitles() {
		// The row id Show.user returns is the id LeadDetail is opened with.
		long dana = Show.user("leads", "badgeId", "B-200", "firstName", "Dana", "date", 1368522000L);
		assertTrue(showsTitle(Robolectric.buildActivity(LeadDetail.class, new Intent().putExtra("id", dana)).setup().get()));
		assertTrue(showsTitle(Robolectric.buildActivity(Notes.class, new Intent().putExtra("type", "lead").putExtra("linkedId", "B-200")).setup().get()));
		// Even with an empty survey list the survey screen must draw its title.
		Intent survey = new Intent().putStringArrayListExtra("surveys", new ArrayList<String>());
		assertTrue(showsTitle(Robolectric.buildActivity(SurveyActivity.class, survey).setup().get()));
	}

	private static <T extends Activity> T reopen(Class<T> screen, Intent intent, ActivityController<T> before) {
		// Pausing, stopping and destroying the old screen lets whatever it saves on the way out be
		// written before the new instance reads it; building the new one first could read the old
		// values.
		before.pause().stop().destroy();
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void notesAndSurveyAnswersOfALeadAreKept() throws Exception {
		// The lead survey is ls1; its questions are inserted out of order, and q3 belongs to
		// another survey so it must not appear.
		Show.record("{\"lead_survey_id\":\"ls1\"}");
		Show.fm("surveyQuestions", "surveyId", "ls1", "serverId", "q2", "question", "Budget?", "sortOrder", 2);
		Show.fm("surveyQuestions", "surveyId", "ls1", "serverId", "q1", "question", "Interest?", "sortOrder", 1);
		Show.fm("surveyQuestions", "surveyId", "other", "serverId", "q3", "question", "Lunch?", "sortOrder", 1);
		Show.user("leads", "badgeId", "B-100", "firstName", "Carl", "lastName", "Cole", "date", 1368522000L);
		// Two leads so that notes and answers are shown to be stored under Dana's badge B-200, not
		// just under the first lead.
		long dana = Show.user("leads", "badgeId", "B-200", "firstName", "Dana", "lastName", "Diaz", "date", 1368522000L);
		LeadDetail lead = Robolectric.buildActivity(LeadDetail.class, new Intent().putExtra("id", dana)).setup().get();
		WebView web = lead.webView;

		// The notes link on the lead page starts the Notes screen.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "notes://");
		Intent notesIntent = shadowOf(lead).getNextStartedActivity();
		ActivityController<Notes> notes = Robolectric.buildActivity(Notes.class, notesIntent).setup();
		notes.get().note.setText("Call back in June");
		// The typed text comes back only through storage, since reopen builds a new instance from
		// the same intent.
		assertEquals("Call back in June", reopen(Notes.class, notesIntent, notes).note.getText().toString());

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "survey://ls1");
		Intent surveyIntent = shadowOf(lead).getNextStartedActivity();
		ActivityController<SurveyActivity> survey = Robolectric.buildActivity(SurveyActivity.class, surveyIntent).setup();
		// Only ls1's two questions are shown, ordered by sortOrder, so q1 comes first and index 1
		// is the budget question q2.
		assertEquals(2, survey.get().answers.size());
		assertEquals("q1", survey.get().answers.get(0).getTag());
		survey.get().answers.get(1).setText("Large");
		EditText budget = reopen(SurveyActivity.class, surveyIntent, survey).answers.get(1);
		assertEquals("Large", budget.getText().toString());
		// The kept answer is stored under question q2 and Dana's badge, as the query on
		// surveyAnswers confirms.
		assertTrue(UserDatabase.queryHasResults(Show.ctx(), "SELECT rowid FROM surveyAnswers WHERE questionServerId = 'q2' AND otherId = 'B-200'", null));
	}
}
