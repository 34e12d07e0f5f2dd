/*
 * Lists exhibitors from the event database in alphabetical sections, narrowed to one category or
 * one place, to the user's favorites or visited exhibitors, and to a search text matched against
 * name or booth numbers. When the chosen category has subcategories, those appear as tappable rows
 * in a section placed before the letter sections. handleExhibitorsAction turns a parameter map
 * into an Intent for this screen or for a chooser screen. onCreate reads the category or place
 * filter from the Intent extras. onResume, the search box and the action bar buttons all start
 * LoadExhibitorsListTask, which calls getExhibitorCursor and then setupListAdapter off the UI
 * thread. The filter fields and the section strings are activity state shared by these steps.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Works as its own click listener for list rows and for action bar buttons, so one instance
 * handles navigation and filter toggles.
 */
public class Exhibitors extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {

	/**
	 * Keys of the string maps built by createItem; both adapters and onItemClick read rows through
	 * these keys.
	 */
	public static final String ITEM_ROWID = "rowid";
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_BOOTHS = "boothNumbers";
	public static final String ITEM_TYPE = "type";
	public static final String ITEM_COUNT = "count";
	public static final String ITEM_ROWCOLOR = "rowColor";

	/**
	 * Letters from the alphabet indexer that setupListAdapter compares between neighbouring rows
	 * to decide where a new section starts.
	 */
	String previousSection;
	String currentSection;
	
	EditText etSearchText;
	TextWatcher searchWatcher;
	/**
	 * Static because the static nested ExhibitorListAdapter reads it as Exhibitors.language when
	 * translating names; it can be null when no language preference is saved.
	 */
	static String language;
	
	/**
	 * First visible row position, saved in onPause and scrolled back to in onResume.
	 */
	int index = 0;

	/**
	 * getExhibitorCursor applies these only when greater than zero, so both -1 and the 0 that
	 * handleExhibitorsAction stores for an unknown server id mean no filter.
	 */
	private long categoryFilter = -1;
	private long locationFilter = -1;
	/**
	 * Number of subcategory rows from the last setupCategories call.
	 */
	int numberOfCategoriesDisplayed = 0;
	/**
	 * Toggled by action bar buttons 0 and 1; when either is set, getExhibitorCursor restricts
	 * results to server ids read from the user database.
	 */
	boolean filterFavorites = false;
	boolean filterVisited = false;
	
	/**
	 * The "category" key is checked before "location", so a map holding both gives a category
	 * filter. Server ids become local rowids, and a server id with no match leaves rowid 0, which
	 * opens the unfiltered list.
	 */
	public static Intent handleExhibitorsAction(Context context, HashMap<String, String> parameters) {
		Intent intent;
		
		if (parameters.containsKey("category")) {
			
			//Received a Category serverId from calling app
			//Determine Category rowID from serverID
			Cursor category = FMDatabase.getDatabase(context).rawQuery("SELECT rowid FROM categories WHERE serverId = ?", new String[]{parameters.get("category")});
			
			long rowid = 0;
			if (category.moveToFirst()) {
				rowid = category.getLong(0);
			}
			
			//Start new Exhibitors intent with rowId of Category
			intent = new Intent(context, Exhibitors.class);
			intent.putExtra("categoryId", rowid);
			category.close();
			
		} else if (parameters.containsKey("location")) {
			
			//Received a Location serverId from calling app
			//Determine Location rowID from serverID
			Cursor location = FMDatabase.getDatabase(context).rawQuery("SELECT rowid FROM places WHERE serverId = ?", new String[]{parameters.get("location")});
			long rowid = 0;
			if (location.moveToFirst()) {
				rowid = location.getLong(0);
			}
			
			//Start new Exhibitors intent with rowId of Location
			intent = new Intent(context, Exhibitors.class);
			intent.putExtra("locationId", rowid);
			location.close();

		} else {
			
			//Default Value if no-key or improper key was provided	
			// With categories and more than one place holding exhibitor booths, let the user choose how to browse.
			// Otherwise, if there are categories, show the categories.
			// Without categories, show the plain list of exhibitors.
			Cursor placeIdCursor = FMDatabase.getDatabase(context).rawQuery("SELECT DISTINCT placeId FROM booths INNER JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId WHERE boothExhibitors.exhibitorId IS NOT NULL LIMIT 2", null);
			// LIMIT 2 on the distinct places is enough to tell whether booths are spread over more
			// than one place; the chooser is used only when categories exist and there are at
			// least two places.
			if (FMDatabase.queryHasResults(context, "SELECT rowid FROM exhibitorCategories LIMIT 0,1", null) && placeIdCursor.getCount() > 1) {
				//Launch Activity Chooser if there is more than one
				placeIdCursor.close();
				intent = new Intent(context, ExhibitorLauncher.class);
			} else {
				// The cursor is closed in both branches before the intent is picked, since only
				// its row count was needed.
				placeIdCursor.close();
				if (FMDatabase.queryHasResults(context, "SELECT rowid FROM exhibitorCategories LIMIT 0,1", null)) {
					intent = new Intent(context, ExhibitorCategories.class);
				} else {
					//Default to standard list of Exhibitors
					intent = new Intent(context, Exhibitors.class);
				}

			}
		}
		
		return intent;
	}

