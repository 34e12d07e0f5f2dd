/*
 * Lists a session type's tracks straight from the database cursor and opens the events of the
 * tapped track. The bar title comes from the localized trackType extra, not from the rows. The tap
 * sends the same selectedTracks map and type extras that the filter screen sends, holding a single
 * track.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.HashMap;

/**
 * Lists the tracks of the intent's session type, titled by its trackType; a row opens that
 * track's events.
 */
public class TracksListActivity extends TimedListActivity implements AdapterView.OnItemClickListener {
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Tracks");
		setContentView(R.layout.leads_list);
		type = getIntent().getStringExtra("type");
		((ActionBar) findViewById(R.id.action_bar)).setText(SyncEngine.localizeString(this, getIntent().getStringExtra("trackType")));

		Cursor tracks = FMDatabaseConveniences.tracksOfSessionType(this, type);
		// SimpleCursorAdapter needs an _id column in the cursor and reads rows from it live, so
		// the cursor stays open while the list is shown.
		setListAdapter(new SimpleCursorAdapter(this, R.layout.generic_list_row, tracks, new String[] { "name" }, new int[] { R.id.list_complex_title }));
		getListView().setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Column 3 is the track's serverId, the same column the filter screen stores.
		String track = ((Cursor) parent.getItemAtPosition(position)).getString(3);
		HashMap<String, String> selectedTracks = new HashMap<String, String>();
		// The value is the serverId as in the filter screen's map; the key is that same serverId
		// rather than a trackType, since only one track is chosen.
		selectedTracks.put(track, track);
		startActivity(new Intent(this, Events.class).putExtra("selectedTracks", selectedTracks).putExtra("type", type));
	}
}
