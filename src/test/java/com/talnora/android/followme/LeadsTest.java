/*
 * Exercises the leads list and the lead detail page under Robolectric. The list test checks how
 * rows are titled, how a row view reused for another lead lays out its title and caption, and that
 * a click passes the lead's row id to LeadDetail. The detail tests read the generated HTML and
 * feed link URLs directly to the page's WebViewClient, then check the dialing, notes, delete and
 * survey intents or dialogs that each link produces.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LeadsTest {

	@Test
	public void listsLeadsAndOpensOne() {
		// This lead has only a first name; the list is expected to title it with the badge id and
		// caption it Pending....
		Show.user("leads", "badgeId", "B-100", "firstName", "Pending", "date", 1368522000L);
		long dana = Show.user("leads", "badgeId", "B-200", "firstName", "Dana", "lastName", "Diaz", "company", "Acme", "date", 1368522000L);
		Leads leads = Robolectric.buildActivity(Leads.class).setup().get();
		ListView list = leads.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("B-100", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_complex_title)).getText().toString());
		assertEquals("Pending...", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_complex_caption)).getText().toString());
		assertEquals("Dana Diaz", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.list_complex_title)).getText().toString());
		// A third lead without a company is added, and a fresh Leads screen is built because the
		// first screen's adapter was filled before this insert.
		Show.user("leads", "badgeId", "B-300", "firstName", "Ed", "lastName", "Ek", "date", 1368522000L);
		list = Robolectric.buildActivity(Leads.class).setup().get().getListView();
		// Row 1's view, which shows a caption, is passed as convertView for row 2. The assertions
		// therefore check that the recycled view hides its caption and centres its title instead
		// of keeping row 1's layout.
		View recycled = list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list);
		assertEquals(View.GONE, recycled.findViewById(R.id.list_complex_caption).getVisibility());
		// getRules() holds RelativeLayout.TRUE at the CENTER_VERTICAL index when that rule is set.
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) recycled.findViewById(R.id.list_complex_title).getLayoutParams()).getRules()[RelativeLayout.CENTER_VERTICAL]);
		// The click goes to the first screen, built before the third lead existed, where row 1 is
		// still badge B-200.
		Show.click(leads.getListView(), 1);
		Intent detail = shadowOf(leads).getNextStartedActivity();
		assertEquals(LeadDetail.class.getName(), detail.getComponent().getClassName());
		// The extra must equal the value the setup call returned, so the detail screen is opened
		// by row id.
		assertEquals(dana, detail.getLongExtra("id", 0));
	}

	@Test
	public void detailShowsTheLeadOpensItsNotesAndDeletesIt() {
		long dana = Show.user("leads", "badgeId", "B-200", "firstName", "Dana", "lastName", "Diaz", "title", "Buyer", "phone", "555 12",
				"email", "dana@acme.example", "date", 1368522000L);
		LeadDetail detail = Robolectric.buildActivity(LeadDetail.class, new Intent().putExtra("id", dana)).setup().get();
		String page = Show.page(detail.webView);
		assertTrue(page, page.contains("<th>Name</th><td>Dana Diaz</td>"));
		assertTrue(page, page.contains("<a href=\"tel://555 12\">555 12</a>"));
		assertTrue(page, page.contains("href=\"notes://\""));

		WebView web = detail.webView;
		// Calling shouldOverrideUrlLoading directly simulates a tap on the link; the resulting
		// intent is then taken from the activity's shadow.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel://555 12");
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		assertEquals("tel://555 12", call.getDataString());
		// The notes link carries no id of its own. The Notes intent gets type lead, and linkedId
		// is the lead's badge id rather than its row id.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "notes://");
		Intent notes = shadowOf(detail).getNextStartedActivity();
		assertEquals(Notes.class.getName(), notes.getComponent().getClassName());
		assertEquals("lead", notes.getStringExtra("type"));
		assertEquals("B-200", notes.getStringExtra("linkedId"));

		// Delete asks for confirmation first; only the positive answer below removes the row and
		// finishes the detail screen.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "delete://");
		assertEquals("Delete Lead", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Show.answer(DialogInterface.BUTTON_POSITIVE);
		// With just one lead set up, an empty table means the lead shown was the one deleted.
		assertFalse(UserDatabase.queryHasResults(Show.ctx(), "SELECT rowid FROM leads", null));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void detailLinksTheShowsLeadSurvey() throws Exception {
		// The show settings name ls1 as the lead survey. The page must link it, and SurveyActivity
		// must receive it as a one-element list with the badge id as otherId.
		Show.record("{\"lead_survey_id\":\"ls1\"}");
		long dana = Show.user("leads", "badgeId", "B-200", "firstName", "Dana", "lastName", "Diaz", "date", 1368522000L);
		LeadDetail detail = Robolectric.buildActivity(LeadDetail.class, new Intent().putExtra("id", dana)).setup().get();
		assertTrue(Show.page(detail.webView).contains("href=\"survey://ls1\""));
		shadowOf(detail.webView).getWebViewClient().shouldOverrideUrlLoading(detail.webView, "survey://ls1");
		Intent survey = shadowOf(detail).getNextStartedActivity();
		assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
		assertEquals("[ls1]", survey.getStringArrayListExtra("surveys").toString());
		assertEquals("B-200", survey.getStringExtra("otherId"));
	}
}
