package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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

		List<String> args = new ArrayList<String>();
		String typeClause = FMDatabaseConveniences.typeClause(type, args);
		Cursor tracks = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT tracks.rowid as _id, tracks.name, tracks.serverId FROM tracks "
				+ "INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId "
				+ "WHERE " + typeClause + " ORDER BY upper(tracks.name)", args.toArray(new String[args.size()]));
		setListAdapter(new SimpleCursorAdapter(this, R.layout.generic_list_row, tracks, new String[] { "name" }, new int[] { R.id.list_complex_title }));
		getListView().setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String track = ((Cursor) parent.getItemAtPosition(position)).getString(2);
		HashMap<String, String> selectedTracks = new HashMap<String, String>();
		selectedTracks.put(track, track);
		startActivity(new Intent(this, Events.class).putExtra("selectedTracks", selectedTracks).putExtra("type", type));
	}
}
