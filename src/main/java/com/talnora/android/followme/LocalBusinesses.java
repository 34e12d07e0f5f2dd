/*
 * Shows the local places table as a searchable list, either flat or split into headed sections by
 * type or by "type - subtype". onCreate reads an optional type or subtype extra.
 * setupLocalPlaceList then asks getLocalPlacesCursor for a matching cursor. That method also sets
 * the useTypes and useSubtypes flags, which decide whether rows are copied into
 * SeparatedListAdapter sections or shown straight from a cursor adapter. Every search edit
 * rebuilds the whole list the same way. For sectioned lists, rowIdMap links list positions to
 * rowids so onItemClick can open LocalPlaceDetail; for cursor lists the item id is used.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.SimpleAdapter;

import com.talnora.android.followme.ActionBar.ActionBarOnItemPressedListener;
import com.talnora.android.followme.fipcongress2013.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LocalBusinesses extends TimedListActivity implements OnItemClickListener, ActionBarOnItemPressedListener
{
	public static final String ITEM_TITLE = "title";
	
	/**
	 * Maps a list position in the sectioned adapter to the place's rowid. It is rebuilt on every
	 * list setup and is not read when a cursor adapter is shown.
	 */
	private HashMap<Integer, Long> rowIdMap;
	
	EditText etSearchText;

	/**
	 * Heading of the section being filled while rows are walked; isPlaceInNewCategory compares
	 * against it.
	 */
	String previousCategory;
	
	/**
	 * Set by getLocalPlacesCursor to say which columns its cursor holds: type at index 2 and, with
	 * useSubtypes, subtype at index 3.
	 */
	boolean useTypes;
	boolean useSubtypes;
	
	private String type;
	private String subtype;
	
	/**
	 * Picks the screen for the given parameters. A subtype always opens this list. A type with
	 * more than one subtype opens LocalPlaceCategories, and so does no parameter when more than
	 * one type exists; otherwise this list opens. A given type is passed on as an extra.
	 */
	public static Intent handleEventsAction(Context ctx, HashMap<String, String> parameters) {
		Intent i;
		if (parameters.containsKey("subtype")) {
			i = new Intent(ctx, LocalBusinesses.class);
			i.putExtra("subtype", parameters.get("subtype"));
		} else if (parameters.containsKey("type")) {
			Cursor count = FMDatabase.getDatabase(ctx).rawQuery("SELECT COUNT(subtype) FROM localPlaces WHERE type = ? GROUP BY upper(subtype)", new String[] { parameters.get("type") });
			// One row per subtype, none for an unknown type.
			if (count.getCount() > 1) {
				i = new Intent(ctx, LocalPlaceCategories.class);
			} else {
				i = new Intent(ctx, LocalBusinesses.class);
			}
			count.close();
			i.putExtra("type", parameters.get("type"));
		} else {
	        // COUNT(DISTINCT ...) skips null types, so places typed "Food" and "Hotel" plus
	        // untyped ones give 2 and open the categories screen.
	        Cursor result = FMDatabase.getDatabase(ctx).rawQuery("SELECT COUNT(DISTINCT(type)) FROM localPlaces", null);
			result.moveToNext();
			if (result.getInt(0) > 1) {
				i = new Intent(ctx, LocalPlaceCategories.class);
			} else {
				i = new Intent(ctx, LocalBusinesses.class);
			}
			result.close();
		}
		return i;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTimedAction("Local Places");
    	setContentView(R.layout.generic_list_with_search);

        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setText("Local Places");
        actionBar.setOnItemPressedListener(this);
    	   	
    	type = null;
    	subtype = null;        
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("type")) {
        	type = getIntent().getExtras().getString("type");
        	actionBar.setText(type);
        }
        // Checked after type, so when both extras are present the action bar shows the subtype and
        // the query filters by subtype only.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("subtype")) {
        	subtype = getIntent().getExtras().getString("subtype");
        	actionBar.setText(subtype);
        }
        
    	etSearchText = (EditText) findViewById(R.id.searchText); 
    	etSearchText.setHint(SyncEngine.localizeString(this, "Search"));
    	
    	etSearchText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			// Each edit rebuilds the list. Clearing the field passes an empty string, not null, so
			// the LIKE query with "%%" runs and matches every place with a non-null name.
			public void afterTextChanged(Editable e) {
				filterList(e.toString());
			}
		});

    	setupLocalPlaceList(null);
    	
    	// Applies any text already in the field to the first list.
    	String existingText = etSearchText.getText().toString();
    	if (existingText != null && existingText.length() > 0) {	
    		filterList(existingText);	
    	}
    	
    	getListView().setOnItemClickListener(this);	 	
    }

    private void filterList (String constraint) {
    	setupLocalPlaceList(constraint);
    }

    /**
     * Builds one row's data for SimpleAdapter, which binds the ITEM_TITLE key to the row's title
     * view.
     */
    public Map<String,?> createItem(String title) {
        Map<String, Object> item = new HashMap<String,Object>();
        item.put(ITEM_TITLE, title);
        return item;
    } 
    
    /**
     * False for the first row, when no heading exists yet. The comparison is case-sensitive, so
     * "food" and "Food" become separate sections.
     */
    private boolean isPlaceInNewCategory(String category) {
    	return (previousCategory != null && !previousCategory.equals(category));
    }
    
    /**
     * Picks a query by filter in the order subtype, type, none. Within each, it checks whether any
     * place in the table has both a type and a subtype, or a type. Column order is always _id,
     * name, then type and subtype when selected. A non-null constraint is wrapped in % signs for a
     * substring match, which SQLite's LIKE does case-insensitively for ASCII.
     */
    private Cursor getLocalPlacesCursor(String constraint) {
    	Cursor localPl;
        SQLiteDatabase db = FMDatabase.getDatabase(LocalBusinesses.this);
        if(subtype != null) {
        	// This existence check covers the whole table, not just the requested subtype.
        	if (FMDatabase.queryHasResults(this,"SELECT DISTINCT  type, subtype FROM localPlaces WHERE type IS NOT NULL AND subtype IS NOT NULL LIMIT 1", null)) {
        		if (constraint != null)
       				localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE subtype = ? AND name LIKE ? ORDER BY type, subtype, upper(name)", new String [] {subtype, "%" + constraint + "%"} );
       			else
       				localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE subtype = ? ORDER BY type, subtype, upper(name)", new String [] {subtype} );		
    			useTypes = true;
    			useSubtypes = true;
    		} else {
    			if (constraint != null)
       				localPl = db.rawQuery("SELECT DISTINCT rowid as _id, name, type FROM localPlaces WHERE subtype = ? AND name LIKE ? ORDER BY type, upper(name)", new String [] {subtype, "%" + constraint + "%"} );
       			else
       				localPl = db.rawQuery("SELECT DISTINCT rowid as _id, name, type FROM localPlaces WHERE subtype = ? ORDER BY type, upper(name)", new String [] {subtype} );		
    			useTypes = true;
    		}
        } else if (type != null) {
        	if (FMDatabase.queryHasResults(this,"SELECT DISTINCT type, subtype FROM localPlaces WHERE type IS NOT NULL AND subtype IS NOT NULL LIMIT 1", null)) {
        		if (constraint != null)
       				localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE type = ? AND name LIKE ? ORDER BY type, subtype, upper(name)", new String [] {type, "%" + constraint + "%"});
       			else
       				localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE type = ?	 ORDER BY type, subtype, upper(name)", new String [] {type});
    			useTypes = true;
    			useSubtypes = true;
    		} else if(FMDatabase.queryHasResults(this,"SELECT type FROM localPlaces WHERE type IS NOT NULL LIMIT 1", null)) {
    			if (constraint != null)
       				localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces WHERE type = ? AND name LIKE ? ORDER BY type, upper(name)", new String [] {type, "%" + constraint + "%"} );
       			else
       				localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces WHERE type = ? ORDER BY type, upper(name)", new String [] {type} );		
    			useTypes = true;
    		} else {
    			// No place has a type here, so the list is flat and this branch sets neither flag.
    			if (constraint != null)
       				localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces WHERE name LIKE ? ORDER BY upper(name)", new String [] {"%" + constraint + "%"} );
       			else
       				localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces ORDER BY upper(name)", null );
    		}
       	} else {
       		if (FMDatabase.queryHasResults(this,"SELECT type, subtype FROM localPlaces WHERE type IS NOT NULL AND subtype IS NOT NULL LIMIT 1", null)) {
       			if (constraint != null)
       				localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces WHERE name LIKE ? ORDER BY type, subtype, upper(name)", new String [] {"%" + constraint + "%"} );
       			else
       				localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type, subtype FROM localPlaces ORDER BY type, subtype, upper(name)", null );		
    			useTypes = true;
    			useSubtypes = true;
       		} else if (FMDatabase.queryHasResults(this,"SELECT DISTINCT  type FROM localPlaces WHERE type IS NOT NULL LIMIT 1", null)) {
       			if (constraint != null)
       				localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces WHERE name LIKE ? ORDER BY type, upper(name)", new String [] {"%" + constraint + "%"} );
       			else
       				localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name, type FROM localPlaces ORDER BY type, upper(name)", null );
    			useTypes = true;
       		} else {
       			if (constraint != null)
       				localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces WHERE name LIKE ? ORDER BY upper(name)", new String [] {"%" + constraint + "%"} );
       			else
       				localPl = db.rawQuery("SELECT DISTINCT  rowid as _id, name FROM localPlaces ORDER BY upper(name)", null );
    		}
        }
        return localPl;
    }
    
    /**
     * Rebuilds the list adapter for the given search text, with null meaning no filter.
     */
    private void setupLocalPlaceList (String constraint) {
    	String currentCategory;
    	
    	SeparatedListAdapter adapter = new SeparatedListAdapter(this);
    	List<Map<String, ?>> tempList = new LinkedList<Map<String,?>>();
    	// A cursor adapter's cursor is closed as its list is replaced; sections copy their rows.
    	if (getListAdapter() instanceof AlphaSimpleCursorAdapter) {
    		((AlphaSimpleCursorAdapter) getListAdapter()).getCursor().close();
    	}
        Cursor localPl = getLocalPlacesCursor(constraint);
        rowIdMap = new HashMap<Integer, Long>();
        
        // Rows arrive ordered by type and subtype, so each category's rows are contiguous and can
        // be grouped in one pass.
        if(localPl.moveToFirst()) {

        	if(useTypes && useSubtypes) {
				// A place with no subtype is headed by its type alone; type "Food" with subtype
				// "Cafe" gives "Food - Cafe".
				if (localPl.getString(3) == null) {
					currentCategory = localPl.getString(2);
				} else {
					currentCategory = localPl.getString(2) + " - " +localPl.getString(3);
				}
				
				// Position 0 is the first section header and 1 the first place, so the next place
				// lands at 2. Each new header then takes one extra slot. With two places in A and
				// one in B, headers sit at 0 and 3 and places at 1, 2 and 4.
				int position = 2;
				tempList.add(createItem(localPl.getString(1)));
				previousCategory = currentCategory;
				rowIdMap.put(1, localPl.getLong(0));
				while (localPl.moveToNext()) {
					if (localPl.getString(3) == null) {
						currentCategory = localPl.getString(2);
					} else {
						currentCategory = localPl.getString(2) + " - " +localPl.getString(3);
					}
					
					if (isPlaceInNewCategory(currentCategory)) {
						// Closes the finished section under the old heading before
						// previousCategory is overwritten below.
						adapter.addSection(previousCategory, new SimpleAdapter(this, tempList, R.layout.generic_list_row, new String[] { ITEM_TITLE }, new int[] {R.id.list_complex_title}));
						tempList = new LinkedList<Map<String,?>>();
						position += 1;
					}
					
					previousCategory = currentCategory;
					
					tempList.add(createItem(localPl.getString(1)));
					rowIdMap.put(position, localPl.getLong(0));
					
					position += 1;
				}

				// The loop only flushes a section when the category changes, so the last one is
				// added here.
				adapter.addSection(previousCategory, new SimpleAdapter(this, tempList, R.layout.generic_list_row, new String[] { ITEM_TITLE }, new int[] {R.id.list_complex_title}));		        

				setListAdapter(adapter);
				// The rows were copied into maps, so the cursor is no longer needed.
				localPl.close();
        	}
        	
	        else if(useTypes && !useSubtypes) {
	    		// Same grouping as above, with the type alone as heading.
	    		currentCategory = localPl.getString(2);
	    		
				int position = 2;
				tempList.add(createItem(localPl.getString(1)));
				previousCategory = currentCategory;
				rowIdMap.put(1, localPl.getLong(0));
				while (localPl.moveToNext()) {
					currentCategory = localPl.getString(2);
					
					if (isPlaceInNewCategory(currentCategory)) {
						adapter.addSection(previousCategory, new SimpleAdapter(this, tempList, R.layout.generic_list_row, new String[] { ITEM_TITLE }, new int[] {R.id.list_complex_title}));
						tempList = new LinkedList<Map<String,?>>();
						position += 1;
					}
					
					previousCategory = currentCategory;
					
					tempList.add(createItem(localPl.getString(1)));
					rowIdMap.put(position, localPl.getLong(0));
					
					position += 1;
				}

				adapter.addSection(previousCategory, new SimpleAdapter(this, tempList, R.layout.generic_list_row, new String[] { ITEM_TITLE }, new int[] {R.id.list_complex_title}));		        

				setListAdapter(adapter);
				localPl.close();
	        } else{
	        	// Without categories, the cursor itself backs the list and stays open; the next
	        	// rebuild closes it through the check at the start of this method.
	        	setListAdapter(new AlphaSimpleCursorAdapter(this, R.layout.generic_list_row, localPl, 1, new String[] { "name" }, new int[] {R.id.list_complex_title}));				
	        }
	        
        } else {
        	// No match: the adapter has no sections, so the empty view shows.
        	setListAdapter(adapter);
        	localPl.close();
        }
    }
    
	/**
	 * For the cursor adapter, the item id is taken as the place's rowid, which the query selects
	 * as _id. The sectioned adapter's positions include headers, so they go through rowIdMap.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	Intent i = new Intent(LocalBusinesses.this, LocalPlaceDetail.class);
        
		if (getListView().getAdapter() instanceof AlphaSimpleCursorAdapter) {
			i.putExtra("id", id);
		} else {
			i.putExtra("id", rowIdMap.get(position));
		}
		
		startActivity(i);
    	parent.clearFocus();
	}

	/**
	 * Action bar presses are ignored.
	 */
	@Override
	public void onItemPressed(ActionBar actionBar, int resId) {}
    
}
