/*
 * Shared helpers for the Robolectric tests. ctx() is the test application, and row() with its fm,
 * user and ad wrappers puts rows straight into the app's three databases. record() writes the show
 * file a sync would, and the rest act on lists, the action bar, dialogs and web views as a user
 * would.
 */
package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/**
 * Test data: rows put straight into the app's databases, and the show record a sync would save.
 */
class Show {
	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Arguments alternate column name and value, and an odd count throws
	 * ArrayIndexOutOfBoundsException. Non-null values are stored as their toString(), so 1 goes in
	 * as "1". The method returns the new rowid, which tests pass as the screens' id extras, and
	 * insertOrThrow throws on a constraint failure.
	 */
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
		// Builds a fresh row view and passes it with the adapter's item id, so the list's click
		// listener sees what a real tap gives.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** The title shown in the list's row at position. */
	static String title(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.list_complex_title)).getText().toString();
	}

	/** Lays the bar out 480 pixels wide, draws it, and lifts a finger at x, as a tap would. */
	static void tap(ActionBar bar, float x) {
		bar.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		bar.layout(0, 0, 480, bar.getMeasuredHeight());
		bar.draw(new Canvas(Bitmap.createBitmap(480, bar.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
		// Only ACTION_UP is sent, at y = 10, straight to onTouchEvent with no ACTION_DOWN and no
		// dispatchTouchEvent.
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
	}

	/** Presses a button of the dialog on top. */
	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs what the click posted, such as the dialog's dismissal and any follow-up screen
		// work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page a screen loaded into its web view. */
	static String page(WebView view) {
		// Data of the last loadDataWithBaseURL call; this throws NullPointerException if the view
		// has had no such call yet.
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	/** Seconds since the epoch, as the show stores dates, this many hours from now. */
	static long hoursFromNow(double hours) {
		// For example, 1.5 hours adds 5400 seconds.
		return System.currentTimeMillis() / 1000L + (long) (hours * 3600);
	}
}
