/*
 * Shows the books table as an alphabetical list split into letter sections, with a search box that
 * narrows it. Each text change re-runs setupLibraryList, which queries books, groups the rows into
 * per-letter LibraryListAdapters inside a SeparatedListAdapter and replaces the list adapter.
 * While grouping, rowIdMap records which list position holds which book rowid, header rows
 * counted, and onItemClick uses that map to open BookDetail. currentSection and previousSection
 * are scratch state for the grouping loop.
 */
package com.talnora.android.followme;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Library extends ListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {

    String currentSection;
    String previousSection;
    /**
     * Maps a flattened list position, headers included, to the book's rowid; it is rebuilt on
     * every search.
     */
    HashMap<Integer, Long> rowIdMap;
    EditText etSearchText;

    private static final String ITEM_TITLE = "name";
    private static final String ITEM_DESCRIPTION = "description";
    private static final String ITEM_IMAGEURL = "imageUrl";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list_with_search);

        final ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setText(SyncEngine.localizeString(this, "Library"));
        actionBar.setOnItemPressedListener(this);

        TextView empty = (TextView)findViewById(android.R.id.empty);
        empty.setText(SyncEngine.localizeString(this, "There are no %%books%%."));

        etSearchText = (EditText)findViewById(R.id.searchText);
        etSearchText.setHint(SyncEngine.localizeString(this, "Search"));
        etSearchText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Runs a new query and rebuilds the adapter on every keystroke; an emptied box
                // passes "" rather than null.
                filterList(s.toString());
            }

        });

        setupLibraryList(null);
        getListView().setOnItemClickListener(this);
    }

    private void filterList(String searchString) {
        setupLibraryList(searchString);
    }

    private void setupLibraryList(String searchString) {
        Cursor books = getLibraryCursor(searchString);
        SeparatedListAdapter adapter = getLibraryAdapter(books);

        setListAdapter(adapter);
    }

    public Map<String,String> createItem(String name, String description, String imageUrl) {
        Map<String,String> item = new HashMap<String,String>();
        item.put(ITEM_TITLE, name);
        item.put(ITEM_DESCRIPTION, description);
        item.put(ITEM_IMAGEURL, imageUrl);
        return item;
    }

    /**
     * Compares the two scratch fields, so the grouping loop must set both first.
     */
    private boolean isBookInNewSection() {
        return !currentSection.equals(previousSection);
    }

    private SeparatedListAdapter getLibraryAdapter(Cursor books) {
        SeparatedListAdapter adapter = new SeparatedListAdapter(this);

        List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();

        rowIdMap = new HashMap<Integer, Long>();

        // Sections come from column 1, the name, matched against "#" and A to Z; the indexer
        // expects rows sorted by that column, which the upper(name) ordering provides.
        AlphabetIndexer indexer = new AlphabetIndexer(books, 1, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");

        // Position 0 is the first section header; each new section adds another header row
        int mapPosition = 1;
        // Example for Apple, Avocado, Banana: header A at 0, Apple 1, Avocado 2, header B at 3,
        // Banana 4, so rowIdMap holds keys 1, 2 and 4.
        if (books.moveToFirst())
        {
            currentSection = (String) indexer.getSections()[indexer.getSectionForPosition(books.getPosition())];
            tempList.add(createItem(books.getString(1), books.getString(2), books.getString(3)));
            previousSection = currentSection;
            rowIdMap.put(Integer.valueOf(mapPosition), Long.valueOf(books.getLong(0)));
            mapPosition++;
            while (books.moveToNext())
            {
                currentSection = (String) indexer.getSections()[indexer.getSectionForPosition(books.getPosition())];

                if (isBookInNewSection())
                {
                    // A section change stores the finished section's adapter under its letter and
                    // skips one position for the new section's header.
                    adapter.addSection(previousSection, new LibraryListAdapter(this, tempList));
                    tempList = new LinkedList<Map<String, String>>();

                    mapPosition++;
                }
                previousSection = currentSection;
                tempList.add(createItem(books.getString(1), books.getString(2), books.getString(3)));
                rowIdMap.put(Integer.valueOf(mapPosition), Long.valueOf(books.getLong(0)));
                mapPosition++;
            }
            // The last section is added after the loop; an empty cursor adds no sections.
            adapter.addSection(previousSection, new LibraryListAdapter(this, tempList));
        }
        // Closed here because every row has already been copied into item maps.
        books.close();
        return adapter;
    }

    private Cursor getLibraryCursor(String searchString) {
        SQLiteDatabase db = FMDatabase.getDatabase(this);

        Cursor books;

        if (searchString != null) {
            // The text is wrapped in % on both ends so it matches anywhere in name or description;
            // % or _ typed by the user also act as LIKE wildcards, and "" matches any non-null
            // value.
            String pattern = "%" + searchString + "%";
            books = db.rawQuery("SELECT rowid as _id, name, description, imageUrl FROM books WHERE name LIKE ?" +
                " OR description LIKE ?" +
                " ORDER BY upper(name)", new String[] { pattern, pattern });
        } else {
            books = db.rawQuery("SELECT rowid as _id, name, description, imageUrl FROM books ORDER BY upper(name)", null);
        }
        return books;
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Intent i = new Intent(this, BookDetail.class);
        // Header positions have no entry in rowIdMap, so they yield null.
        i.putExtra("id", rowIdMap.get(Integer.valueOf(position)));
        startActivity(i);
        parent.clearFocus();
    }

    public void onItemPressed(ActionBar actionBar, int which) {
    }

    /**
     * Adapts one section's item maps; getItem and getItemId both return the position itself.
     */
    private static class LibraryListAdapter extends BaseAdapter {
        Context ctx;
        List<Map<String, String>> items;

        public LibraryListAdapter(Context ctx, List<Map<String, String>> items){
            this.ctx = ctx;
            this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View v, ViewGroup parent) {
            ListViewHolder holder;

            if (v == null) {
                v = ListUtils.getListLayout(ctx);
                holder = new ListViewHolder();

                holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
                holder.listImage = (ImageView) v.findViewById(R.id.button);

                v.setTag(holder);
            } else {
                holder = (ListViewHolder) v.getTag();
            }

            // Every field is reset on each call because a recycled view keeps whatever the
            // previous row set.
            Map<String, String> item = items.get(position);
            holder.listTitle.setText(item.get(ITEM_TITLE));
            holder.listCaption.setText(item.get(ITEM_DESCRIPTION));

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.listTitle.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            holder.listTitle.setLayoutParams(params);

            holder.listImage.setMaxHeight(40);
            holder.listImage.setMaxWidth(40);
            // The image comes from ImageCaching for the item's imageUrl and is capped at 40 by 40.
            holder.listImage.setImageBitmap(ImageCaching.imageForURL(ctx, item.get(ITEM_IMAGEURL), false));

            holder.listCaption.setVisibility(View.VISIBLE);
            holder.listImage.setVisibility(View.VISIBLE);

            return v;
        }
    }
}
