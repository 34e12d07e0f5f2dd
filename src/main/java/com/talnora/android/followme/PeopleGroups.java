/*
 * Shows each distinct group name from peopleGroups as a row under a localized header, plus an "All
 * Attendees" button. Picking a group opens People with that name in the "groupName" extra; the
 * button opens People without it, so the full list is shown.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

public class PeopleGroups extends TimedListActivity implements AdapterView.OnItemClickListener, View.OnClickListener{

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The id is the _id of the clicked row, a peopleGroups rowId, so it is mapped back to its
		// group name here; People filters on groupName, not on this id.
		Cursor c = FMDatabase.getDatabase(PeopleGroups.this).rawQuery("SELECT groupName FROM peopleGroups WHERE rowId = ?", new String[] {Long.toString(id)});
		c.moveToFirst();
		Intent i = new Intent(PeopleGroups.this,People.class);
		i.putExtra("groupName", c.getString(0));
		c.close();
		startActivity(i);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("People Groups");
		setContentView(R.layout.people_groups);
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "People"));
		
		TextView btnAll = (TextView) findViewById(R.id.btnAllPeople);
		btnAll.setText(SyncEngine.localizeString(this, "All Attendees"));
		btnAll.setOnClickListener(this);
		
		TextView listHeader = (TextView) findViewById(R.id.list_header_title);
		listHeader.setText(SyncEngine.localizeString(this, "Browse by %%Group%%"));
		listHeader.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
		
		ListView list = getListView();
		list.setOnItemClickListener(this);
		
		// GROUP BY collapses duplicate names into one row. The _id alias is required by
		// SimpleCursorAdapter and holds the rowId of one row from each group, which onItemClick
		// maps back to the name.
		Cursor groups = FMDatabase.getDatabase(PeopleGroups.this).rawQuery("SELECT rowId as _id, groupName FROM peopleGroups GROUP BY groupName", null);
		setListAdapter(new SimpleCursorAdapter(this, R.layout.generic_list_row, groups, new String[] {"groupName"}, new int[] {R.id.list_complex_title}));
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btnAllPeople) {
			Intent i = new Intent(PeopleGroups.this, People.class);
			startActivity(i);
		}
	}
}
