/*
 * Wraps a SimpleCursorAdapter with an AlphabetIndexer over one cursor column, so the list's
 * fast-scroll sections are the characters of "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

/**
 * A SimpleCursorAdapter whose fast scroll runs by the first letter of one column.
 */
public class AlphaSimpleCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
	private final AlphabetIndexer indexer;

	public AlphaSimpleCursorAdapter(Context context, int layout, Cursor c, int alphaColumn, String[] from, int[] to) {
		super(context, layout, c, from, to);
		// The indexer searches the same cursor c, so its rows must be sorted by alphaColumn for
		// the section positions to land right.
		indexer = new AlphabetIndexer(c, alphaColumn, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	public int getPositionForSection(int section) {
		// All three SectionIndexer calls pass straight through to the indexer.
		return indexer.getPositionForSection(section);
	}

	public int getSectionForPosition(int position) {
		return indexer.getSectionForPosition(position);
	}

	public Object[] getSections() {
		return indexer.getSections();
	}
}
