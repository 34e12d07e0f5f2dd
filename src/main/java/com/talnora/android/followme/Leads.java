/*
 * Lists captured leads from the user database and opens LeadDetail for the tapped one. The list is
 * rebuilt in onResume, so after a lead is deleted on the detail screen the list shows the current
 * rows on return. Each rebuild runs a fresh query, closes the cursor of the adapter it replaces
 * and binds a new adapter, and LeadsAdapter's own getView draws the rows.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

public class Leads extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Leads");
		setContentView(R.layout.leads_list);


		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Leads"));
	}

	public void onResume() {
		super.onResume();
		setupLeadsList();

	}
	@Override
	public void onItemPressed(ActionBar actionBar, int which) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent i = new Intent(this, LeadDetail.class);
		// The id is the row's rowid, selected as _id; LeadDetail reads it back as the long extra
		// "id" to find the lead.
		i.putExtra("id", id);
		startActivity(i);
	}


	public void setupLeadsList() {
		((TextView)findViewById(android.R.id.empty)).setText(SyncEngine.localizeString(this, "No captured leads to display"));
		SQLiteDatabase db = UserDatabase.getDatabase(this);
		// Column order used by getView: 0 _id, 1 title, 2 firstname, 3 lastName, 4 date, 5
		// badgeId, 6 company.
		Cursor c = db.rawQuery("SELECT rowid as _id, title, firstname, lastName, date, badgeId, company FROM leads", null);

		// The replaced adapter's cursor is closed; the new one takes its place.
		if (getListAdapter() != null) {
			((LeadsAdapter) getListAdapter()).getCursor().close();
		}
		LeadsAdapter adapter = new LeadsAdapter(this, R.layout.generic_list_row, c, 3, new String[] {"firstName"}, new int[] { R.id.list_complex_title });
		setListAdapter(adapter);

		getListView().setOnItemClickListener(this);
	}

	private class LeadsAdapter extends AlphaSimpleCursorAdapter {
		Context ctx;
		public LeadsAdapter(Context context, int layout, Cursor c,
				int defaultAlphaPos, String[] from, int[] to) {
			super(context, layout, c, defaultAlphaPos, from, to);
			this.ctx = context;
		}

		/**
		 * Builds each row from the ListUtils layout rather than through the from/to mapping, and
		 * reuses a recycled view through its ListViewHolder tag.
		 */
		public View getView(int position, View v, ViewGroup parent) {
			ListViewHolder holder;
			if (v == null) {
				holder = new ListViewHolder();
				v = ListUtils.getListLayout(ctx);
				holder.listTitle = (TextView) v.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) v.findViewById(R.id.list_complex_caption);
				v.setTag(holder);
			} else {
				holder = (ListViewHolder) v.getTag();
			}

			Cursor c = getCursor();
			c.moveToPosition(position);

			String listTitle;
			String listCaption;
			// A first name of exactly "Pending" shows the badgeId as the title with a localized
			// "Pending..." caption; any other name gives the full name as title and the company as
			// caption.
			if (c.getString(2).equals("Pending")) {
				listTitle = c.getString(5);
				listCaption = SyncEngine.localizeString(ctx, "Pending...");
			} else {
				listTitle = c.getString(2) + " " + c.getString(3);
				listCaption = c.getString(6);
			}

			holder.listTitle.setText(listTitle);
			if (listCaption != null) {
				holder.listCaption.setText(listCaption);
				holder.listCaption.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.listTitle.getLayoutParams();
				// A zero value removes the vertical-centering rule, so the title sits above the
				// visible caption.
				params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
				holder.listTitle.setLayoutParams(params);
			} else {
				// A recycled row drops the caption it held and centers its title again.
				holder.listCaption.setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.listTitle.getLayoutParams();
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				holder.listTitle.setLayoutParams(params);
			}
			return v;
		}
	}
}
