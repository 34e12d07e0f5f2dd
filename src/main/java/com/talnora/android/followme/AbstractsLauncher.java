/*
 * Offers two fixed, localized ways to browse and routes a tap by its position to AbstractTypes or
 * AbstractCategories. The button opens AbstractsList with no filter.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Chooses how to browse the papers: by type or by category; the button opens all of them.
 */
public class AbstractsLauncher extends TimedListActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Abstracts Launcher");
		setContentView(R.layout.abstract_categories);
		ListUtils.setupBrowseScreen(this, "Abstracts", "All Abstracts", "Browse");

		List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		// Order matters: onItemClick sends position 0 to AbstractTypes and any other position to
		// AbstractCategories, so a change here must be matched there.
		for (String title : new String[] { "by Type", "by Category" }) {
			HashMap<String, String> row = new HashMap<String, String>();
			// The English text is the key looked up by localizeString.
			row.put("title", SyncEngine.localizeString(this, title));
			rows.add(row);
		}
		setListAdapter(new SimpleAdapter(this, rows, R.layout.generic_list_row, new String[] { "title" }, new int[] { R.id.list_complex_title }));
		getListView().setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent(this, position == 0 ? AbstractTypes.class : AbstractCategories.class));
	}

	public void allAbstractsClicked(View view) {
		startActivity(new Intent(this, AbstractsList.class));
	}
}
