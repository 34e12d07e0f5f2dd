/*
 * Keeps per-user marks in user.db, whose tables SCHEMA lists for FMDatabase.open, and gives static
 * helpers that read and toggle them. Marks that point into the synced database first turn a rowid
 * into a serverId through serverId(), then store that. Every helper goes through getDatabase,
 * which refreshes the one shared handle under the class lock. Three toggle styles coexist:
 * abstracts insert or delete rows, schedules soft-delete with isDeleted 1, and exhibitors flip
 * isDeleted between 0 and 1.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The user's own data: read alerts, bookmarks, visits, starred schedules, leads, friends, notes,
 * survey answers and the action log. A sync never touches it. Abstracts and exhibitors are keyed by serverId, so the marks
 * outlive the rowids of a new sync.
 */
public class UserDatabase {
	/**
	 * Each entry is a table name followed by its column list, handed to FMDatabase.open.
	 */
	private static final String[] SCHEMA = {
		"userReadAlerts (alertServerId TEXT, read INTEGER)",
		"userAbstractTags (serverId TEXT, name TEXT)",
		"userAbstractVisits (serverId TEXT)",
		"userExhibitorTags (exhibitorServerId TEXT, isDeleted INTEGER)",
		"userExhibitorVisits (exhibitorServerId TEXT, isDeleted INTEGER DEFAULT 0)",
		"userScheduleItems (scheduleServerId TEXT, name TEXT, date INTEGER, duration INTEGER, isDeleted INTEGER)",
		"userPersonTags (name TEXT)",
		"friends (serverId TEXT, shareSchedule INTEGER DEFAULT 0)",
		"leads (badgeId TEXT, firstName TEXT, lastName TEXT, title TEXT, company TEXT, phone TEXT, email TEXT, date INTEGER)",
		"actionLog (action TEXT, objectId TEXT, seconds INTEGER, date INTEGER)",
		"notes (type TEXT, linkedId TEXT, note TEXT)",
		"surveyAnswers (questionServerId TEXT, otherId TEXT, answer TEXT)",
	};

	/**
	 * The shared handle; it is passed back into FMDatabase.open on every call and replaced by what
	 * open returns.
	 */
	private static SQLiteDatabase database;

