/*
 * Lists the distinct, non-empty paper categories, filtered by the intent's type extra when there
 * is one. The same type goes on to AbstractsList, with the chosen category on a row tap or alone
 * from the all-papers button. The click handler reads the category name from the cursor's second
 * column.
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
 * Lists the paper categories, of the intent's type when it has one; a row opens that category's
 * papers, the button all papers of the type.
 */
public class AbstractCategories extends TimedListActivity implements AdapterView.OnItemClickListener {
	/**
	 * Null when the intent has no type. In that case the unfiltered query runs and the extras
	 * passed on cover every type.
	 */
	private String type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Abstract Categories");
		setContentView(R.layout.abstract_categories);
		type = getIntent().getStringExtra("type");
		ListUtils.setupBrowseScreen(this, "Abstracts", "All Abstracts", "Browse by Category");

		getListView().setOnItemClickListener(this);
		Cursor categories;
		if (type != null) {
			// GROUP BY collapses the papers to one row per category. Its rowid, which
			// SimpleCursorAdapter needs as _id, comes from one paper of the group.
			categories = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, category FROM papers WHERE length(category) > 0 AND paperType = ? GROUP BY category ORDER BY upper(category)", new String[] { type });
		} else {
			categories = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, category FROM papers WHERE length(category) > 0 GROUP BY category ORDER BY upper(category)", null);
		}
		setListAdapter(new SimpleCursorAdapter(this, R.layout.generic_list_row, categories, new String[] { "category" }, new int[] { R.id.list_complex_title }));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor category = (Cursor) parent.getItemAtPosition(position);
		// Column 1 is the category name. A null type is put as a null extra, so the next screen
		// sees no type.
		startActivity(new Intent(this, AbstractsList.class).putExtra("type", type).putExtra("category", category.getString(1)));
	}

	public void allAbstractsClicked(View view) {
		startActivity(new Intent(this, AbstractsList.class).putExtra("type", type));
	}
}
