/*
 * Lists the distinct local place types and opens LocalBusinesses filtered by the tapped type, or
 * unfiltered from the "All Places" view. The categories cursor is managed by the activity, so it
 * is not closed here.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.ActionBar.ActionBarOnItemPressedListener;
import com.talnora.android.followme.fipcongress2013.R;

public class LocalPlaceCategories extends TimedListActivity implements OnItemClickListener, ActionBarOnItemPressedListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTimedAction("Local Places Categories");
    	setContentView(R.layout.abstract_categories);

        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setText(SyncEngine.localizeString(this, "Local Places"));
        actionBar.setOnItemPressedListener(this);

        TextView all = (TextView) findViewById(R.id.allAbstractsButton);
        all.setText(SyncEngine.localizeString(this, "All Places"));
        
        TextView browse = (TextView) findViewById(R.id.list_header_title);
        browse.setText(SyncEngine.localizeString(this, "Browse by Category"));
        browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
    	    	
    	getListView().setOnItemClickListener(this);
    	
	   	// length(type) > 0 drops null and empty types. Grouping by upper(type) shows "Food" and
	   	// "FOOD" as one row, with the spelling taken from one of that group's rows.
	   	Cursor categories = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, type FROM localPlaces WHERE length(type) > 0 GROUP BY upper(type) ORDER BY upper(type)", null);
	   	startManagingCursor(categories);
	   	setListAdapter(new SimpleCursorAdapter(this, R.layout.generic_list_row, categories, new String[] {"type"}, new int[] {R.id.list_complex_title}));
    }

	@Override
	public void onItemPressed(ActionBar actionBar, int resId) {}
	
    /**
     * Starts LocalBusinesses with no extras, so it lists every place.
     */
    public void allAbstractsClicked(View view) 
	{
        Intent i = new Intent(this, LocalBusinesses.class);
        startActivity(i);
    }
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The type is read from the row's text rather than the cursor, so the value sent is
		// exactly the spelling shown.
		TextView text = (TextView) view.findViewById(R.id.list_complex_title);
		String clickedType = text.getText().toString();
		
		Intent i = new Intent(this, LocalBusinesses.class);
		i.putExtra("type", clickedType);
		
		startActivity(i);
    	parent.clearFocus();
	}
}
