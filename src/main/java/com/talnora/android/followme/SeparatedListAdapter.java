/*
 * Combines section adapters into one list. locate maps a flat position to a section and a row by
 * walking the sections in order, each taking its row count plus one header, and every other method
 * relies on it. View types are numbered with 0 for headers and then one block per section. That
 * way ListView never hands a recycled view from one section to another.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins adapters into one list, each section led by one header row with its title, so the first
 * section's rows start at position 1.
 */
public class SeparatedListAdapter extends BaseAdapter {
	private static final int TYPE_HEADER = 0;

	private final Context ctx;
	private final List<String> titles = new ArrayList<String>();
	private final List<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context ctx) {
		this.ctx = ctx;
	}

	public void addSection(String title, Adapter adapter) {
		titles.add(title);
		sections.add(adapter);
	}

	/**
	 * The section that holds position, and the row within it; -1 for the header.
	 */
	private int[] locate(int position) {
		for (int section = 0; section < sections.size(); section++) {
			// Example: with sections of 2 and 3 rows, positions 0–2 are section 0 (header, rows
			// 0–1) and positions 3–6 are section 1. Position 4 minus section 0's size 3 leaves 1,
			// which gives {1, 0}.
			int size = sections.get(section).getCount() + 1;
			if (position < size) {
				return new int[] { section, position - 1 };
			}
			position -= size;
		}
		// Reached only for a position at or beyond getCount().
		throw new IndexOutOfBoundsException();
	}

	public int getCount() {
		int count = 0;
		for (Adapter adapter : sections) {
			count += adapter.getCount() + 1;
		}
		return count;
	}

	public Object getItem(int position) {
		int[] at = locate(position);
		return at[1] < 0 ? titles.get(at[0]) : sections.get(at[0]).getItem(at[1]);
	}

	public long getItemId(int position) {
		// The flat position serves as the id, so ids shift when a section above gains or loses
		// rows.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Example: sections with 1 and 2 view types give 4 in total: header 0, section 0's type 1,
		// and section 1's types 2 and 3.
		int count = 1;
		for (Adapter adapter : sections) {
			count += adapter.getViewTypeCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		if (at[1] < 0) {
			return TYPE_HEADER;
		}
		int type = 1;
		for (int section = 0; section < at[0]; section++) {
			type += sections.get(section).getViewTypeCount();
		}
		return type + sections.get(at[0]).getItemViewType(at[1]);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Headers can't be tapped; isEnabled is false only for them.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return locate(position)[1] >= 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		if (at[1] >= 0) {
			return sections.get(at[0]).getView(at[1], convertView, parent);
		}
		// Only headers have view type 0, so a recycled convertView here is always an earlier
		// header TextView.
		TextView header = (TextView) (convertView != null ? convertView : ListUtils.getListSeparator(ctx));
		header.setText(titles.get(at[0]));
		return header;
	}
}
