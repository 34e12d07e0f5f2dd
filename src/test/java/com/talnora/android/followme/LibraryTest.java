/*
 * Checks the book library list with its search, the book detail page, and cover image caching. The
 * caching test serves a three-byte cover from a local HttpServer and expects the first detail page
 * to point at the remote URL. It then waits for the cached file, stops the server, and expects a
 * second page to point at the cached file instead.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	@Test
	public void aCoverIsCachedThenShownFromTheCache() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress().
		HttpServer covers = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		covers.createContext("/cover.png", exchange -> {
			// A content length of 3 matches the three bytes written next.
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write(new byte[] { 1, 2, 3 });
			exchange.close();
		});
		covers.start();
		String url = "http://127.0.0.1:" + covers.getAddress().getPort() + "/cover.png";
		Intent book = new Intent().putExtra("id", Show.fm("books", "name", "Compounding", "imageUrl", url));
		BookDetail first = Robolectric.buildActivity(BookDetail.class, book).setup().get();
		assertTrue(Show.page(first.webView).contains("src=\"" + url + "\""));
		// Polls every 10 ms, up to 500 times (about five seconds), until the cached file exists;
		// if it never appears, the loop simply ends and the check on the second page fails.
		File cached = ImageCaching.fileForURL(Show.ctx(), url);
		for (int i = 0; i < 500 && !cached.exists(); i++) {
			Thread.sleep(10);
		}
		// With the server stopped first, the second page can only show the cover from the cached
		// file.
		covers.stop(0);
		BookDetail again = Robolectric.buildActivity(BookDetail.class, book).setup().get();
		assertTrue(Show.page(again.webView).contains("src=\"file://" + cached.getPath() + "\""));
	}

	@Test
	public void listsBooksUnderLettersSearchesAndShowsOne() {
		Show.fm("books", "name", "Antibiotics", "description", "A handbook");
		long compounding = Show.fm("books", "name", "Compounding", "description", "Recipes for the lab", "type", "Manual");
		Show.fm("bookLinks", "bookId", compounding, "name", "Publisher", "url", "http://books.example/c");
		Show.fm("bookLinks", "bookId", compounding, "name", "", "url", "http://books.example/x");

		Library library = Robolectric.buildActivity(Library.class).setup().get();
		ListView list = library.getListView();
		// Four rows: a letter header for A and for C, plus one row per book, so position 2 is the
		// C header.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("C", list.getAdapter().getItem(2));
		((EditText) library.findViewById(R.id.searchText)).setText("lab");
		list = library.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Recipes for the lab", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.list_complex_caption)).getText().toString());
		Show.click(list, 1);
		Intent opened = shadowOf(library).getNextStartedActivity();
		assertEquals(compounding, opened.getLongExtra("id", 0));

		BookDetail book = Robolectric.buildActivity(BookDetail.class, opened).setup().get();
		String page = Show.page(book.webView);
		assertTrue(page, page.contains("<h1>Compounding</h1>"));
		assertTrue(page, page.contains("Recipes for the lab"));
		// The link with an empty name is expected to be left out, so the list must close right
		// after the Publisher item.
		assertTrue(page, page.contains("<li><a href=\"http://books.example/c\">Publisher</a></li></ul>"));
	}
}