	/**
	 * Picks one of twelve queries: a category filter beats a place filter, which beats no filter;
	 * each is split by whether a user filter is on and whether a constraint is given. Every query
	 * returns _id, name, alpha, rowColor, boothNumbers in that order, which setupListAdapter reads
	 * by index. For constraint "12" the LIKE pattern is "%12%", matching names or booth numbers
	 * containing 12.
	 */
	private Cursor getExhibitorCursor(CharSequence constraint) {
		Cursor exhibitors;
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// Stays empty when neither user filter is on, and in that case it is never joined into the
		// SQL.
		String serverIds = "";
		
		List<String> serverIdArgs = new LinkedList<String>();
		String likePattern = constraint != null ? "%" + constraint + "%" : null;
		
		// Both filters: only exhibitors that are tagged and also visited, through an inner join on
		// the server id. In SQL, a NULL isDeleted fails the <> 1 test, so such visit rows are
		// dropped as well.
		if (filterVisited && filterFavorites) {
			Cursor filterCursor = UserDatabase.getDatabase(this).rawQuery("SELECT userExhibitorTags.exhibitorServerId FROM userExhibitorTags INNER JOIN userExhibitorVisits ON userExhibitorTags.exhibitorServerId = userExhibitorVisits.exhibitorServerId WHERE userExhibitorTags.isDeleted IS NOT NULL AND userExhibitorTags.isDeleted <> 1 AND userExhibitorVisits.isDeleted <> 1", null);
			
			// Builds one placeholder per id and keeps the ids in the same order in serverIdArgs.
			// Three ids give "exhibitors.serverId IN(?,?,?)". With no rows the text is "IN()",
			// which SQLite evaluates as false, so the list comes out empty.
			StringBuilder inCondition = new StringBuilder();
			boolean firstValue = true;
			inCondition.append("exhibitors.serverId IN(");
			
			while(filterCursor.moveToNext()) {
				if (firstValue) {
					firstValue = false;
				} else {
					inCondition.append(',');
				}
				inCondition.append('?');
				serverIdArgs.add(filterCursor.getString(0));
			}        	
			
			inCondition.append(")");
			

			
			filterCursor.close();
			serverIds = inCondition.toString();

		} else if (filterVisited && !filterFavorites) {
			// Visited only, with the same placeholder building as above.
			Cursor filterCursor = UserDatabase.getDatabase(this).rawQuery("SELECT exhibitorServerId FROM userExhibitorVisits WHERE isDeleted <> 1", null);
			
			StringBuilder inCondition = new StringBuilder();
			boolean firstValue = true;
			inCondition.append("exhibitors.serverId IN(");
			
			while(filterCursor.moveToNext()) {
				if (firstValue) {
					firstValue = false;
				} else {
					inCondition.append(',');
				}
				inCondition.append('?');
				serverIdArgs.add(filterCursor.getString(0));
			}            	
			inCondition.append(")");
			
			filterCursor.close();
			serverIds = inCondition.toString();
		} else if (!filterVisited && filterFavorites) {
			// Favorites only, with the same placeholder building as above.
			Cursor filterCursor = UserDatabase.getDatabase(this).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted IS NOT NULL AND isDeleted <> 1", null);
			
			StringBuilder inCondition = new StringBuilder();
			boolean firstValue = true;
			inCondition.append("exhibitors.serverId IN(");
			
			while(filterCursor.moveToNext()) {
				if (firstValue) {
					firstValue = false;
				} else {
					inCondition.append(',');
				}
				inCondition.append('?');
				serverIdArgs.add(filterCursor.getString(0));
			}            	


			inCondition.append(")");
			
			filterCursor.close();
			serverIds = inCondition.toString();
		}
		// The chosen category's bounds select every category whose own bounds lie inside them, the
		// chosen one included. With bounds 10 and 20, a category with 12 and 15 matches, while one
		// with 8 and 25 does not.
		if (categoryFilter > 0) {
			Cursor category = db.query("categories", new String[] {"lowerHierarchyTest", "upperHierarchyTest"}, "rowId = ?", new String[] { Long.toString(categoryFilter)}, null, null, null);
			category.moveToFirst();
			String categoryLower = Long.toString(category.getLong(0));
			String categoryUpper = Long.toString(category.getLong(1));
			category.close();
			
			if (!filterVisited && !filterFavorites) {
				if (constraint == null) {
					// GROUP BY name folds rows for an exhibitor reached through several matching
					// categories into one. The order is sort_text when present, otherwise the
					// upper-cased name.
					exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers as boothNumbers FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? GROUP BY exhibitors.name ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))", 
							new String[] { categoryLower, categoryUpper });

				} else {
					// The arguments come out as lower, upper, pattern, pattern, matching the order
					// of the placeholders.
					exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers as boothNumbers FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND (exhibitors.name LIKE ? OR exhibitors.boothNumbers LIKE ?) GROUP BY exhibitors.name ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))", 
							buildArgs(new String[] { categoryLower, categoryUpper }, null, likePattern));
				}
			} else {
				if (constraint == null) {
					// The IN clause is joined in as SQL text while its ids are bound after the two
					// bounds, matching the order of the placeholders.
					exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers as boothNumbers FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND " + serverIds + " GROUP BY exhibitors.name ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))", 
							buildArgs(new String[] { categoryLower, categoryUpper }, serverIdArgs, null));

				} else {
					exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers as boothNumbers FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? AND " + serverIds + " AND (exhibitors.name LIKE ? OR exhibitors.boothNumbers LIKE ?) GROUP BY exhibitors.name ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))", 
							buildArgs(new String[] { categoryLower, categoryUpper }, serverIdArgs, likePattern));
				}
			}
		} else if (locationFilter > 0) {
			// Place filter: exhibitors are reached through boothExhibitors and booths, and GROUP
			// BY name folds an exhibitor with several booths in that place into one row.
			if (!filterVisited && !filterFavorites) {
			if (constraint == null) {
				exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers as boothNumbers FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON booths.placeId = places.rowid WHERE places.rowid = ? GROUP BY exhibitors.name ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))",
						new String[] { Long.toString(locationFilter)});
				
				
			} else {
				exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers as boothNumbers FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON booths.placeId = places.rowid WHERE places.rowid = ? AND (exhibitors.name LIKE ? OR exhibitors.boothNumbers LIKE ?) GROUP BY exhibitors.name ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))",
						buildArgs(new String[] { Long.toString(locationFilter)}, null, likePattern));
			}
			} else {
				if (constraint == null) {
					exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers as boothNumbers FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON booths.placeId = places.rowid WHERE places.rowid = ? AND " + serverIds + " GROUP BY exhibitors.name ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))",
							buildArgs(new String[] { Long.toString(locationFilter)}, serverIdArgs, null));
				} else {
					exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor, exhibitors.boothNumbers as boothNumbers FROM exhibitors INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId INNER JOIN booths ON boothExhibitors.boothId = booths.rowid INNER JOIN places ON booths.placeId = places.rowid WHERE places.rowid = ? AND " + serverIds + " AND (exhibitors.name LIKE ? OR exhibitors.boothNumbers LIKE ?) GROUP BY exhibitors.name ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))",
						buildArgs(new String[] { Long.toString(locationFilter)}, serverIdArgs, likePattern));
				}
			}
		} else {
			if (!filterVisited && !filterFavorites) {
				if (constraint == null) {
					// This is the only branch without GROUP BY, so rows that share a name stay
					// separate here.
					exhibitors = db.query("exhibitors", new String[] {"rowid as _id", "name", "alpha", "rowColor", "boothNumbers"}, null, null, null, null, "coalesce(sort_text,upper(name))");
				} else {
					exhibitors = db.rawQuery("SELECT rowid as _id, name, alpha, rowColor, boothNumbers FROM exhibitors WHERE (exhibitors.name LIKE ? OR exhibitors.boothNumbers LIKE ?) ORDER BY coalesce(sort_text,upper(name))", buildArgs(null, null, likePattern));
				}
			} else {	
				if (constraint == null) {
					// Only the server ids are bound here; the IN clause is the whole WHERE.
					exhibitors = db.rawQuery("SELECT rowid as _id, name, alpha, rowColor, boothNumbers FROM exhibitors WHERE " + serverIds + "GROUP BY exhibitors.name ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))",buildArgs(null, serverIdArgs, null));
				} else {
					exhibitors = db.rawQuery("SELECT rowid as _id, name, alpha, rowColor, boothNumbers FROM exhibitors WHERE " + serverIds + " AND (exhibitors.name LIKE ? OR exhibitors.boothNumbers LIKE ?) GROUP BY exhibitors.name ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))",buildArgs(null, serverIdArgs, likePattern));
				}
			}
		}
		return exhibitors;
	}
		
	/**
	 * Joins the bind values in placeholder order: leading values, then server ids, then the
	 * pattern twice for the name and booth number LIKE tests. Null parts are skipped. For example,
	 * {"5"}, ["a","b"] and "%x%" give {"5","a","b","%x%","%x%"}.
	 */
	private static String[] buildArgs(String[] leading, List<String> serverIdArgs, String likePattern) {
		List<String> args = new LinkedList<String>();
		if (leading != null) {
			for (String arg : leading) {
				args.add(arg);
			}
		}
		if (serverIdArgs != null) {
			args.addAll(serverIdArgs);
		}
		if (likePattern != null) {
			args.add(likePattern);
			args.add(likePattern);
		}
		return args.toArray(new String[args.size()]);
	}

	/**
	 * Needs currentSection to be set; setupListAdapter seeds previousSection before the first
	 * call.
	 */
	private boolean isExhibitorInNewSection() {
		return !currentSection.equals(previousSection);
	}
		
	/**
	 * The type is "exhibitor" or "category" and decides what onItemClick opens; count is filled
	 * only for category rows, and booths and color only for exhibitor rows.
	 */
	public Map<String, String> createItem(String id, String title, String boothNumbers, String rowColor, String type, String count){
    	Map<String, String> item = new HashMap<String, String>();
    	item.put(ITEM_ROWID, id);
    	item.put(ITEM_TITLE, title);
    	item.put(ITEM_BOOTHS, boothNumbers);
    	item.put(ITEM_ROWCOLOR, rowColor);
    	item.put(ITEM_TYPE, type);
    	item.put(ITEM_COUNT, count);    	
    	return item;
	}
	
	/**
	 * Runs inside doInBackground. If the chosen category has child categories, their section is
	 * added first. The exhibitor rows are then cut into sections wherever the indexer letter
	 * changes. Only neighbouring rows are compared, so sections follow cursor order.
	 */
	private SeparatedListAdapter setupListAdapter(Cursor exhibitors) {
		SeparatedListAdapter sectionAdapter = new SeparatedListAdapter(this);

		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
		
		if (categoryFilter > 0) {
			if (FMDatabase.queryHasResults(this, "SELECT rowid FROM categories WHERE parentId = ?", new String[] { Long.toString(categoryFilter)})) {
				sectionAdapter = setupCategories(sectionAdapter);				
			}
		}

		// Column 2 is the alpha column, and each row is placed under one entry of the string
		// "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".
		AlphabetIndexer alphaIndexer = new AlphabetIndexer(exhibitors, 2, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");

		//Create Section Headers
		if (exhibitors.moveToFirst()) {
			
			// getSectionForPosition gives an index into getSections(), which holds the alphabet
			// entries as strings.
			int section = alphaIndexer.getSectionForPosition(exhibitors.getPosition());
			currentSection = (String) alphaIndexer.getSections()[section];
			
			// Maps cursor columns: 0 rowid, 1 name, 4 boothNumbers, 3 rowColor.
			tempList.add(createItem(exhibitors.getString(0), exhibitors.getString(1), exhibitors.getString(4), exhibitors.getString(3),"exhibitor", null));
			// Seeds the comparison so the first row in the loop is judged against the first row's
			// letter.
			previousSection = currentSection;
			
			while(exhibitors.moveToNext()) {
				section = alphaIndexer.getSectionForPosition(exhibitors.getPosition());
				currentSection = (String) alphaIndexer.getSections()[section];
				
				// On a letter change the rows gathered so far are sealed under the old letter. For
				// rows A, A, B, section "A" gets two rows when B is reached, and B is flushed
				// after the loop.
				if (isExhibitorInNewSection()) {
									
					//Add Collected List of Exhibitors to the Section
					sectionAdapter.addSection(previousSection, new ExhibitorListAdapter(this, tempList));
					tempList = new LinkedList<Map<String, String>>();
				}

				previousSection = currentSection;
				tempList.add(createItem(exhibitors.getString(0), exhibitors.getString(1), exhibitors.getString(4), exhibitors.getString(3),"exhibitor", null));
			}
			// The last group is flushed only inside the moveToFirst branch, so an empty cursor
			// adds no exhibitor sections.
			sectionAdapter.addSection(previousSection, new ExhibitorListAdapter(this,tempList));
		}
		// The cursor is closed here rather than by the task that got it.
		exhibitors.close();

	   	
    	return sectionAdapter;
	}

	/**
	 * Adds direct children of the chosen category that have exhibitors, sorted by upper-cased
	 * name, under a localized "Categories" header. Each row carries its exhibitor count.
	 */
	private SeparatedListAdapter setupCategories(SeparatedListAdapter sectionAdapter) {
		Cursor ci = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, name, exhibitorCount FROM categories WHERE parentid = ? AND exhibitorCount > 0 ORDER BY upper(name)", new String[] { Long.toString(categoryFilter) });
		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
    	String title = SyncEngine.localizeString(this, "Categories");

		//Prep Results for Display
		while (ci.moveToNext()) {
			tempList.add(createItem(ci.getString(0), ci.getString(1), null, null, "category", ci.getString(2)));
		}

		numberOfCategoriesDisplayed = ci.getCount();
		sectionAdapter.addSection(title, new ExhibitorCategoriesAdapter(this, tempList));

		ci.close();
		return sectionAdapter;
	}

	
    /**
     * Each resume starts a fresh load with no constraint, and again with the search text if the
     * box holds any. The saved scroll position is applied right after the first load starts,
     * before its adapter arrives.
     */
    @Override
    public void onResume(){
        super.onResume();
        
		setupExhibitorsList(null);   	
    	getListView().setOnItemClickListener(this);
    	
    	ListView listview = getListView();
        
        int selectedItemPosition = listview.getSelectedItemPosition();
        
		listview.invalidateViews();
        listview.setSelection(selectedItemPosition);
        
		listview.setSelectionFromTop(index, 0);
		listview.setTextFilterEnabled(true);
		
		// The view is looked up again on each resume; onPause uses this reference to detach the
		// watcher.
		etSearchText = (EditText)findViewById(R.id.searchText);
		etSearchText.setHint(SyncEngine.localizeString(this, "Search"));
		
		//setup filter box field for searches; onPause removes it, so one watcher listens at a time
		searchWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable e) {
				
				// Only non-empty text starts a load, so emptying the box leaves the last filtered
				// list shown.
				if (e != null && e.length() > 0 ) {
				filterList(e.toString());
				}
			}
		};
		etSearchText.addTextChangedListener(searchWatcher);
		
		
		//If there is text in the field, we want to perform the search
		String s = etSearchText.getText().toString();
		
		// Text restored into the box before the watcher was attached raises no event, so the
		// search is run here by hand.
		if (s != null && s.length() > 0) {
			filterList(s);
		}
     }
    
    /**
     * Relies on onResume having set etSearchText and searchWatcher, which the activity lifecycle
     * ensures before any pause.
     */
    @Override
    public void onPause() {
    	super.onPause();
    	
    	//Get index so it can be restored in onResume
    	index = getListView().getFirstVisiblePosition();
    	etSearchText.removeTextChangedListener(searchWatcher);
    }
   
    /**
     * The category and place filters stay at -1 unless the Intent carries the matching extra.
     * Right-hand buttons are numbered in the order they are added: favorites is 0, and visited is
     * 1 when it is shown.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
	   	super.onCreate(savedInstanceState);
			setTimedAction("Exhibitors");
			setContentView(R.layout.generic_list_with_search);
			ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
			actionBar.setText(SyncEngine.localizeString(this, "Exhibitors"));
						
			// saved active language
			SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
			language = prefs.getString("language", null);
			
			// favorites icon
			actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_ab));
	
			// visited icon
			if(!SyncEngine.isFeatureEnabled(this, "hideVisitedButton", false)) {
				// With hideVisitedButton on, no button 1 exists, so the visited filter cannot be
				// switched on.
				actionBar.addRightButton(getResources().getDrawable(R.drawable.uncheck_ab));
			}
			actionBar.setOnItemPressedListener(this);
	
	
			TextView nothing = (TextView)findViewById(android.R.id.empty);
			nothing.setText(SyncEngine.localizeString(this, "emptyExhibitors", nothing.getText().toString()));
			
			Bundle extras = getIntent().getExtras();
			
			if(extras != null && extras.containsKey("categoryId")){
				categoryFilter = extras.getLong("categoryId");
			}
			
			if(extras != null && extras.containsKey("locationId")) {
				locationFilter = extras.getLong("locationId");
			}
	 }
    
    /**
     * The index parameter is the button position and hides the scroll field of the same name. The
     * search box is cleared first; the watcher ignores empty text, so only the explicit reload
     * below runs. That reload passes "" rather than null, giving pattern "%%", which keeps rows
     * whose name or booth numbers are non-null.
     */
    public void onItemPressed(ActionBar actionBar, int index) {
    	// clear out any text remaining in the search
		if(etSearchText != null) {
			etSearchText.setText("");
		}
    	
    	
		// favorites filter Button
		if(index == 0) {
			// Flips the filter and swaps the icon at button slot 0 to match.
			filterFavorites = !filterFavorites;
			if(filterFavorites){
				actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab),0);
			} else {
				actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);
			}
			setupExhibitorsList(etSearchText.getText().toString());
		}
			
		// visited filter button
		if(index == 1) {
			// Same toggle as favorites, for the visited filter in slot 1.
			filterVisited = !filterVisited;
			if(filterVisited){
				actionBar.setRightButton(getResources().getDrawable(R.drawable.check_ab),1);
			} else {
				actionBar.setRightButton(getResources().getDrawable(R.drawable.uncheck_ab), 1);		
			}
			setupExhibitorsList(etSearchText.getText().toString());
		}
	}

	/**
	 * Exhibitor rows open the detail screen with their rowid. Any other row is a subcategory and
	 * opens another instance of this screen filtered to it, so the hierarchy is walked one level
	 * per screen.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i;	
		@SuppressWarnings("unchecked")
		Map<String, String> map = ((Map<String, String>) parent.getAdapter().getItem(position));
		
		if(map.get(ITEM_TYPE).equals("exhibitor")) {
			i = new Intent(this, ExhibitorDetail.class);
			i.putExtra("id", Long.valueOf(map.get(ITEM_ROWID)));
		} else {
			i = new Intent(this, Exhibitors.class);
			i.putExtra("categoryId", Long.valueOf(map.get(ITEM_ROWID)));
		}
		
		startActivity(i);
		parent.clearFocus();
	}
	
	private void filterList(String constraint) {
		setupExhibitorsList(constraint);
	}
	
	/**
	 * Each call starts a new task with its own progress dialog. Earlier tasks are not cancelled,
	 * so whichever onPostExecute runs last sets the adapter.
	 */
	private void setupExhibitorsList(String constraint) {
		new LoadExhibitorsListTask(this, constraint).execute();		
	}
	
	/**
	 * The constructor runs on the calling UI thread, so it can show the dialog. Database work runs
	 * in doInBackground, and onPostExecute sets the adapter and closes the dialog back on the UI
	 * thread.
	 */
	private class LoadExhibitorsListTask extends AsyncTask<Void, Void, ListAdapter> {
		Context ctx;
		String constraint;
		ProgressDialog pd;
		
		public LoadExhibitorsListTask(Context context, String constraint) {
			ctx = context;
			this.constraint = constraint;
			pd = ProgressDialog.show(context, SyncEngine.localizeString(context, "Loading..."), null);
		}

		@Override
		protected ListAdapter doInBackground(Void... params) {
			Cursor exhibitors = getExhibitorCursor(constraint);
			
			return setupListAdapter(exhibitors);
		}
		
		@Override
		protected void onPostExecute(ListAdapter result) {
			setListAdapter(result);
			pd.dismiss();
		}
	}
	
	/**
	 * Renders exhibitor rows from item maps. Each getView call runs bookmark, video and handout
	 * queries on the UI thread.
	 */
	public static class ExhibitorListAdapter extends BaseAdapter {

		Context ctx;
		List<Map<String, String>> items;
		public ExhibitorListAdapter(Context context, List<Map<String, String>> theItems) {
			ctx = context;
			items = theItems;
		}

		/**
		 * Picks the filled or empty favorite icon from the bookmark state currently stored in the
		 * user database.
		 */
		public void setupButtons(Context context, long exhibitorId, ImageView favoriteButton) {

			if(UserDatabase.isExhibitorBookmarked(context, exhibitorId)) {
				Drawable favoriteIcon = context.getResources().getDrawable(R.drawable.favorite_selected);
				favoriteButton.setImageDrawable(favoriteIcon);
			} else {
				Drawable favoriteIcon = context.getResources().getDrawable(R.drawable.favorite);
				favoriteButton.setImageDrawable(favoriteIcon);
			}
			
			favoriteButton.invalidate(); 	
		}
		
	    public int getCount() {
	        return items.size();
	    }

	    public Object getItem(int i) {
	        return items.get(i);
	    }

	    /**
	     * Returns the position, unlike the categories adapter, which returns the rowid.
	     */
	    public long getItemId(int i) {
	        return i;
	    }

	    /**
	     * Reuses the recycled row and its holder when one is given, so every field set below must
	     * be set on every branch, or values from an earlier row will show.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        ListViewHolder holder;
	        

	            if (v == null) {
	            	v = ListUtils.getListLayout(ctx);
	            	holder = new ListViewHolder();
	            	holder.listTitle = (TextView)v.findViewById(R.id.list_complex_title);
	    			holder.listCaption = (TextView)v.findViewById(R.id.list_complex_caption);
	    			holder.listImage = (ImageView)v.findViewById(R.id.button);
	    			holder.adornmentPdf = (ImageView)v.findViewById(R.id.adornmentPdf);
	    			holder.adornmentVideo = (ImageView)v.findViewById(R.id.adornmentVideo);
	    			v.setTag(holder);
	            } else {
	            	holder = (ListViewHolder) v.getTag();
	            }
	            
	        final Map<String, String> map = items.get(position);
	        // rowColor must be a decimal integer string; -1 means no row color.
	        final int color = Integer.valueOf(map.get(ITEM_ROWCOLOR));
	        
	        //Setup Favorite Button on each list row
	        final ImageView favoriteButton = holder.listImage;
           
            // Posted so it runs after layout, when getHitRect returns real bounds. It widens the
            // tap area 7 pixels on each side; a hit rect from 100 to 140 becomes 93 to 147.
            final View buttonHolder = (View) favoriteButton.getParent();
            if (buttonHolder != null) {
                buttonHolder.post(new Runnable() {
                    @Override
                    public void run() {
                        Rect bounds = new Rect();
                        favoriteButton.getHitRect(bounds);
                        bounds.right += 7;
                        bounds.left -= 7;
                        buttonHolder.setTouchDelegate(new TouchDelegate(bounds, favoriteButton));
                    }
                });
            } 
            // Captured as final so the click listener below keeps this row's id even after the
            // view is recycled.
            final long exhibitorId = Long.valueOf(map.get(ITEM_ROWID));

            favoriteButton.setVisibility(View.VISIBLE);
            setupButtons(ctx, exhibitorId, favoriteButton);
			favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
        			
    				//Get Server Id for Current Exhibitor
    				Cursor exhibitorNames = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM exhibitors WHERE rowid = ?",new String[]{Long.toString(exhibitorId)});
    				// The bookmark is toggled by server id, then the icon is read back from the
    				// database rather than flipped locally.
    				exhibitorNames.moveToFirst();
    				
    				//Bookmark/Unbookmark Exhibitor
            		UserDatabase.toggleExhibitorBookmark(ctx,exhibitorNames.getString(0));
            		setupButtons(ctx, exhibitorId, favoriteButton);
            		
					//Cleanup bookmark cursor
					exhibitorNames.close();
            		
                }
            });
			
			
			// LIMIT 1 makes these plain existence checks for the adornment icons.
			boolean video = FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitorVideos WHERE exhibitorId = ? LIMIT 1", new String[] { map.get(ITEM_ROWID) });
            boolean handout = FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitorHandouts WHERE exhibitorId = ? LIMIT 1", new String[] { map.get(ITEM_ROWID) });
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.listTitle.getLayoutParams();
            
            // With booth numbers, the title drops vertical centering to make room for the caption.
            // Without them the caption is hidden; with only media the title is still uncentered,
            // and with neither it is centered again.
            holder.listCaption.setVisibility(View.GONE);
            // addRule with 0 clears vertical centering. Since recycled rows share their params
            // object, each branch sets the rule explicitly.
            if (map.get(ITEM_BOOTHS) != null){
				params.addRule(RelativeLayout.CENTER_VERTICAL , 0);
				holder.listTitle.setLayoutParams(params); 
            	holder.listCaption.setText(SyncEngine.localizeString(ctx, "Booths") + ": " + map.get(ITEM_BOOTHS));
            	holder.listCaption.setVisibility(View.VISIBLE);
            } else if (handout || video){
				params.addRule(RelativeLayout.CENTER_VERTICAL , 0);
				holder.listTitle.setLayoutParams(params);
 
            	holder.listCaption.setVisibility(View.GONE);
            } else {
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				holder.listTitle.setLayoutParams(params);
            }
	        
	       // The second setText replaces the first, so the shown title is what the translation
	       // lookup returns for this rowid and the static language.
	       holder.listTitle.setText(map.get(ITEM_TITLE)); 
	        holder.listTitle.setText(Utils.getExhibitorTranslation(ctx,"name", map.get(ITEM_TITLE), Exhibitors.language,map.get(ITEM_ROWID)));
			  
			// Visibility is reset on every call, so a recycled row does not keep an earlier row's
			// icons.
			if(video){
				 holder.adornmentVideo.setBackgroundResource(R.drawable.icon_video);
			  }
			  holder.adornmentVideo.setVisibility(video ? View.VISIBLE : View.GONE);
			  
			  if(handout){
				 holder.adornmentPdf.setBackgroundResource(R.drawable.icon_document);
			  }
			  holder.adornmentPdf.setVisibility(handout ? View.VISIBLE : View.GONE);
	            
         
            
            // OR-ing with 0xFF000000 forces full opacity, so 0x3366CC becomes 0xFF3366CC. The
            // transparent branch also clears a color left on a recycled row.
            if(color != -1) {
	        	v.setBackgroundColor(0xFF000000 | color);
	        } else {
	        	v.setBackgroundColor(Color.TRANSPARENT);
	        }
	        return v;
	    }
	}

	/**
	 * Renders subcategory rows. getItemId parses the category rowid, so ITEM_ROWID must hold a
	 * number.
	 */
	private class ExhibitorCategoriesAdapter extends BaseAdapter {
		Context ctx;
		List<Map<String, String>> items;
		public ExhibitorCategoriesAdapter (Context context, List<Map<String, String>> theItems) {
			ctx = context;
			items = theItems;
		}

	    public int getCount() {
	        return items.size();
	    }

	    public Object getItem(int i) {
	        return items.get(i);
	    }

	    public long getItemId(int i) {
	        return Long.valueOf(items.get(i).get(ITEM_ROWID));
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        View v = convertView;
	        ListViewHolder holder;
	        
	        if (v == null) {
	        	// Inflated without a parent, and the holder keeps only the title.
	        	LayoutInflater vi = LayoutInflater.from(ctx);
	        	v = vi.inflate(R.layout.generic_list_row, null);
	        	holder = new ListViewHolder();
    			holder.listTitle = (TextView)v.findViewById(R.id.list_complex_title);
    			v.setTag(holder);
	        } else {
				holder = (ListViewHolder) v.getTag();
	        }
	        
	         // Shows the name with the exhibitor count, for example "Posters (12)".
	         Map<String, String> item = items.get(position);
	         
	         //Setup categories name and count
	         holder.listTitle.setText(item.get(ITEM_TITLE) + " (" + item.get(ITEM_COUNT) + ")");
	        
	        return v;
	    }
	 }

}
