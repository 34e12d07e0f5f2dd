/*
 * Builds a list whose first row leads to ExhibitorCategories. The other rows are the places that
 * hold at least one booth with an exhibitor, each carrying its place rowid. A tap reads the row's
 * placeId: null means the category row, and any other value opens Exhibitors filtered by that
 * location.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Chooses how to browse the exhibitors: by category, or by each place that holds their booths;
 * the button opens all of them.
 */
public class ExhibitorLauncher extends TimedListActivity implements AdapterView.OnItemClickListener {
	/**
	 * Also the adapter's data, so a list position indexes straight into it in onItemClick.
	 */
	private final List<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Exhibitor Launcher");
		setContentView(R.layout.abstract_categories);
		ListUtils.setupBrowseScreen(this, "Exhibitors", "All Exhibitors", "Browse");

		// A null placeId marks this row as the category entry.
		addRow(SyncEngine.localizeString(this, "by Category"), null);
		// DISTINCT keeps each place once, however many booths and exhibitors it has; only places
		// with a linked exhibitor appear.
		Cursor places = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT places.rowid, places.name FROM places INNER JOIN booths ON booths.placeId = places.rowid "
				+ "INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid WHERE boothExhibitors.exhibitorId IS NOT NULL ORDER BY upper(places.name)", null);
		while (places.moveToNext()) {
			// Column 0 is the place rowid as text; it is parsed back to a long on click.
			addRow(places.getString(1), places.getString(0));
		}
		places.close();
		setListAdapter(new SimpleAdapter(this, rows, R.layout.generic_list_row, new String[] { "title" }, new int[] { R.id.list_complex_title }));
		getListView().setOnItemClickListener(this);
	}

	private void addRow(String title, String placeId) {
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("title", title);
		row.put("placeId", placeId);
		rows.add(row);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String placeId = rows.get(position).get("placeId");
		if (placeId == null) {
			startActivity(new Intent(this, ExhibitorCategories.class));
		} else {
			// placeId came from a rowid, so parseLong succeeds; for example, "7" becomes 7L.
			startActivity(new Intent(this, Exhibitors.class).putExtra("locationId", Long.parseLong(placeId)));
		}
	}

	public void allAbstractsClicked(View view) {
		startActivity(new Intent(this, Exhibitors.class));
	}
}
