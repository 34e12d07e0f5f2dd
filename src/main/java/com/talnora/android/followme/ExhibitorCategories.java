/*
 * Lists the top-level categories, those with no parent or a parentId of 0, that count at least one
 * exhibitor, sorted case-insensitively. A tap opens Exhibitors with that category's rowid as
 * categoryId; the button opens Exhibitors unfiltered.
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
 * Lists the top-level categories that hold exhibitors; a row opens that category's exhibitors,
 * where its subcategories nest, the button all exhibitors.
 */
public class ExhibitorCategories extends TimedListActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Exhibitor Categories");
		setContentView(R.layout.abstract_categories);
		ListUtils.setupBrowseScreen(this, "Exhibitors", "All Exhibitors", "Browse by Category");

		getListView().setOnItemClickListener(this);
		Cursor categories = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, name FROM categories WHERE (parentId IS NULL OR parentId = 0) AND exhibitorCount > 0 ORDER BY upper(name)", null);
		setListAdapter(new SimpleCursorAdapter(this, R.layout.generic_list_row, categories, new String[] { "name" }, new int[] { R.id.list_complex_title }));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// id is the category's rowid, because the query aliases rowid as _id and
		// SimpleCursorAdapter reports that as the item id.
		startActivity(new Intent(this, Exhibitors.class).putExtra("categoryId", id));
	}

	public void allAbstractsClicked(View view) {
		// Has the same handler name as the abstracts screens, which share the abstract_categories
		// layout.
		startActivity(new Intent(this, Exhibitors.class));
	}
}
