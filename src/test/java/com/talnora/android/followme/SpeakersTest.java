/*
 * Tests the speaker list, its search and the route through speaker types, using three speakers put
 * straight into the show database. Their rowids are kept to compare with intent extras and to link
 * speakerTypes rows.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeakersTest {
	long adams, baker, brown;

	@Before
	public void speakers() {
		adams = Show.fm("speakers", "serverId", "s1", "name", "Ann Adams", "sort_text", "Adams", "company", "Uni Lyon");
		baker = Show.fm("speakers", "serverId", "s2", "name", "Bob Baker", "sort_text", "Baker", "bio", "Works on compounding");
		brown = Show.fm("speakers", "serverId", "s3", "name", "Cy Brown", "sort_text", "Brown");
	}


	@Test
	public void listsSpeakersUnderLettersAndOpensOne() {
		Intent route = Speakers.handleSpeakersAction(Show.ctx(), new HashMap<String, String>());
		assertEquals(Speakers.class.getName(), route.getComponent().getClassName());
		Speakers screen = Robolectric.buildActivity(Speakers.class, route).setup().get();
		ListView list = screen.getListView();
		// The list is sorted by sort_text with a letter row before each group: A, the first
		// speaker, B, the second, the third. That makes five rows, with the third speaker at 4.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("A", list.getAdapter().getItem(0));
		assertEquals("B", list.getAdapter().getItem(2));
		assertEquals("Cy Brown", Show.title(list, 4));

		Show.click(list, 4);
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(SpeakerDetailHTML.class.getName(), detail.getComponent().getClassName());
		assertEquals(brown, detail.getLongExtra("id", 0));
	}

	@Test
	public void aSpeakerWithoutSortTextFilesUnderTheNamesLetter() {
		// With no sort_text the letter comes from the name, so this speaker follows as D at 5 and
		// its row at 6.
		Show.fm("speakers", "serverId", "s4", "name", "Dee Dunn");
		ListView list = Robolectric.buildActivity(Speakers.class).setup().get().getListView();
		assertEquals("D", list.getAdapter().getItem(5));
		assertEquals("Dee Dunn", Show.title(list, 6));
	}

	@Test
	public void searchesNamesCompaniesAndBios() {
		Speakers screen = Robolectric.buildActivity(Speakers.class).setup().get();
		((EditText) screen.findViewById(R.id.searchText)).setText("compound");
		ListView list = screen.getListView();
		// "compound" occurs only in the second speaker's bio, leaving its letter row and its own
		// row.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Bob Baker", Show.title(list, 1));
	}

	@Test
	public void speakerTypesLeadToCategoriesAndNarrowTheList() {
		long author = Show.fm("speakerTypes", "speakerId", adams, "type", "author");
		Show.fm("speakerTypes", "speakerId", brown, "type", "author");
		Show.fm("speakerTypes", "speakerId", baker, "type", "chair");
		Intent route = Speakers.handleSpeakersAction(Show.ctx(), new HashMap<String, String>());
		// Once any speakerTypes row exists, the route goes to the categories screen instead of
		// straight to the list.
		assertEquals(SpeakerCategories.class.getName(), route.getComponent().getClassName());

		// The extra is the rowid of one speakerTypes row, yet both speakers of that type are
		// listed and the chair is left out, so the filter goes by the row's type.
		Speakers screen = Robolectric.buildActivity(Speakers.class, new Intent().putExtra("speakerTypeId", author)).setup().get();
		ListView list = screen.getListView();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Ann Adams", Show.title(list, 1));
		assertEquals("Cy Brown", Show.title(list, 3));

		((EditText) screen.findViewById(R.id.searchText)).setText("compound");
		// Search works inside the filter: the bio match belongs to the excluded speaker, while
		// "lyon" matches the first speaker's company.
		assertEquals(0, screen.getListView().getAdapter().getCount());
		((EditText) screen.findViewById(R.id.searchText)).setText("lyon");
		assertEquals("Ann Adams", Show.title(screen.getListView(), 1));
	}
}
