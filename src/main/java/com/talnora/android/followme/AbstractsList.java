/*
 * Lists conference abstracts grouped under alphabetical section headers, with a search box and
 * toggle buttons that narrow the list to favorited and, for posters, visited abstracts. onCreate
 * wires the action bar and search field, and every later change (typing, toggles, resume) goes
 * back through setupAbstracts. setupAbstracts reads type, category and subcategory from the
 * launching intent, getAbstractsCursor builds the SQL from those plus the toggle fields and the
 * search text, and setupListAdapter splits the sorted rows into sections. The static
 * handleAbstractsAction picks which abstracts screen to open from what the papers table holds.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AbstractsList extends TimedListActivity implements
AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {

    /**
     * Section letter of the row being read and of the row before it, shared between
     * setupListAdapter and isAbstractInNewSection while the adapter is built.
     */
    String currentSection;
    String previousSection;

    EditText etSearchText;
    public final static String ITEM_TITLE = "title";
    public final static String ITEM_SERVERID = "serverId";

    /**
     * Toggled by the action bar buttons and read by getAbstractsCursor on every rebuild; both
     * start off, so the first list is unfiltered.
     */
    boolean filterFavorites = false;
    boolean filterVisited = false;

    /**
     * Chooses the entry screen for abstracts. The type and category flags need more than one paper
     * row with a non-empty value, so a single typed paper still counts as untyped. With a "type"
     * parameter the other counts are ignored: if any paper of that type has a category the
     * category screen opens, otherwise this list opens filtered by type. Without it, types and
     * categories both present give the launcher, and either one alone gives its own screen.
     */
    public static Intent handleAbstractsAction(Context ctx, HashMap<String, String> parameters) {
        boolean types = false;
        boolean cats = false;

        Cursor count = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM papers WHERE paperType IS NOT NULL AND length(paperType) > 0", null);
        if (count.getCount() > 1) {
            types = true;
        }
        count.close();

        count = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM papers WHERE category IS NOT NULL AND length(category) > 0", null);
        if (count.getCount() > 1) {
            cats = true;
        }
        count.close();

        Intent absActivity;
        if (parameters.containsKey("type")) {
            if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM papers WHERE category IS NOT NULL AND length(category) > 0 AND paperType = ? LIMIT 1", new String[]{parameters.get("type")})) {
                absActivity = new Intent(ctx, AbstractCategories.class).putExtra("type", parameters.get("type"));
            }
            else {
                absActivity = new Intent(ctx, AbstractsList.class).putExtra("type", parameters.get("type"));
            }
        }
        else {
            if (types && cats) {
                absActivity = new Intent(ctx, AbstractsLauncher.class);
            }
            else if (types) {
                absActivity = new Intent(ctx, AbstractTypes.class);
            }
            else if (cats) {
                absActivity = new Intent(ctx, AbstractCategories.class);
            }
            else {
                absActivity = new Intent(ctx, AbstractsList.class);
            }
        }
        return absActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTimedAction("Abstracts");

        setContentView(R.layout.generic_list_with_search);

        ActionBar ab = (ActionBar) findViewById(R.id.action_bar);
        ab.setText(SyncEngine.localizeString(this, "Abstracts"));
        ab.setOnItemPressedListener(this);

        // The "type" extra set by handleAbstractsAction decides the buttons: the favorites button
        // is always right button 0, and only posters get a visited button at index 1, which
        // onItemPressed relies on.
        Bundle extras = getIntent().getExtras();

        ab.addRightButton(getResources().getDrawable(R.drawable.favorite_ab));

        if (extras != null && extras.getString("type") != null &&
                extras.getString("type").equals("poster")) {
            ab.addRightButton(getResources().getDrawable(R.drawable.uncheck_ab));
        }

        TextView t = (TextView) findViewById(android.R.id.empty);
        t.setText(SyncEngine.localizeString(this, "emptyAbstracts", "There are no abstracts"));

        etSearchText = (EditText) findViewById(R.id.searchText);
        etSearchText.setHint(SyncEngine.localizeString(this, "Search"));
        etSearchText.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void afterTextChanged(Editable s) {
                filterList(s.toString());
            }
        });

        // A null filter here means no LIKE clause at all; once the user types, even an empty box
        // passes "" and the filter becomes "%%", which still matches every row.
        setupAbstracts(null);
        getListView().setOnItemClickListener(this);
    }

    private void filterList(String filterStr) {
        // add the DB results to listview
        setupAbstracts(filterStr);
    }

    /**
     * Rebuilds the whole adapter from a fresh query each time; the intent extras stay fixed for
     * the activity, so only the search text and the toggles change the result.
     */
    private void setupAbstracts(String filterStr) {
        Bundle extras = getIntent().getExtras();
        String type = null;
        String category = null;
        String subcategory = null;

        if (extras != null) {
            type = extras.getString("type");
            category = extras.getString("category");
            subcategory = extras.getString("subcategory");
        }

        Cursor abstracts = getAbstractsCursor(this, type, category, subcategory, filterStr);

        SeparatedListAdapter separatedList = setupListAdapter(abstracts);
        this.setListAdapter(separatedList);
    }

    public Map<String, String> createItem(String serverId, String title)
    {
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_TITLE, title);
        item.put(ITEM_SERVERID, serverId);

        return item;
    }

    private boolean isAbstractInNewSection() {
        return !currentSection.equals(previousSection);
    }

    /**
     * Relies on the cursor being ordered by upper-cased sort text, so rows of one letter arrive
     * together. Each time the section letter changes, the rows gathered so far become one
     * AbstractAdapter under the previous letter. For sort texts "Alpha", "apex", "Beta" this gives
     * section A with two items and section B with one. An empty cursor yields an adapter with no
     * sections.
     */
    @SuppressWarnings("unchecked")
	private SeparatedListAdapter setupListAdapter(Cursor abstracts) {
        SeparatedListAdapter separatedList = new SeparatedListAdapter(this);
        List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();

        //alphabet scroller setup, indexed on the sortText column
        AlphabetIndexer alphaIndexer = new AlphabetIndexer(abstracts, 3, "#ABCDEFGHIJKLMNOPQRSTUVWXYZ");

        if(abstracts.moveToFirst()) {
            // Column 3 is the sortText column, so the section comes from the sort text, while
            // columns 2 and 1 give the serverId and name stored in each item.
            currentSection = (String) alphaIndexer.getSections()[alphaIndexer.getSectionForPosition(abstracts.getPosition())];

            tempList.add(createItem(abstracts.getString(2), abstracts.getString(1)));
            previousSection = currentSection;

            while(abstracts.moveToNext()) {
                currentSection = (String) alphaIndexer.getSections()[alphaIndexer.getSectionForPosition(abstracts.getPosition())];
                if(isAbstractInNewSection()) {
                    separatedList.addSection(previousSection, new AbstractAdapter(this, tempList));
                    tempList = new LinkedList<Map<String, String>>();
                }
                previousSection = currentSection;
                tempList.add(createItem(abstracts.getString(2), abstracts.getString(1)));
            }
            // attach the remaining items as the last section
            separatedList.addSection(previousSection, new AbstractAdapter(this, tempList));
        }
        // The indexer reads the cursor only while sections are built, so it can be closed before
        // the adapter is used.
        abstracts.close();
        return separatedList;
    }

    /**
     * The list item holds only the serverId, so the paper's rowid is looked up again and passed as
     * the "id" extra that the detail screen reads.
     */
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        HashMap<String, String> item = (HashMap<String, String>) l.getAdapter().getItem(position);

        Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid FROM papers WHERE serverId = ?",
                new String[] { item.get(ITEM_SERVERID) });
        c.moveToFirst();

        Intent i = new Intent(this, AbstractDetail.class);
        i.putExtra("id", c.getLong(0));
        c.close();
        startActivity(i);

        l.clearFocus();
    }

    /**
     * Favorites or visits may change while the detail screen is open, so the list is rebuilt, with
     * the search still in the box. The first visible position is restored so the scroll position
     * survives the rebuild.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ListView lv = getListView();
        int selection = lv.getFirstVisiblePosition();

        lv.invalidateViews();

        setupAbstracts(etSearchText.getText().toString());
        lv.setSelection(selection);
    }

    public static boolean areAbstractsUnlocked(Context ctx) {
        return !SyncEngine.isFeatureLocked(ctx, "abstracts", false);
    }

    public static void showUnlockDialog(Context ctx) {
        SyncEngine.handleUnlock(ctx, "abstracts", null);
    }

    /**
     * Button indexes follow the order the buttons were added in onCreate: 0 is favorites and 1 is
     * visited; the left-button index -1 is ignored. Each press flips one flag, swaps the icon and
     * rebuilds the list with the current search text.
     */
    @Override
    public void onItemPressed(ActionBar actionBar, int button_index) {
        if (button_index == 1) {
            filterVisited = !filterVisited;

            if (filterVisited) {
                actionBar.setRightButton(getResources().getDrawable(R.drawable.check_ab), 1);
            }
            else {
                actionBar.setRightButton(getResources().getDrawable(R.drawable.uncheck_ab), 1);
            }
            setupAbstracts(etSearchText.getText().toString());
        }
        else if (button_index == 0) {
            filterFavorites = !filterFavorites;

            if (filterFavorites) {
                actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
            }
            else {
                actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);
            }
            setupAbstracts(etSearchText.getText().toString());
        }
    }

    /**
     * Selects _id, name, serverId and sortText, in the column order setupListAdapter reads. The
     * joins to authors and speakers let the search match speaker names, and DISTINCT collapses the
     * duplicate rows they create for papers with several authors. Favorite and visit filters
     * become an IN list of serverIds read from the user database; with both on, the inner join
     * keeps only abstracts that are both favorited and visited. If no ids are found the clause is
     * IN(), which SQLite treats as matching nothing, so the list shows its empty text.
     */
    private Cursor getAbstractsCursor(Context ctx, String type, String category, String subcategory, String filterString) {
        StringBuilder query = new StringBuilder();
        StringBuilder tags  = new StringBuilder();
        List<String> args = new LinkedList<String>();

        query.append("SELECT DISTINCT papers.rowid as _id, papers.name, papers.serverId, coalesce(papers.sortText,papers.name) as sortText FROM papers ");
        query.append("LEFT OUTER JOIN paperAuthors ON papers.rowid = paperAuthors.paperId LEFT OUTER JOIN speakers ON speakers.rowid = paperAuthors.speakerId ");
        query.append("WHERE length(papers.name) > 0 ");

        if (filterVisited && filterFavorites) {
            Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT userAbstractTags.serverId FROM userAbstractTags INNER JOIN userAbstractVisits ON userAbstractVisits.serverId = userAbstractTags.serverId", null);
            tags.append("AND papers.serverId IN(");
            boolean firstTag = true;

            while (c.moveToNext()) {
                if (firstTag) {
                    firstTag = false;
                }
                else {
                    tags.append(',');
                }
                tags.append('\'');
                tags.append(c.getString(0));
                tags.append('\'');
            }
            tags.append(")");
            c.close();
        }
        else if (!filterVisited && filterFavorites) {
            Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM userAbstractTags", null);
            tags.append("AND papers.serverId IN(");
            boolean firstTag = true;

            while (c.moveToNext()) {
                if (firstTag) {
                    firstTag = false;
                }
                else {
                    tags.append(',');
                }
                tags.append('\'');
                tags.append(c.getString(0));
                tags.append('\'');
            }
            tags.append(")");
            c.close();
        }
        else if (filterVisited) {
            Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT serverId FROM userAbstractVisits", null);
            tags.append("AND papers.serverId IN(");
            boolean firstTag = true;

            while (c.moveToNext()) {
                if (firstTag) {
                    firstTag = false;
                }
                else {
                    tags.append(',');
                }
                tags.append('\'');
                tags.append(c.getString(0));
                tags.append('\'');
            }
            tags.append(")");
            c.close();
        }

        query.append(tags.toString());

        if (type != null) {
            query.append("AND paperType = ? ");
            args.add(type);
        }

        if (category != null) {
            query.append("AND category = ? ");
            args.add(category);
        }

        if (subcategory != null) {
            query.append("AND subcategory = ? ");
            args.add(subcategory);
        }

        // The same pattern is bound three times so the text can match the title, the author string
        // or any joined speaker name.
        if (filterString != null) {
            String likeFilter = "%" + filterString + "%";

            query.append(" AND (papers.name LIKE ? ");
            args.add(likeFilter);

            query.append(" OR papers.authors LIKE ? ");
            args.add(likeFilter);

            query.append(" OR speakers.name LIKE ?) ");
            args.add(likeFilter);
        }
        // Ordering by upper case keeps lowercase and uppercase titles of the same letter next to
        // each other, which the section grouping needs.
        query.append("ORDER BY coalesce(upper(papers.sortText),upper(papers.name))");

        return FMDatabase.getDatabase(ctx).rawQuery(query.toString(), args.toArray(new String[args.size()]));
    }
}
