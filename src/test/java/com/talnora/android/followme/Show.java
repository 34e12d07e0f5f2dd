package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * Test data: rows put straight into the app's databases, and the show record a sync would save.
 */
class Show {
	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	static long row(SQLiteDatabase db, String table, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			Object value = columnsAndValues[i + 1];
			if (value == null) {
				values.putNull((String) columnsAndValues[i]);
			} else {
				values.put((String) columnsAndValues[i], value.toString());
			}
		}
		return db.insertOrThrow(table, null, values);
	}

	static long fm(String table, Object... columnsAndValues) {
		return row(FMDatabase.getDatabase(ctx()), table, columnsAndValues);
	}

	static long user(String table, Object... columnsAndValues) {
		return row(UserDatabase.getDatabase(ctx()), table, columnsAndValues);
	}

	static long ad(String table, Object... columnsAndValues) {
		return row(AdEngine.getDatabase(ctx()), table, columnsAndValues);
	}

	static void record(String json) throws Exception {
		FileOutputStream out = new FileOutputStream(SyncEngine.showFile(ctx()));
		out.write(json.getBytes("UTF-8"));
		out.close();
	}

	/** Taps the list's row at position, as the user would. */
	static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** Seconds since the epoch, as the show stores dates, this many hours from now. */
	static long hoursFromNow(double hours) {
		return System.currentTimeMillis() / 1000L + (long) (hours * 3600);
	}
}
