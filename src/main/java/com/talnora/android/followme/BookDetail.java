/*
 * Shows one book, looked up by the rowid passed in the "id" extra. Fields from the books row fill
 * the FMTheme template (tpl), and each optional block is parsed only when its column is non-null.
 * The image uses a locally cached URI when ImageCaching has one; otherwise it uses the remote URL
 * and starts caching it. Links are added next, then finishParsingTemplate renders the page. The
 * listener callbacks are empty.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

public class BookDetail extends FMTheme implements ActionBar.ActionBarOnItemPressedListener, DownloadsManager.DownloadListener, ImageCaching.Delegate{

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, "book");
        Bundle extras = this.getIntent().getExtras();
        long bookRowId = extras.getLong("id");

        SQLiteDatabase db = FMDatabase.getDatabase(this);
        Cursor book = db.rawQuery("SELECT name, imageUrl, description, type FROM books WHERE rowId = ?", new String[] { Long.toString(bookRowId) });
        // On a fresh cursor, moveToNext moves to the first row.
        book.moveToNext();
		if (book.getString(3) != null) {
			// The action-bar title is the localized book type, or the localized "Book" when type
			// is null.
			actionBar.setText(SyncEngine.localizeString(this, book.getString(3)));
		} else {
			actionBar.setText(SyncEngine.localizeString(this, "Book"));
		}
		actionBar.setOnItemPressedListener(this);

        if (book.getString(1) != null) {
        	Uri localPath = ImageCaching.localURLForURL(this,  book.getString(1), false);
        	if (localPath != null) {
        		tpl.assign("IMGSRC", localPath.toString());
        		tpl.parse("main.image");
        	} else {
        		tpl.assign("IMGSRC", book.getString(1));
        		// Caching is started with a null delegate, so the page keeps the remote URL for
        		// this display.
        		ImageCaching.cacheURL(this, book.getString(1), null);
        		tpl.parse("main.image");
        	}
        }

        tpl.assign("NAME", book.getString(0));

        if (book.getString(2) != null) {
            tpl.assign("DESCRIPTION", book.getString(2));
            tpl.parse("main.description");
        }

        Cursor links = db.rawQuery("SELECT name, url, price FROM bookLinks WHERE bookId = ?", new String[] { Long.toString(bookRowId) });
        // The main.links block is parsed whenever any link rows exist, even if the check below
        // skips all of them.
        if (links.getCount() > 0) {
			while (links.moveToNext()) {
				// A link is shown only when both its name and its URL are non-null and non-empty.
				if (links.getString(0) != null && links.getString(0).length() > 0 && links.getString(1) != null && links.getString(1).length() > 0) {
					tpl.assign("LINKNAME", links.getString(0));
					tpl.assign("LINKURL", links.getString(1));
					tpl.parse("main.links.link");
				}
			}
			// Inner link blocks are parsed before their enclosing main.links block.
			tpl.parse("main.links");
		}
        links.close();
        book.close();

        finishParsingTemplate();
    }

	@Override
	public void onItemPressed(ActionBar bar, int index) { }
	@Override
	public void downloadsChanged() { }
	@Override
	public void imageCached(String path) { }
}
