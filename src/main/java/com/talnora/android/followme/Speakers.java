/*
 * Lists speakers from the local database in alphabetical sections with a search box, and opens a
 * speaker's detail page when a row is tapped. The list is optionally narrowed to one speaker type,
 * taken from the launching intent either as a type string or as a speakerTypes row id. Each search
 * edit reruns the query, rebuilds the whole sectioned adapter and rebuilds rowIdMap, which
 * onItemClick uses to turn a list position into a speaker rowid. The static displaySpeakerPhotos
 * flag is set once per onCreate and read by every row view.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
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

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Speakers extends TimedListActivity implements AdapterView.OnItemClickListener {

	/**
	 * Keys of the per-row maps that createItem builds and SpeakersListAdapter.getView reads.
	 */
	public static final String ITEM_IMAGEURL = "imageUrl";
	public static final String ITEM_ROWID = "rowid";
	public static final String ITEM_TITLE = "title";
	/**
	 * Static, so it is shared by all instances and adapters; onCreate sets it true only when at
	 * least one speaker has a picture.
	 */
	public static boolean displaySpeakerPhotos = false;

	SQLiteDatabase db;
	Bundle extras;
	/**
	 * Maps a position in the whole sectioned list to a speaker rowid; setupListAdapter builds it
	 * again on each rebuild.
	 */
	HashMap<Integer, Long> rowIdMap;
	EditText etSearchText;
	String currentSection;
	String previousSection;
	/**
	 * When null, every speaker with a non-empty name is listed; otherwise only speakers with a
	 * speakerTypes row of this type.
	 */
	String speakerType = null;

	/**
	 * A "type" parameter opens this list filtered to that type; without one, the category screen
	 * is chosen whenever speakerTypes has any row, and the unfiltered list only when that table is
	 * empty.
	 */
	public static Intent handleSpeakersAction(Context ctx,
			HashMap<String, String> parameters) {
		Intent i;
		if (parameters.containsKey("type")) {
			i = new Intent(ctx, Speakers.class);
			i.putExtra("speakerType", parameters.get("type"));
		} else if (FMDatabase.queryHasResults(ctx,
				"SELECT rowid as _id FROM speakerTypes", null)) {
			i = new Intent(ctx, SpeakerCategories.class);
		} else {
			i = new Intent(ctx, Speakers.class);
		}
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Speakers");
		setContentView(R.layout.generic_list_with_search);
		db = FMDatabase.getDatabase(this);
		displaySpeakerPhotos = FMDatabase
				.queryHasResults(this,
						"SELECT rowId FROM speakers WHERE picture IS NOT NULL LIMIT 1;",
						null);
		extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("speakerType")) {
			speakerType = extras.getString("speakerType");
		} else if (extras != null && extras.containsKey("speakerTypeId")) {
			Cursor c = db
					.rawQuery(
							"SELECT type FROM speakerTypes WHERE rowId = ? LIMIT 1",
							new String[] { Long.toString(extras
									.getLong("speakerTypeId")) });
			if (c.moveToNext()) {
				speakerType = c.getString(0);
			}
			c.close();
		}

		ActionBar ab = (ActionBar) findViewById(R.id.action_bar);
		if (speakerType != null && speakerType.equals("author")) {
			ab.setText(SyncEngine.localizeString(this, "Authors"));
		} else {
			ab.setText(SyncEngine.localizeString(this, "Speakers"));
		}
		
		etSearchText = (EditText) findViewById(R.id.searchText);
		etSearchText.setHint(SyncEngine.localizeString(this, "Search"));
		etSearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable e) {
				// Each edit, including clearing the field, requeries and replaces the adapter.
				filterList(e.toString());
			}
		});

		// The unfiltered list is built first, then replaced if the field already holds text.
		setupSpeakersList(null);
		String existingText = etSearchText.getText().toString();
		if (existingText != null && existingText.length() > 0) {
			filterList(existingText);
		}
	}

	private void filterList(String constraint) {
		setupSpeakersList(constraint);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i = new Intent(this, SpeakerDetailHTML.class);
		// The key is the position in the combined list, not within one section.
		i.putExtra("id", rowIdMap.get(position));
		startActivity(i);
		parent.clearFocus();
	}

	private void setupSpeakersList(String constraint) {
		Cursor speakers = getSpeakersCursor(constraint);
			
		SeparatedListAdapter adapter = setupListAdapter(speakers);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(this);
	}

	private Cursor getSpeakersCursor(CharSequence constraint) {
		Cursor speakers;
		if (speakerType == null) {
			if(constraint == null){
				// Columns are fixed by position for later reads: 0 rowid, 1 name, 2 sort key, 3
				// picture.
				speakers = db.rawQuery(
						"SELECT rowid as _id,  name as name, "
								+ "coalesce(speakers.sort_text,upper(speakers.name)) as sort_text, picture "
								+ "FROM speakers WHERE length(name) > 0 "
								+ "ORDER BY coalesce(speakers.sort_text,upper(speakers.name))",
						null);
			}else{
				// For "ann" the pattern is "%ann%", matching it anywhere in the column; an empty
				// search gives "%%", which matches any non-null value.
				String pattern = "%" + constraint + "%";
				speakers = db.rawQuery(
						"SELECT rowid as _id,  name as name, "
								+ "coalesce(speakers.sort_text,upper(speakers.name)) as sort_text, picture "
								+ "FROM speakers WHERE (name LIKE ? OR title LIKE ? "
								+ "OR company LIKE ?  OR bio LIKE ?) AND length(name) > 0 "
								+ " ORDER BY coalesce(speakers.sort_text,upper(speakers.name))",
						new String[] { pattern, pattern, pattern, pattern });
			}
		} else {
			if(constraint == null){
				speakers = db.rawQuery(
						"SELECT speakers.rowid as _id,  speakers.name as name, "
								+ "coalesce(speakers.sort_text,upper(speakers.name)) as sort_text, picture FROM speakers "
								+ "INNER JOIN speakerTypes ON speakerTypes.speakerID = speakers.rowid "
								+ "WHERE speakerTypes.type = ? AND length(name) > 0 GROUP BY name "
								+ "ORDER BY coalesce(speakers.sort_text,upper(speakers.name))",
						new String[] { speakerType });
			}else{
				String pattern = "%" + constraint + "%";
				speakers = db.rawQuery(
						"SELECT speakers.rowid as _id,  speakers.name as name, "
								+ "coalesce(speakers.sort_text,upper(speakers.name)) as sort_text, picture FROM speakers "
								+ "INNER JOIN speakerTypes ON speakerTypes.speakerID = speakers.rowid "
								+ "WHERE speakerTypes.type = ? AND length(name) > 0 AND (name LIKE ? OR title LIKE ? "
								+ "OR company LIKE ?  OR bio LIKE ?)  GROUP BY name "
								+ "ORDER BY coalesce(speakers.sort_text,upper(speakers.name))",
						new String[] { speakerType, pattern, pattern, pattern, pattern });
			}
		}
		
		return speakers;
	}

	/**
	 * Rows are copied into per-section lists; when the section letter changes, the finished list
	 * is added under the previous letter before a new one starts.
	 */
	private SeparatedListAdapter setupListAdapter(Cursor speakers) {
		SeparatedListAdapter adapter = new SeparatedListAdapter(this);

		List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();

		rowIdMap = new HashMap<Integer, Long>();

		// Set up the alphabetized list sections
		String alphabet = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// Column 2 is sort_text, else the upper-cased name, so sections follow sort_text where
		// there is one. Names that do not start with a letter fall under "#".
		AlphabetIndexer indexer = new AlphabetIndexer(speakers, 2, alphabet);
		// Keys start at 1 and skip one extra value at each section change: two "A" speakers and
		// one "B" give keys 1, 2 and 4.
		int mapPosition = 1;

		if (speakers.moveToFirst()) {
			// Start with the first section
			currentSection = (String) indexer.getSections()[indexer
					.getSectionForPosition(speakers.getPosition())];

			tempList.add(createItem(speakers.getString(0),
					speakers.getString(1), speakers.getString(3)));
			previousSection = currentSection;
			rowIdMap.put(mapPosition, speakers.getLong(0));
			mapPosition++;

			while (speakers.moveToNext()) {
				currentSection = (String) indexer.getSections()[indexer
						.getSectionForPosition(speakers.getPosition())];

				// Sections can change only between rows, so grouping relies on the ORDER BY
				// matching the sort key in column 2.
				if (isSpeakerInNewSection()) {
					adapter.addSection(previousSection, new SpeakersListAdapter(
							this, tempList));
					tempList = new LinkedList<Map<String, String>>();
					mapPosition++;
				}
				previousSection = currentSection;

				tempList.add(createItem(speakers.getString(0),
						speakers.getString(1), speakers.getString(3)));
				rowIdMap.put(mapPosition, speakers.getLong(0));
				mapPosition++;
			}
			// The last section is added after the loop, since no later change triggers it; an
			// empty cursor gives an adapter with no sections.
			adapter.addSection(previousSection, new SpeakersListAdapter(this,
					tempList));
		}
		// The cursor is closed here, after every row has been copied into maps.
		speakers.close();

		return adapter;
	}

	public Map<String, String> createItem(String rowid, String title,
			String imageURL) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_ROWID, rowid);
		item.put(ITEM_TITLE, title);
		item.put(ITEM_IMAGEURL, imageURL);
		return item;
	}

	private boolean isSpeakerInNewSection() {
		// currentSection is never null here, because it is always set from the indexer's sections
		// before this call.
		return !currentSection.equals(previousSection);
	}

	/**
	 * Backs a single section's rows; its item maps come from createItem.
	 */
	public static class SpeakersListAdapter extends BaseAdapter {

		Context ctx;
		List<Map<String, String>> items;

		public SpeakersListAdapter(Context ctx,
				List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The id is the position within this section only, not a database rowid.
			return i;
		}

		@Override
		public View getView(int position, View view, ViewGroup container) {
			ListViewHolder holder;
			Map<String, String> map;

			// A new row view gets a holder so that recycled views skip findViewById.
			if (view == null) {
				view = ListUtils.getListLayout(ctx);
				holder = new ListViewHolder();
				holder.listTitle = (TextView) view
						.findViewById(R.id.list_complex_title);
				holder.listImage = (ImageView) view.findViewById(R.id.button);
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}

			map = items.get(position);

			holder.listTitle.setText(map.get(ITEM_TITLE));

			// When photos are off, the image view's visibility is left unchanged.
			if (displaySpeakerPhotos) {
				ImageView listImage = holder.listImage;
				listImage.setVisibility(View.VISIBLE);

				// A speaker with no picture shows the bundled default profile photo.
				if (map.get(ITEM_IMAGEURL) == null) {
					listImage.setImageBitmap(BitmapFactory.decodeResource(
							ctx.getResources(), R.drawable.defaultprofilephoto));
				} else {
					listImage.setImageBitmap(ImageCaching.imageForURL(ctx,
							map.get(ITEM_IMAGEURL), false));
				}
			}
			view.setBackgroundColor(Color.TRANSPARENT);
			return view;
		}
	}
}