	/**
	 * synchronized on the class, so only one thread at a time reads and replaces the static
	 * handle.
	 */
	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		database = FMDatabase.open(ctx, "user.db", SCHEMA, database);
		return database;
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		return FMDatabase.hasRows(getDatabase(ctx), sql, args);
	}

	public static void logAction(Context ctx, String action, String id) {
		logAction(ctx, action, id, 0);
	}

	public static void logAction(Context ctx, String action, String id, long seconds) {
		// date is Unix seconds; seconds is the time shown from the timed screens, or 0 through the
		// shorter overload.
		getDatabase(ctx).execSQL("INSERT INTO actionLog (action, objectId, seconds, date) VALUES (?, ?, ?, ?)",
				new Object[] { action, id, seconds, System.currentTimeMillis() / 1000L });
	}

	public static boolean isAbstractBookmarked(Context ctx, String serverId) {
		return queryHasResults(ctx, "SELECT rowid FROM userAbstractTags WHERE serverId = ?", new String[] { serverId });
	}

	/**
	 * Checks then writes, so two calls with the same serverId undo each other; name is stored only
	 * when inserting.
	 */
	public static void toggleAbstractBookmark(Context ctx, String name, String serverId) {
		if (isAbstractBookmarked(ctx, serverId)) {
			getDatabase(ctx).delete("userAbstractTags", "serverId = ?", new String[] { serverId });
		} else {
			getDatabase(ctx).execSQL("INSERT INTO userAbstractTags (serverId, name) VALUES (?, ?)", new String[] { serverId, name });
		}
	}

	public static boolean isAbstractVisited(Context ctx, String serverId) {
		return queryHasResults(ctx, "SELECT rowid FROM userAbstractVisits WHERE serverId = ?", new String[] { serverId });
	}

	public static void toggleAbstractVisit(Context ctx, String serverId) {
		if (isAbstractVisited(ctx, serverId)) {
			getDatabase(ctx).delete("userAbstractVisits", "serverId = ?", new String[] { serverId });
		} else {
			getDatabase(ctx).execSQL("INSERT INTO userAbstractVisits (serverId) VALUES (?)", new String[] { serverId });
		}
	}

	/**
	 * The starred schedule keeps its date, duration and session title, which the clash check
	 * reads. Un-starring marks the row deleted.
	 */
	public static boolean isScheduleBookmarked(Context ctx, long scheduleRowId) {
		// A row with isDeleted NULL also counts as starred; only an explicit 1 hides it.
		return queryHasResults(ctx, "SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND (isDeleted IS NULL OR isDeleted <> 1)",
				new String[] { scheduleServerId(ctx, scheduleRowId) });
	}

	public static void toggleScheduleBookmark(Context ctx, long scheduleRowId) {
		String serverId = scheduleServerId(ctx, scheduleRowId);
		if (isScheduleBookmarked(ctx, scheduleRowId)) {
			// Un-starring keeps the row and its title, date and duration, only setting isDeleted.
			getDatabase(ctx).execSQL("UPDATE userScheduleItems SET isDeleted = 1 WHERE scheduleServerId = ?", new String[] { serverId });
			return;
		}
		// Title, date and duration are read from the synced database by rowid and copied, so the
		// star keeps them after rowids change.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessions.title, schedules.date, schedules.duration FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid = ?",
				new String[] { Long.toString(scheduleRowId) });
		// If no schedule has that rowid, nothing is written and the item stays unstarred.
		if (c.moveToFirst()) {
			// Deleting first removes a soft-deleted row with the same serverId, so starring again
			// leaves one row, not two.
			getDatabase(ctx).delete("userScheduleItems", "scheduleServerId = ?", new String[] { serverId });
			getDatabase(ctx).execSQL("INSERT INTO userScheduleItems (scheduleServerId, name, date, duration, isDeleted) VALUES (?, ?, ?, ?, 0)",
					new Object[] { serverId, c.getString(0), c.getLong(1), c.getLong(2) });
		}
		c.close();
	}

	private static String scheduleServerId(Context ctx, long scheduleRowId) {
		return serverId(ctx, "schedules", scheduleRowId);
	}

	/**
	 * The table name is joined into the SQL while rowId is bound; both callers here pass a literal
	 * name.
	 */
	private static String serverId(Context ctx, String table, long rowId) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM " + table + " WHERE rowid = ?", new String[] { Long.toString(rowId) });
		// A missing row yields "" instead of null, so callers always have a string to bind.
		String serverId = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return serverId;
	}

	/**
	 * A tag row with isDeleted 0 is a bookmark; toggling flips isDeleted.
	 */
	public static boolean isExhibitorBookmarked(Context ctx, long exhibitorRowId) {
		// Takes a rowid and converts it, while the toggle below takes a serverId directly.
		return queryHasResults(ctx, "SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ? AND isDeleted = 0",
				new String[] { serverId(ctx, "exhibitors", exhibitorRowId) });
	}

	public static void toggleExhibitorBookmark(Context ctx, String exhibitorServerId) {
		String[] args = new String[] { exhibitorServerId };
		if (queryHasResults(ctx, "SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ?", args)) {
			// 1 - isDeleted turns 0 into 1 and 1 into 0, for every row of that serverId at once.
			getDatabase(ctx).execSQL("UPDATE userExhibitorTags SET isDeleted = 1 - isDeleted WHERE exhibitorServerId = ?", args);
		} else {
			// The first bookmark inserts a live row with isDeleted 0.
			getDatabase(ctx).execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, isDeleted) VALUES (?, 0)", args);
		}
	}
}
