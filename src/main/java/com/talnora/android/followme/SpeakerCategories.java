/*
 * Lists the distinct non-empty speaker types, sorted without regard to case. Tapping a row starts
 * Speakers with that row's id as speakerTypeId; allAbstractsClicked starts Speakers with no
 * filter.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.talnora.android.followme.fipcongress2013.R;

/**
 * Lists the speaker types; a row opens the speakers of that type, the button all speakers.
 */
public class SpeakerCategories extends TimedListActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Speaker Categories");
		setContentView(R.layout.abstract_categories);
		ListUtils.setupBrowseScreen(this, "Speakers", "All Speakers", "Browse by Type");

		getListView().setOnItemClickListener(this);
		// _id is the rowid of one speakerTypes row of each type, which Speakers takes as speakerTypeId.
		Cursor types = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, type FROM speakerTypes WHERE length(type) > 0 GROUP BY type ORDER BY upper(type)", null);
		// GROUP BY yields one row per distinct type. SimpleCursorAdapter needs the column to be
		// named _id, and its value is the id that onItemClick receives.
		setListAdapter(new SimpleCursorAdapter(this, R.layout.generic_list_row, types, new String[] { "type" }, new int[] { R.id.list_complex_title }));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent(this, Speakers.class).putExtra("speakerTypeId", id));
	}

	public void allAbstractsClicked(View view) {
		// Starts Speakers without any speakerTypeId extra.
		startActivity(new Intent(this, Speakers.class));
	}
}
