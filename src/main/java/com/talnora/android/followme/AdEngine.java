/*
 * Keeps one shared handle to the ads database, opened through FMDatabase.open with the ads table
 * schema, and answers whether a query returns any row.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The ads database, refilled by each sync.
 */
public class AdEngine {
	private static final String[] SCHEMA = {
		"ads (serverId TEXT, type TEXT, live INTEGER, bannerImageURL TEXT, landingPageURL TEXT, exhibitorId TEXT)",
	};

	private static SQLiteDatabase database;

	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		// Synchronized, so concurrent callers share one handle; open hands back the cached one
		// while it stays open.
		database = FMDatabase.open(ctx, "ads.db", SCHEMA, database);
		return database;
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		return FMDatabase.hasRows(getDatabase(ctx), sql, args);
	}
}
