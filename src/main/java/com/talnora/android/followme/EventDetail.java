/*
 * Reads one schedule joined to its session and fills the event template. The title is
 * HTML-encoded, the day and time range are formatted in the show's time zone, and the location and
 * description blocks appear only when their text is not blank. The schedule's serverId becomes the
 * timed id, and finishParsingTemplate renders the page.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows one schedule of a session: its title, day, start and end in the show's time zone, place
 * and description.
 */
public class EventDetail extends FMTheme {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "event");
		actionBar.setText(SyncEngine.localizeString(this, "Event"));
		// The id extra is the schedule's rowid.
		Cursor event = FMDatabase.getDatabase(this).rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, "
				+ "sessions.description, schedules.serverId FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid = ?",
				new String[] { Long.toString(getIntent().getExtras().getLong("id")) });
		event.moveToFirst();
		setTimedAction("Event Detail");
		// Column 5 is the schedule's serverId, the show's key for it.
		setTimedId(event.getString(5));

		// Patterns come from the localized strings, with the literal as fallback; the time pattern
		// follows the device's 12- or 24-hour setting.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "dateFormatString", "EEEE, MMMM d"));
		SimpleDateFormat timeFormatter;
		if (DateFormat.is24HourFormat(this)) {
			timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "timeFormatString24", "HH:mm"));
		} else {
			timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "timeFormatString", "h:mm a"));
		}
		// Both formatters use the show's zone, so times read as at the venue and not as on the
		// device.
		dateFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));
		// Dates are in seconds and durations in minutes.
		Date start = new Date(event.getLong(1) * 1000L);
		// End is start plus duration minutes; for example, date 3600 and duration 90 give 3600 +
		// 5400 = 9000 seconds, which is 9,000,000 ms.
		Date end = new Date((event.getLong(1) + event.getLong(2) * 60) * 1000L);

		tpl.assign("TITLE", TextUtils.htmlEncode(event.isNull(0) ? "" : event.getString(0)));
		tpl.assign("DATE", dateFormatter.format(start));
		tpl.assign("TIME", timeFormatter.format(start) + " - " + timeFormatter.format(end));
		// A null or blank location skips the whole block, label included.
		if (!event.isNull(3) && event.getString(3).trim().length() > 0) {
			tpl.assign("LOCATIONNAME", SyncEngine.localizeString(this, "Location"));
			tpl.assign("LOCATION", TextUtils.htmlEncode(event.getString(3)));
			tpl.parse("main.location");
		}
		if (!event.isNull(4) && event.getString(4).trim().length() > 0) {
			// The description is converted from plain text, not HTML-encoded like the other
			// fields.
			tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, event.getString(4)));
			tpl.parse("main.description");
		}
		// Closed only after every column has been read.
		event.close();
		finishParsingTemplate();
	}
}
