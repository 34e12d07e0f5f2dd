/*
 * Feeds a list view from a list of maps, one map per row, and shows each map's entry under the
 * AbstractsList title key in the row's title view.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.List;
import java.util.Map;

/**
 * One letter's papers in AbstractsList: the title of each item.
 */
public class AbstractAdapter extends BaseAdapter {
	private final Context ctx;
	/**
	 * Holds the caller's list by reference, so changes to it show only after the list view
	 * refreshes.
	 */
	private final List<Map<String, String>> items;

	public AbstractAdapter(Context ctx, List<Map<String, String>> items) {
		this.ctx = ctx;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// The row's position is its id, so an id stays valid only while the list is unchanged.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the row the list view recycles when there is one, else builds a new layout.
		// Either way the view must hold list_complex_title.
		View v = convertView != null ? convertView : ListUtils.getListLayout(ctx);
		((TextView) v.findViewById(R.id.list_complex_title)).setText(items.get(position).get(AbstractsList.ITEM_TITLE));
		return v;
	}
}
