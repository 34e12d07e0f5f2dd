/*
 * Lists alerts whose date is already past and whose android column is nonzero, newest first,
 * grouped into one SeparatedListAdapter section per show day. Rows are bold while unread, using
 * read state from UserDatabase. onResume rebuilds the list and restores the scroll position that
 * onPause saved. The action-bar button opens a confirmation dialog; confirming marks every past
 * alert read, rebuilds the list, and sets the alertsUpdated preference flag.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Alerts extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_CAPTION = "caption";
	public static final String ITEM_IMAGE = "image";
	private Date previousAlertDate = null;
	private Date currentAlertDate = null;
	/**
	 * Maps list positions, which include section header rows, to conferenceAlerts rowids for
	 * onItemClick.
	 */
	private HashMap<Integer, Long> rowIdMap;
	private class AlertAdapter extends SimpleAdapter {
		Context ctx;
		LayoutInflater mLayoutInflater;
		List<Map<String, ?>> mList;

		public AlertAdapter(Context context, List<Map<String, ?>> list, int resource, String[] from, int[] to) {
			super(context, list, resource, from, to);
			ctx = context;
			mLayoutInflater = LayoutInflater.from(ctx);
			mList = list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Map<String, ?> m = mList.get(position);
			View v;

			// Rows are recycled, so SimpleAdapter binds caption and marker, and typeface and
			// visibility are reset, on every call.
			v = super.getView(position, convertView, parent);

			TextView tv = (TextView) v.findViewById(R.id.list_complex_title);
			// The ITEM_TITLE value is the alert's rowid, not its text. The shown title is the
			// status column fetched here.
			String rowId = m.get(ITEM_TITLE).toString();
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, status FROM conferenceAlerts WHERE rowId = ?", new String[] { rowId });
			c.moveToFirst();
			// Bold means no userReadAlerts row exists for this alert's serverId at all.
			if (UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userReadAlerts WHERE alertServerId = ?", new String[] { c.getString(0) }) == false) {
				tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			} else {
				tv.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
			// A rule value of 0 clears CENTER_VERTICAL from the title's layout params.
			params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			tv.setLayoutParams(params);
			tv.setText(c.getString(1));
			c.close();

			View btn = v.findViewById(R.id.button);
			btn.setVisibility(View.VISIBLE);

			View caption = v.findViewById(R.id.list_complex_caption);
			caption.setVisibility(View.VISIBLE);

			return v;
		}
	}

	/**
	 * The image value selects which raw resource SimpleAdapter binds to R.id.button: the unread
	 * indicator when read is false, otherwise the blank image.
	 */
	public Map<String, ?> createItem(String title, String caption, boolean read) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(ITEM_TITLE, title);
		item.put(ITEM_CAPTION, caption);
		if (read == false) {
			item.put(ITEM_IMAGE, R.raw.unreadindicator);
		} else {
			item.put(ITEM_IMAGE, R.raw.blankalert);
		}
		return item;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alerts_list);
		ActionBar bar = (ActionBar) findViewById(R.id.action_bar);
		bar.addRightButton(SyncEngine.localizeString(this, "Mark All as Read", "Mark All as Read"));
		bar.setOnItemPressedListener(this);
		setTimedAction("Alerts");
	}

	/**
	 * Compares the show-time days (FMDatabase.getTimeZone) of the current and previous alerts, so
	 * each show day gets one section. Returns false for the first alert, which has no previous date.
	 */
	public boolean isCurrentAlertOnNewDay() {
		if (previousAlertDate == null) {
			return false;
		}

		Date currentDay = FMDatabase.floorDateToDay(this, currentAlertDate);
		Date previousDay = FMDatabase.floorDateToDay(this, previousAlertDate);

		if (!currentDay.equals(previousDay)) {
			return true;
		}

		return false;
	}

	/**
	 * Holds the first visible list position, saved in onPause and restored in onResume.
	 */
	int index = 0;

	@Override
	protected void onResume() {
		// The list is rebuilt on every resume, so database changes made while paused show up.
		setupAlertsList();
		super.onResume();
		this.getListView().setSelectionFromTop(index, 0);
	}

	@Override
	public void onPause() {
		super.onPause();
		index = getListView().getFirstVisiblePosition();
	}

	private void setupAlertsList() {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// Dates are stored in seconds, so the current time is divided by 1000 here and each stored
		// date is multiplied by 1000L below.
		Cursor alerts = db.query("conferenceAlerts", new String[] { "rowid as _id", "status", "date", "serverId" }, "date < ? and android <> 0", new String[] { Long.toString(new Date().getTime()/1000L) }, null, null, "DATE desc");

		SimpleDateFormat dateFormat = new SimpleDateFormat(SyncEngine.localizeString(this, "androidDateTimeFormatString", "EEEE, MMMM d HH:mm a"));
		dateFormat.setTimeZone(FMDatabase.getTimeZone(this));

		SeparatedListAdapter adapter = new SeparatedListAdapter(this);
		List<Map<String, ?>> tmpAlerts = new LinkedList<Map<String,?>>();

		SimpleDateFormat dateOnly = new SimpleDateFormat(SyncEngine.localizeString(this, "extendedListDateFormatString", "EEEE, MMMM d, yyyy"));
		dateOnly.setTimeZone(FMDatabase.getTimeZone(this));
		rowIdMap = new HashMap<Integer, Long>();

		// If there are no past alerts, the list's adapter is not replaced, so any earlier adapter
		// stays in place.
		if (alerts.moveToFirst()) {
			// i tracks list positions. It starts at 1 because position 0 is the first section
			// header, and it takes one extra step at each new day for that section's header. For
			// example, with A and B on one day and C on the next: A→1, B→2, header at 3, C→4.
			int i = 1;
			currentAlertDate = new Date(alerts.getLong(2) * 1000L);
			Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT read from userReadAlerts WHERE alertServerId = ?", new String[] { alerts.getString(3) });
			boolean read = false;
			// An alert counts as read only when its first userReadAlerts row has read equal to 1.
			if (c.moveToFirst() && c.getInt(0) == 1) { read = true; }
			c.close();
			tmpAlerts.add(createItem(alerts.getString(0), dateFormat.format(new Date(alerts.getLong(2) * 1000L)), read));
			previousAlertDate = currentAlertDate;
			rowIdMap.put(1, alerts.getLong(0));
			i++;
			while(alerts.moveToNext()) {
				currentAlertDate = new Date(alerts.getLong(2) * 1000L);
				if (isCurrentAlertOnNewDay() == true) {
					SimpleAdapter sectionAlerts = new AlertAdapter(this, tmpAlerts, R.layout.generic_list_row, new String[] { ITEM_TITLE, ITEM_CAPTION, ITEM_IMAGE }, new int[] { R.id.list_complex_title, R.id.list_complex_caption, R.id.button });
					// The section is closed before previousAlertDate is updated, so its header
					// shows the day of the last alert it contains.
					adapter.addSection(dateOnly.format(previousAlertDate), sectionAlerts);
					tmpAlerts = new LinkedList<Map<String,?>>();
					i++;
				}
				previousAlertDate = currentAlertDate;
				c = UserDatabase.getDatabase(this).rawQuery("SELECT read from userReadAlerts WHERE alertServerId = ?", new String[] { alerts.getString(3) });
				read = false;
				if (c.moveToFirst() && c.getInt(0) == 1) { read = true; }
				c.close();
				tmpAlerts.add(createItem(alerts.getString(0), dateFormat.format(new Date(alerts.getLong(2) * 1000L)), read));
				rowIdMap.put(i, alerts.getLong(0));
				i++;
			}
			// The last day's section is never closed inside the loop, so it is added here.
			SimpleAdapter sectionAlerts = new AlertAdapter(this, tmpAlerts, R.layout.generic_list_row, new String[] { ITEM_TITLE, ITEM_CAPTION, ITEM_IMAGE }, new int[] { R.id.list_complex_title, R.id.list_complex_caption, R.id.button });
			adapter.addSection(dateOnly.format(previousAlertDate), sectionAlerts);

			ListView list = (ListView) findViewById(android.R.id.list);
			list.setAdapter(adapter);
			list.setOnItemClickListener(this);
		}
		alerts.close();
	}

	public void onItemClick(AdapterView<?> av, View view, int position, long id) {
		Intent i = new Intent(this, AlertDetail.class);
		// A position with no mapping, such as a header row, yields null here.
		i.putExtra("id", rowIdMap.get(position));
		startActivity(i);

		av.clearFocus();
	}

	public void markAllAsRead() {
		SQLiteDatabase fmDatabase = FMDatabase.getDatabase(this);

		// This covers every alert dated before now, with no filter on the android column.
		Cursor c = fmDatabase.rawQuery( "SELECT serverId FROM conferenceAlerts WHERE date < ?", new String[] { Long.toString((new Date()).getTime()/1000L) });
		boolean changed = false;
		while (c.moveToNext()) {
			// An insert happens only when no read=1 row exists for that serverId. changed records
			// whether any insert took place.
			if (UserDatabase.queryHasResults(this, "SELECT rowId FROM userReadAlerts WHERE read = 1 AND alertServerId = ?", new String[] { c.getString(0) }) == false) {
				UserDatabase.getDatabase(this).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES (?,1)", new String[] { c.getString(0) });
				changed = true;
			}
		}
		c.close();

		setupAlertsList();
		// The preference flag is set only when at least one alert became read.
		if (changed) { Alerts.markAlertsReadCountUpdated(this); }
	}

	@Override
	public void onItemPressed(ActionBar bar, int index) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(SyncEngine.localizeString(this, "Mark All Read", "Mark All Read"));
		alert.setMessage(SyncEngine.localizeString(this, "markAllReadMessage", "Would you like to mark all alerts as read?"));
		alert.setPositiveButton(SyncEngine.localizeString(this, "Yes", "Yes"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { markAllAsRead(); }
		});
		alert.setNegativeButton(SyncEngine.localizeString(this, "No", "No"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});
		alert.show();
	}

	/**
	 * Sets alertsUpdated to true in the private "Prefs" file. commit() writes it synchronously.
	 */
	public static void markAlertsReadCountUpdated(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("alertsUpdated", true);
		editor.commit();
	}
}
