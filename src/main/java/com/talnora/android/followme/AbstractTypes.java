/*
 * Lists each distinct paper type as a browse entry and opens the abstracts list filtered to the
 * tapped type, or unfiltered from the "All Abstracts" button. onCreate fills arrayList from the
 * database, and the adapter shows that same list in the same order, so onItemClick can index it by
 * position.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AbstractTypes extends TimedListActivity implements AdapterView.OnItemClickListener {

	/**
	 * Each map holds _id, the display label and the raw type value.
	 */
	List<HashMap<String,String>> arrayList = new ArrayList<HashMap<String,String>>();

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setTimedAction("Abstract Types");
		setContentView(R.layout.abstract_categories);
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText("Abstracts");

		TextView all = (TextView) findViewById(R.id.allAbstractsButton);
		all.setText(SyncEngine.localizeString(this, "All Abstracts"));

		TextView browse = (TextView)findViewById(R.id.list_header_title);
		browse.setText(SyncEngine.localizeString(this, "Browse by Type"));
		
        browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));

		getListView().setOnItemClickListener(this);
		// GROUP BY yields one row per non-null type, sorted by the raw value; _id is one row id
		// from that group.
		Cursor listItems = FMDatabase
				.getDatabase(this)
				.rawQuery(
						"SELECT rowid as _id, paperType FROM papers WHERE paperType IS NOT NULL GROUP BY paperType ORDER BY paperType",
						null);
		while (listItems.moveToNext()) {
			HashMap<String,String> item;
			item = new HashMap<String,String>();
			item.put("_id", listItems.getString(0));
			// Only the first letter is upper-cased for display, so "poster" becomes "Poster". The
			// raw value is kept under "type" for filtering.
			String paperType = listItems.getString(1).substring(0, 1).toUpperCase().concat(listItems.getString(1).substring(1, listItems.getString(1).length()));
			item.put("paperType", paperType);
			item.put("type", listItems.getString(1));
			arrayList.add(item);
		}
		listItems.close();
		setListAdapter(new SimpleAdapter(this, arrayList , R.layout.generic_list_row,
            new String[] {"paperType"}, new int[] {R.id.list_complex_title}  ));

	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String type = arrayList.get(position).get("type");
		Intent i = new Intent(this, AbstractsList.class);
		i.putExtra("type", type);
		startActivity(i);
	}

	/**
	 * Starts the list with no type extra, so no filter is passed.
	 */
	public void allAbstractsClicked(View v) {
		Intent i = new Intent(this, AbstractsList.class);
		startActivity(i);
	}
}
