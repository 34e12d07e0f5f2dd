/*
 * Builds a sectioned pick list of a session type's tracks and hands the picks to the events
 * screen. onCreate walks the track cursor and starts a new section whenever column 1 changes, so
 * it relies on the rows arriving grouped by that column; a trackType seen again later would get a
 * second section. Each row becomes an array of trackType, name and serverId. A tap stores the
 * serverId under its trackType in selectedTracks, and every TrackAdapter reads that shared map to
 * draw its checks.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The tracks of the intent's session type, one section per trackType. A tap picks one track of
 * its trackType; the bar's button opens the events of the picked tracks.
 */
public class TracksFilterActivity extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {
	/**
	 * Read from the intent once and passed on unchanged to Events.
	 */
	private String type;
	/** trackType to the serverId of its picked track. */
	private final HashMap<String, String> selectedTracks = new HashMap<String, String>();
	private SeparatedListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Tracks Filter");
		setContentView(R.layout.leads_list);
		type = getIntent().getStringExtra("type");
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Filter"));
		actionBar.addRightButton(SyncEngine.localizeString(this, "Done"));
		actionBar.setOnItemPressedListener(this);

		Cursor tracks = FMDatabaseConveniences.tracksOfSessionType(this, type);
		adapter = new SeparatedListAdapter(this);
		List<String[]> section = null;
		// Starts null so the first row's type never matches and always opens the first section.
		String trackType = null;
		while (tracks.moveToNext()) {
			if (!tracks.getString(1).equals(trackType)) {
				trackType = tracks.getString(1);
				section = new ArrayList<String[]>();
				adapter.addSection(SyncEngine.localizeString(this, trackType), new TrackAdapter(this, section));
			}
			// Index 0 is the trackType, 1 the shown name from column 2, 2 the serverId from column
			// 3; onItemClick and getView read these indexes.
			section.add(new String[] { trackType, tracks.getString(2), tracks.getString(3) });
		}
		// The rows are now copied into the section lists, so the adapters no longer need the
		// cursor.
		tracks.close();
		setListAdapter(adapter);
		getListView().setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String[] track = (String[]) parent.getItemAtPosition(position);
		// Picking a second track of the same trackType overwrites the first, so each trackType
		// holds at most one pick.
		selectedTracks.put(track[0], track[2]);
		// Redraws every row so the old pick's check clears and the new one appears.
		adapter.notifyDataSetChanged();
	}

	public void onItemPressed(ActionBar actionBar, int index) {
		// Any bar button index opens the events; HashMap is Serializable, so the map travels as an
		// intent extra, empty if nothing was tapped.
		startActivity(new Intent(this, Events.class).putExtra("selectedTracks", selectedTracks).putExtra("type", type));
	}

	/** One trackType's tracks, the picked one checked. */
	private class TrackAdapter extends BaseAdapter {
		private final Context ctx;
		private final List<String[]> tracks;

		TrackAdapter(Context ctx, List<String[]> tracks) {
			this.ctx = ctx;
			this.tracks = tracks;
		}

		public int getCount() {
			return tracks.size();
		}

		public Object getItem(int position) {
			return tracks.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is; the title and check are set again below on every
			// call, so it never keeps another track's state.
			View v = convertView != null ? convertView : ListUtils.getListLayout(ctx);
			String[] track = tracks.get(position);
			((TextView) v.findViewById(R.id.list_complex_title)).setText(track[1]);
			ImageView check = (ImageView) v.findViewById(R.id.button);
			// get returns null when the trackType has no pick yet, and equals(null) is false, so
			// the row shows unchecked.
			check.setImageResource(track[2].equals(selectedTracks.get(track[0])) ? R.drawable.check_ab : R.drawable.uncheck_ab);
			check.setVisibility(View.VISIBLE);
			return v;
		}
	}
}
