/*
 * Builds sets of schedule rowids by session type and by track, and turns such a set into one day's
 * cursor of schedules. typeClause adds its argument to the caller's list only when it returns a
 * placeholder, which keeps the SQL and its arguments in step. eventsOnDay intersects the track
 * results, or takes every schedule of the type, adds the extra ids, then binds the day bounds and
 * each id as parameters.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Schedule lookups for Events. Schedules are named by their rowids, as strings; a session type
 * is a sessions.typeId, and the default type "0" also takes sessions with no or a negative type.
 */
public class FMDatabaseConveniences {
	/**
	 * Shared SELECT prefix. Callers append joins and a WHERE, which is why it ends with a space.
	 */
	private static final String SCHEDULES = "SELECT schedules.rowid FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId ";

	private static String typeClause(String sessionType, List<String> args) {
		// Null and "0" add no argument, and the returned clause has no placeholder.
		if (sessionType == null || sessionType.equals("0")) {
			return "(sessions.typeId IS NULL OR sessions.typeId <= 0)";
		}
		// This argument goes on the end of the list, so callers must add the arguments for every
		// earlier ? before calling.
		args.add(sessionType);
		return "sessions.typeId = ?";
	}

	private static Set<String> rowIds(Context ctx, String sql, List<String> args) {
		Set<String> ids = new HashSet<String>();
		// Ids are collected as strings, the form in which the IN list later binds them.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(sql, args.toArray(new String[args.size()]));
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		return ids;
	}

	/**
	 * The schedules of the session type whose sessions are in every given track; null when no
	 * track is given.
	 */
	public static Set<String> schedulesMatchingTracks(Context ctx, List<String> trackServerIds, String sessionType) {
		if (trackServerIds == null || trackServerIds.isEmpty()) {
			return null;
		}
		// Null until the first track, so the first result is taken whole and later ones only
		// narrow it.
		Set<String> schedules = null;
		for (String track : trackServerIds) {
			List<String> args = new ArrayList<String>();
			args.add(track);
			Set<String> inTrack = rowIds(ctx, SCHEDULES
					+ "INNER JOIN trackSessions ON trackSessions.sessionId = sessions.rowid INNER JOIN tracks ON tracks.rowid = trackSessions.trackId "
					+ "WHERE tracks.serverId = ? AND " + typeClause(sessionType, args), args);
			if (schedules == null) {
				schedules = inTrack;
			} else {
				// A schedule stays only if its session is in every track so far; for example,
				// {1,2,3} and {2,3,4} leave {2,3}.
				schedules.retainAll(inTrack);
			}
		}
		return schedules;
	}

	/**
	 * The tracks of the session type's sessions, by trackType and name. Columns: 0 rowid as _id,
	 * 1 trackType ("Track" when it has none), 2 name, 3 serverId.
	 */
	public static Cursor tracksOfSessionType(Context ctx, String sessionType) {
		List<String> args = new ArrayList<String>();
		String typeClause = typeClause(sessionType, args);
		// DISTINCT keeps one row per track even when many of its sessions match.
		return FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT tracks.rowid as _id, coalesce(tracks.trackType, 'Track'), tracks.name, tracks.serverId FROM tracks "
				+ "INNER JOIN trackSessions ON trackSessions.trackId = tracks.rowid INNER JOIN sessions ON sessions.rowid = trackSessions.sessionId "
				+ "WHERE " + typeClause + " ORDER BY upper(tracks.trackType), upper(tracks.name)", args.toArray(new String[args.size()]));
	}

	public static Set<String> cachedSchedulesForSessionType(Context ctx, String sessionType) {
		List<String> args = new ArrayList<String>();
		return rowIds(ctx, SCHEDULES + "WHERE " + typeClause(sessionType, args), args);
	}

	/**
	 * The schedules on the show-time day of day, of the tracks if any are given, else of the
	 * session type, plus extraScheduleIds, by start time. Columns: 0 rowid, 1 title, 2 date, 3
	 * duration, 4 location, 5 title, 6 rowColor.
	 */
	public static Cursor eventsOnDay(Context ctx, Date day, List<String> tracks, String sessionType, List<String> extraScheduleIds) {
		// Null means no tracks were given, so every schedule of the type is used. An empty set
		// means the tracks matched nothing, and only the extras are then added.
		Set<String> schedules = schedulesMatchingTracks(ctx, tracks, sessionType);
		if (schedules == null) {
			schedules = cachedSchedulesForSessionType(ctx, sessionType);
		}
		// extraScheduleIds must not be null; its ids are added even when they fall outside the
		// type or the tracks.
		schedules.addAll(extraScheduleIds);

		Calendar start = Calendar.getInstance(FMDatabase.getTimeZone(ctx));
		start.setTime(FMDatabase.floorDateToDay(ctx, day));
		List<String> args = new ArrayList<String>();
		// The bounds are the day's start and the next day's start in seconds, the unit
		// schedules.date uses. Adding a calendar day keeps the upper bound right on 23- or 25-hour
		// days.
		args.add(Long.toString(start.getTimeInMillis() / 1000L));
		start.add(Calendar.DAY_OF_MONTH, 1);
		args.add(Long.toString(start.getTimeInMillis() / 1000L));
		StringBuilder in = new StringBuilder();
		for (String id : schedules) {
			// One placeholder per id; for example, three ids give "?,?,?". SQLite reads an empty
			// IN () as matching nothing, so no ids give an empty cursor.
			in.append(in.length() == 0 ? "?" : ",?");
			args.add(id);
		}
		// Sorted by start time, then by title regardless of case.
		return FMDatabase.getDatabase(ctx).rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, "
				+ "schedules.locationDescription, sessions.title, schedules.rowColor FROM schedules "
				+ "INNER JOIN sessions ON sessions.rowid = schedules.sessionId "
				+ "WHERE schedules.date >= ? AND schedules.date < ? AND schedules.rowid IN (" + in + ") "
				+ "ORDER BY schedules.date, upper(sessions.title)", args.toArray(new String[args.size()]));
	}
}
