/*
 * Owns the shared handle to fm.db and the helpers the other database classes use. open creates the
 * file's folder and every missing table from a list of column definitions, and hasRows tests
 * whether a query returns a row. The time-zone helpers turn dates into show-local days.
 * getDatabase is synchronized and reuses the open handle, so all callers share one connection.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The show's data, in one SQLite file that a sync replaces. Tables are keyed by rowid; serverId
 * is the show's own key.
 */
public class FMDatabase {
	/**
	 * Each entry is a table name with its columns, run after CREATE TABLE IF NOT EXISTS. A table
	 * already on disk is left as it is, so a column added here does not reach it.
	 */
	private static final String[] SCHEMA = {
		"conferenceAlerts (serverId TEXT, status TEXT, description TEXT, date INTEGER, android INTEGER DEFAULT 1, fromExhibitorId TEXT)",
		"exhibitors (serverId TEXT, name TEXT, alpha TEXT, sort_text TEXT, rowColor INTEGER DEFAULT -1, boothNumbers TEXT)",
		"categories (serverId TEXT, name TEXT, parentId INTEGER, exhibitorCount INTEGER DEFAULT 0, lowerHierarchyTest INTEGER, upperHierarchyTest INTEGER)",
		"exhibitorCategories (exhibitorId INTEGER, categoryId INTEGER)",
		"exhibitorVideos (exhibitorId INTEGER)",
		"exhibitorHandouts (exhibitorId INTEGER)",
		"places (serverId TEXT, name TEXT)",
		"booths (placeId INTEGER)",
		"boothExhibitors (boothId INTEGER, exhibitorId INTEGER)",
		"boothSchedules (boothId INTEGER, scheduleId INTEGER)",
		"sessions (serverId TEXT, title TEXT, description TEXT, typeId INTEGER DEFAULT 0)",
		"schedules (serverId TEXT, sessionId INTEGER, date INTEGER, duration INTEGER, locationDescription TEXT, rowColor INTEGER DEFAULT -1, sessionType TEXT)",
		"sessionPapers (sessionServerId TEXT, paperServerId TEXT)",
		"sessionHandouts (sessionId INTEGER)",
		"tracks (serverId TEXT, name TEXT, trackType TEXT)",
		"trackSessions (trackId INTEGER, sessionId INTEGER)",
		"papers (serverId TEXT, name TEXT, sortText TEXT, body TEXT, bodyCRC32 TEXT, datePublished INTEGER, truncated INTEGER, fullPaper TEXT, fullPaperIsDownload INTEGER, authors TEXT, number TEXT, paperType TEXT, category TEXT, subcategory TEXT)",
		"paperAuthors (paperId INTEGER, speakerId INTEGER)",
		"speakers (serverId TEXT, name TEXT, sort_text TEXT, picture TEXT, title TEXT, company TEXT, bio TEXT)",
		"speakerTypes (speakerId INTEGER, type TEXT)",
		"people (serverId TEXT, attendee_id TEXT, name TEXT, sortText TEXT, title TEXT, company TEXT, bio TEXT, address1 TEXT, address2 TEXT, city TEXT, state TEXT, zip TEXT, country TEXT, email TEXT, phone TEXT, photoUrl TEXT, twitter TEXT, hide INTEGER DEFAULT 0)",
		"peopleGroups (personId INTEGER, groupName TEXT)",
		"personAttributes (personId INTEGER, name TEXT, value TEXT, visible INTEGER DEFAULT 1)",
		"books (name TEXT, imageUrl TEXT, description TEXT, type TEXT)",
		"bookLinks (bookId INTEGER, name TEXT, url TEXT, price TEXT)",
		"localPlaces (serverId TEXT, name TEXT, description TEXT, website TEXT, address TEXT, phone TEXT, latitude REAL, longitude REAL, type TEXT, subtype TEXT)",
		"treasureHunts (serverId TEXT)",
		"surveyQuestions (surveyId TEXT, serverId TEXT, question TEXT, sortOrder INTEGER)",
		"translations (type TEXT, objectId TEXT, language TEXT, field TEXT, value TEXT)",
	};

	/**
	 * Cached handle, replaced when open finds it closed or pointing at another file.
	 */
	private static SQLiteDatabase database;

	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		// Passes the cached handle so open can return it unchanged.
		database = open(ctx, "fm.db", SCHEMA, database);
		return database;
	}

	/**
	 * Opens the named database of this context's app, creating any missing table, or returns
	 * current when it is that file and still open.
	 */
	static SQLiteDatabase open(Context ctx, String name, String[] schema, SQLiteDatabase current) {
		File file = ctx.getDatabasePath(name);
		// Reused only while it is open and on this same file path; otherwise a new handle is
		// opened.
		if (current != null && current.isOpen() && current.getPath().equals(file.getPath())) {
			return current;
		}
		// Creates the parent folder first, because SQLite does not create missing directories.
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// Runs on every fresh open, so each statement must be repeatable, which IF NOT EXISTS
		// ensures.
		for (String table : schema) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
		}
		return db;
	}

	static boolean hasRows(SQLiteDatabase db, String sql, String[] args) {
		Cursor c = db.rawQuery(sql, args);
		// moveToFirst is false on an empty result, so true means at least one row; the cursor is
		// closed before returning.
		boolean found = c.moveToFirst();
		c.close();
		return found;
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		return hasRows(getDatabase(ctx), sql, args);
	}

	/**
	 * The show's time zone from its record, else the device's.
	 */
	public static TimeZone getTimeZone(Context ctx) {
		// A missing or empty timezone entry falls back to the device zone, and an unknown id makes
		// TimeZone.getTimeZone return GMT.
		String id = SyncEngine.getShowRecord(ctx).optString("timezone", "");
		return id.length() > 0 ? TimeZone.getTimeZone(id) : TimeZone.getDefault();
	}

	/**
	 * Midnight of the show-time day that holds date.
	 */
	public static Date floorDateToDay(Context ctx, Date date) {
		// Works in the show's zone. For example, 23:30 UTC in a UTC+2 show zone is 01:30 of the
		// next day there, so it floors to 22:00 UTC.
		Calendar cal = Calendar.getInstance(getTimeZone(ctx));
		cal.setTime(date);
		// HOUR_OF_DAY rather than HOUR, so afternoon times also go back to midnight.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}
}
