/*
 * Tests the people directory: routing through groups, the lettered and searchable list, the
 * favourites filter, and the person detail page with its contact export. The @Before method sets
 * up three people, one of them hidden, plus a website attribute for the first.
 * People.handlePeopleAction chooses the starting screen depending on whether any groups exist. The
 * detail tests read the page HTML and drive its links through the WebViewClient.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
	/**
	 * Row ids of the three people, assigned before each test.
	 */
	long ann, bob, cy;

	@Before
	public void people() {
		ann = Show.fm("people", "serverId", "pe1", "attendee_id", "at1", "name", "Ann Adams", "sortText", "Adams", "title", "Pharmacist",
				"company", "Uni Lyon", "email", "ann@lyon.example", "phone", "+33 1 23", "city", "Lyon", "country", "France", "bio", "Works on dosing");
		bob = Show.fm("people", "serverId", "pe2", "name", "Bob Baker", "sortText", "Baker", "company", "Acme");
		// hide = 1 keeps this person out of the list, so only two people are counted.
		cy = Show.fm("people", "serverId", "pe3", "name", "Cy Brown", "sortText", "Brown", "hide", 1);
		Show.fm("personAttributes", "personId", ann, "name", "Website", "value", "http://ann.example/");
	}

	@Test
	public void groupsLeadToTheirPeople() {
		// With no groups yet, the route goes straight to People; once groups exist, it goes to
		// PeopleGroups.
		assertEquals(People.class.getName(), People.handlePeopleAction(Show.ctx()).getComponent().getClassName());
		Show.fm("peopleGroups", "personId", ann, "groupName", "Speakers");
		Show.fm("peopleGroups", "personId", bob, "groupName", "Staff");
		Intent route = People.handlePeopleAction(Show.ctx());
		assertEquals(PeopleGroups.class.getName(), route.getComponent().getClassName());

		PeopleGroups groups = Robolectric.buildActivity(PeopleGroups.class, route).setup().get();
		// Applies the list separator styling to the groups screen; the header title is then
		// expected to report a text size of 18.
		ListUtils.setListSeparatorInActivity(groups);
		assertEquals(18f, ((TextView) groups.findViewById(R.id.list_header_title)).getTextSize(), 0.01f);
		// Two groups, with position 1 being Staff, whose intent carries the group name.
		assertEquals(2, groups.getListView().getAdapter().getCount());
		Show.click(groups.getListView(), 1);
		Intent staff = shadowOf(groups).getNextStartedActivity();
		assertEquals("Staff", staff.getStringExtra("groupName"));
		groups.findViewById(R.id.btnAllPeople).performClick();
		assertEquals(People.class.getName(), shadowOf(groups).getNextStartedActivity().getComponent().getClassName());

		People people = Robolectric.buildActivity(People.class, staff).setup().get();
		// Only one person is in Staff, so the list holds that person's letter header plus one row.
		assertEquals(2, people.getListView().getAdapter().getCount());
		assertEquals("Bob Baker", ((java.util.Map<?, ?>) people.getListView().getAdapter().getItem(1)).get(People.ITEM_TITLE));
	}

	@Test
	public void listsVisiblePeopleSearchesAndOpensOne() {
		People people = Robolectric.buildActivity(People.class).setup().get();
		ListView list = people.getListView();
		// Visible people sort by sortText under letter headers, giving A, its person, B, its
		// person; the hidden person, who would also fall under B, is left out.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("B", list.getAdapter().getItem(2));
		((EditText) people.findViewById(R.id.searchText)).setText("dosing");
		assertEquals(2, people.getListView().getAdapter().getCount());
		Show.click(people.getListView(), 1);
		assertEquals(ann, shadowOf(people).getNextStartedActivity().getLongExtra("id", 0));
	}

	@Test
	public void theFavouritesFilterShowsABookmarkedNameWithAnApostrophe() {
		Show.fm("people", "serverId", "pe4", "name", "Dan O'Hara", "sortText", "OHara");
		// The tag stores the name itself, apostrophe included, and the favourites filter must
		// still match it, giving one header and one row.
		Show.user("userPersonTags", "name", "Dan O'Hara");
		People people = Robolectric.buildActivity(People.class).setup().get();
		// Action bar item 0 is the favourites filter here.
		people.onItemPressed((ActionBar) people.findViewById(R.id.action_bar), 0);
		assertEquals(2, people.getListView().getAdapter().getCount());
		assertEquals("Dan O'Hara", Show.title(people.getListView(), 1));
	}

	@Test
	public void detailShowsThePersonAndAddsThemToContacts() {
		PersonDetail detail = Robolectric.buildActivity(PersonDetail.class, new Intent().putExtra("id", ann)).setup().get();
		String page = Show.page(detail.webView);
		assertTrue(page, page.contains("<th>Company</th><td>Uni Lyon</td>"));
		// The tel link drops the spaces from the number, while the displayed text keeps them.
		assertTrue(page, page.contains("<a href=\"tel:+33123\">+33 1 23</a>"));
		assertTrue(page, page.contains("<a href=\"mailto:ann@lyon.example\">"));
		assertTrue(page, page.contains("<a href=\"http://ann.example/\">"));
		// City and country share one cell, joined by <br>.
		assertTrue(page, page.contains("<td>Lyon<br>France</td>"));
		assertTrue(page, page.contains("href=\"friendrequest\""));
		assertTrue(page, page.contains("Works on dosing"));

		WebView web = detail.webView;
		// copytodevice writes the person to the contacts provider as a batch; five operations are
		// expected for this person, followed by a confirming dialog.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "copytodevice");
		List<ContentProviderOperation> added = shadowOf(detail.getContentResolver()).getContentProviderOperations("com.android.contacts");
		assertEquals(5, added.size());
		assertEquals("Ann Adams added to contacts", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void noFriendRequestToAFriendOrOneself() {
		// The friends row matches the person's attendee_id, not their serverId, and that match is
		// what removes the friend request link.
		Show.user("friends", "serverId", "at1");
		PersonDetail detail = Robolectric.buildActivity(PersonDetail.class, new Intent().putExtra("id", ann)).setup().get();
		assertFalse(Show.page(detail.webView).contains("friendrequest"));
	}
}
