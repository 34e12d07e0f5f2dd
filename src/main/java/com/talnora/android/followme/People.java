/*
 * Lists people alphabetically in lettered sections. The list can be narrowed to one group (from
 * the "groupName" intent extra), to bookmarked names and to a typed search. Every change of search
 * text or of the favorites toggle calls setupPeopleList. That method rebuilds the bookmark clause,
 * runs getPeopleCursor and hands the cursor to setupListAdapter, which splits rows into one
 * PeopleAdapter per letter inside a SeparatedListAdapter. setupListAdapter also fills rowIdMap
 * from list position to person rowId, and onItemClick reads that map to open PersonDetail. The
 * static handlePeopleAction chooses between the group browser and this screen.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class People extends TimedListActivity implements ActionBar.ActionBarOnItemPressedListener, AdapterView.OnItemClickListener{
	/**
	 * Maps list position to people rowId and is rebuilt on every list setup; the positions skipped
	 * for section headers have no entry.
	 */
	HashMap<Integer, Long> rowIdMap;
	EditText etSearchText;
	public final static String ITEM_TITLE = "title";
    public final static String ITEM_ROWID = "rowid";
    public final static String ITEM_PHOTOURL = "photoUrl";

    /**
     * Toggled by action-bar item 0; when true, setupPeopleList builds bookmarks and
     * getPeopleCursor limits rows to bookmarked names.
     */
    boolean filterFavorites = false;
	String groupName = null;
	/**
	 * SQL fragment "people.name IN(?,...)" with one placeholder per entry of bookmarkNames; it is
	 * null when favorites are off.
	 */
	StringBuilder bookmarks;
	List<String> bookmarkNames;
	/**
	 * Letters used by setupListAdapter to find where one section ends and the next begins;
	 * isPersonInNewSection compares them.
	 */
	String previousSection, currentSection;
	
	/**
	 * Opens the group browser when peopleGroups has at least one row, otherwise this list. Any
	 * exception from the query also falls back to this list, so the caller always gets an Intent.
	 */
	public static Intent handlePeopleAction(Context c) {
		Intent i;
		try {
			if(FMDatabase.queryHasResults(c, "SELECT rowId FROM peopleGroups", null)) {
				i = new Intent(c,PeopleGroups.class);	
			} else {
				i = new Intent(c, People.class);
			}
		} catch (Exception e) {
			i = new Intent(c, People.class);
		}
		return i;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("People");
		setContentView(R.layout.generic_list_with_search);	
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		
		actionBar.setText(SyncEngine.localizeString(People.this, "People"));
		actionBar.setOnItemPressedListener(People.this);

		TextView nothing = (TextView)findViewById(android.R.id.empty);
		nothing.setText(SyncEngine.localizeString(People.this, "emptyPeople", "There are currently no %%people%% available"));
		
		etSearchText = (EditText)People.this.findViewById(R.id.searchText);
		etSearchText.setHint(SyncEngine.localizeString(People.this, "Search"));
		
		// Every edit rebuilds the whole list with a fresh query. Clearing the box passes an empty
		// string, which still adds the LIKE clause with the pattern "%%".
		etSearchText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }
			public void afterTextChanged(Editable e) {
				filterList(e.toString());
			}
		});

		setupPeopleList(null);

	}

	/**
	 * Re-reads the group extra on every call so the group restriction survives each rebuild. The
	 * bookmark fields must be set here before getPeopleCursor runs, because it reads them.
	 */
	private void setupPeopleList(String filterString) {
 				
		Bundle extras = getIntent().getExtras();
		if(extras!=null && extras.containsKey("groupName")) {
			groupName = extras.getString("groupName");
			setTimedId(groupName);
		} else {
			groupName = null;
		}
		
		// Each tagged name gets a '?' placeholder and its value in bookmarkNames, in the same
		// order; for example, two tags give "people.name IN(?,?)". With no tags the clause is
		// "IN()", which SQLite treats as matching nothing, so the favorites view is empty.
		if(filterFavorites) {			
			Cursor c = UserDatabase.getDatabase(People.this).rawQuery("SELECT name FROM userPersonTags", null);
			bookmarks = new StringBuilder();
			bookmarkNames = new ArrayList<String>();
			bookmarks.append("people.name IN(");
			boolean first = true;
			while(c.moveToNext()) {
				if(first) {
					first = false;
				} else {
					bookmarks.append(',');
				}
				bookmarks.append('?');
				bookmarkNames.add(c.getString(0));
			}			
			bookmarks.append(")");
			c.close();
		} else {
			bookmarks = null;
		}
		
		setListAdapter(setupListAdapter(getPeopleCursor(filterString)));		
		getListView().setOnItemClickListener(this);
		
	}
	
    /**
     * Row model for PeopleAdapter; the rowid entry is stored, but getView reads only the title and
     * photo URL.
     */
    public Map<String, String> createItem(String rowid, String title, String photoUrl) {
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_ROWID, rowid);
        item.put(ITEM_TITLE, title);
        item.put(ITEM_PHOTOURL, photoUrl);
        return item;
    }
    
	/**
	 * Needs currentSection set first; setupListAdapter assigns previousSection from the first row
	 * before any comparison is made.
	 */
	private boolean isPersonInNewSection() {
		return !currentSection.equals(previousSection);
	}
	

	/**
	 * Reads cursor columns 0 rowId, 1 name, 2 alpha (first character of sortText) and 3 photoUrl.
	 * The AlphabetIndexer relies on the ORDER BY sortText, so rows of one letter arrive together.
	 * An empty cursor yields an adapter with no sections, and the cursor is closed either way.
	 */
	private SeparatedListAdapter setupListAdapter(Cursor people) {
		SeparatedListAdapter adapter = new SeparatedListAdapter(People.this);
		List<Map<String, String>> tempItems = new LinkedList<Map<String, String>>();
		String photoUrl = null;

		rowIdMap = new HashMap<Integer, Long>();
		
		// instantiate the AlphabetIndexer   
	    // letters are:  #ABCDEFGHIJKLMNOPQRSTUVWXYZ
	    AlphabetIndexer indexer = new AlphabetIndexer(people, 
	             people.getColumnIndex("alpha"),
	             "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		
		// Starts at 1 and skips one extra position whenever the section changes, leaving a slot
		// before each section's first person. With Adams, Baker and Bell, Adams maps to 1, Baker
		// to 3 and Bell to 4, leaving 0 and 2 for the A and B headers.
		int mapPosition = 1;
		if(people.moveToFirst()) {
			// check to see what section we're in, get the current section
			// and store it
			currentSection = (String)indexer.getSections()[indexer.getSectionForPosition(people.getPosition())];
			
			photoUrl = people.getString(3);
			tempItems.add(createItem(people.getString(0), people.getString(1), photoUrl));			
			previousSection = currentSection;
			rowIdMap.put(mapPosition, people.getLong(0));
			
			mapPosition++;

			while(people.moveToNext()) {
				
				// check to see what section we're in, get the current section
				// and store it
				currentSection = (String)indexer.getSections()[indexer.getSectionForPosition(people.getPosition())];
				
				// The finished section is added under its own letter before tempItems is replaced,
				// so each PeopleAdapter keeps a separate list.
				if (isPersonInNewSection()) {
					// if we are in a new section, add the people from previous section to the adapter
					adapter.addSection(previousSection, new PeopleAdapter(People.this, tempItems));
					// flush out the temp array
					tempItems = new LinkedList<Map<String, String>>();
					// increment the map position for the next section header, since this person is the first in a new
					// section
					mapPosition++;
				}

				// store the previous section, so that we can compare on the next iteration
				previousSection = currentSection;
				photoUrl = people.getString(3);

				tempItems.add(createItem(people.getString(0), people.getString(1), photoUrl));				
				rowIdMap.put(mapPosition, people.getLong(0));
				// increment the map position
				mapPosition++;
			}

			// outside the while loop, add all the remaining people to the final section
			adapter.addSection(previousSection, new PeopleAdapter(People.this, tempItems));
		}
		people.close();
		
		return adapter;
	}
	
	/**
	 * Chooses one of four queries, with or without bookmarks and with or without a group, and
	 * builds a matching argument array. The search pattern wraps the text in %, so "ann" matches
	 * any name, title, company or bio containing it. The group is compared by exact groupName
	 * through the join on personID.
	 */
	private Cursor getPeopleCursor(CharSequence filterString) {
		
		String searchFilter = "";
		// the bookmarked names' placeholders come first, then the group name's, then the search's
		List<String> args = new ArrayList<String>();
		if(filterFavorites && bookmarks!=null) {
			args.addAll(bookmarkNames);
		}
		if(groupName!=null) {
			args.add(groupName);
		}

		if(filterString!=null) {
			searchFilter = "AND (people.name LIKE ? OR people.title LIKE ? OR people.company LIKE ? OR people.bio LIKE ?)";
			String pattern = "%"+filterString+"%";
			for(int n = 0; n < 4; n++) {
				args.add(pattern);
			}
		}
		// An empty list becomes null so rawQuery gets no arguments when the SQL has no
		// placeholders.
		String[] selectionArgs = args.isEmpty() ? null : args.toArray(new String[0]);
		
		if(filterFavorites && bookmarks!=null) {	
			if(groupName==null)
				return FMDatabase.getDatabase(People.this).rawQuery("SELECT rowId as _id, name, SUBSTR(sortText,1,1) as alpha, photoUrl FROM people WHERE "+bookmarks.toString()+" AND hide = 0 " + searchFilter + " ORDER BY sortText", selectionArgs);
			else
				return FMDatabase.getDatabase(People.this).rawQuery("SELECT people.rowId as _id, people.name, SUBSTR(sortText,1,1) as alpha, photoUrl FROM people,peopleGroups WHERE "+bookmarks.toString()+"AND people.hide = 0 AND people.rowId = peopleGroups.personID AND peopleGroups.groupName = ? " + searchFilter + " ORDER BY sortText", selectionArgs);
		} else {
			if(groupName==null)
				return FMDatabase.getDatabase(People.this).rawQuery("SELECT rowId as _id, name, SUBSTR(sortText,1,1) as alpha, photoUrl FROM people WHERE hide = 0 " + searchFilter + " ORDER BY sortText", selectionArgs);
			else
				return FMDatabase.getDatabase(People.this).rawQuery("SELECT people.rowId as _id, people.name, SUBSTR(sortText,1,1) as alpha, photoUrl FROM people, peopleGroups WHERE people.rowId = peopleGroups.personID AND peopleGroups.groupName = ? AND hide = 0 " + searchFilter + " ORDER BY people.sortText", selectionArgs);
		}
	}


	/**
	 * The position counts header rows too, which is why rowIdMap was keyed with the header gaps.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent i = new Intent(People.this, PersonDetail.class);
		i.putExtra("id", rowIdMap.get(position));
		startActivity(i);
		parent.clearFocus();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds from the database so the screen shows current rows for the search text still in
		// the box; with empty text the list is left as built.
		String existingText = etSearchText.getText().toString();
		if(existingText!=null && existingText.length()>0) {
			filterList(existingText);
		}
	}
	
	/**
	 * Only item 0 is handled. Clearing the search text fires the TextWatcher, which rebuilds the
	 * list with an empty filter, and then setupPeopleList(null) rebuilds it again without the
	 * search clause.
	 */
	public void onItemPressed(ActionBar actionBar, int itemId) {
		if(itemId==0) {
			filterFavorites = !filterFavorites;
			if(filterFavorites) {
				actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab),0);
			} else {
				actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab),0);
			}
			if(etSearchText!=null) {
				etSearchText.setText("");
			}
			setupPeopleList(null);
		}
	}
	
	private void filterList(String filter) {
		setupPeopleList(filter);		
	}
	
	/**
	 * Adapter for one letter section; getItemId returns the position within the section, not a
	 * rowId, so clicks are resolved through rowIdMap instead.
	 */
	public static class PeopleAdapter extends BaseAdapter {
		Context ctx ;
		List<Map<String, String>> items;
		
		public PeopleAdapter(Context context, List<Map<String, String>> it) {
			ctx = context;
			items = it;
		}
		
		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row through the ListViewHolder stored in its tag, and creates the
		 * layout and holder only when convertView is null. Image visibility and background are set
		 * on every call so a recycled row never keeps values from its last use.
		 */
		public View getView(int position, View convertView, ViewGroup container) {
			ListViewHolder holder;
			View v;
			if(convertView == null) {
				v = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView)v.findViewById(R.id.list_complex_title);
				holder.listImage = (ImageView) v.findViewById(R.id.button);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ListViewHolder)v.getTag();
			}
			Map<String, String> map = items.get(position);
			holder.listTitle.setText(map.get(ITEM_TITLE));
			holder.listImage.setImageBitmap(ImageCaching.imageForURL(ctx, map.get(ITEM_PHOTOURL), false));
			holder.listImage.setVisibility(View.VISIBLE);
			v.setBackgroundColor(Color.TRANSPARENT);
			return v;
		}
	}


}
