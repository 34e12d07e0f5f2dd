/*
 * Connects the app to the show server and holds the data it saves. sync downloads everything in
 * one answer and replaces FMDatabase's content tables inside a transaction. It then replaces the
 * ads table and writes show.json and strings.json. readJson caches those files in memory by path
 * and rereads them when their stamp changes; writeFile clears the stamp. localizeString puts
 * synced strings ahead of the ones shipped in assets. The other calls post user data through
 * request, off the main thread.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.talnora.android.followme.fipcongress2013.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The show's record and strings as the last sync saved them, the strings the app ships, and the
 * calls to the show's server.
 */
public class SyncEngine {
	/**
	 * The match is non-greedy, so "%%A%% or %%B%%" gives two terms, A and B, rather than one term
	 * spanning both.
	 */
	private static final Pattern TERM = Pattern.compile("%%(.+?)%%");
	/**
	 * files and fileStamps hold each parsed object and the stamp it was read with, keyed by
	 * absolute path. They are used only inside synchronized methods.
	 */
	private static final Map<String, JSONObject> files = new HashMap<String, JSONObject>();
	private static final Map<String, Long> fileStamps = new HashMap<String, Long>();
	private static JSONObject shippedStrings;
	private static final String SERVER = "https://m.event-service.example/";
	/**
	 * The delay is in milliseconds, so 30 seconds.
	 */
	static final long SCHEDULE_DELAY = 30000L;

	static File showFile(Context ctx) {
		return new File(ctx.getFilesDir(), "show.json");
	}

	static File stringsFile(Context ctx) {
		return new File(ctx.getFilesDir(), "strings.json");
	}

	/**
	 * A JSON file's object, read again only when the file changes; {} when there is none.
	 */
	private static synchronized JSONObject readJson(File file) {
		String path = file.getAbsolutePath();
		// Modification time XOR length stands for the file's version. A missing file has both
		// equal to 0, so its stamp is 0 and it maps to {}.
		Long stamp = file.lastModified() ^ file.length();
		if (!stamp.equals(fileStamps.get(path))) {
			JSONObject object = new JSONObject();
			if (file.exists()) {
				try {
					object = new JSONObject(readStream(new FileInputStream(file)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			files.put(path, object);
			fileStamps.put(path, stamp);
		}
		return files.get(path);
	}

	static String readStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toString("UTF-8");
	}

	/**
	 * Copies in to out, then closes in.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 at the end of the stream, which ends the loop. Only in is closed; out
		// stays open for the caller.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
	}

	private static synchronized JSONObject shippedStrings(Context ctx) {
		// The shipped strings load once per process. A failure is not cached, so the next call
		// reads the asset again.
		if (shippedStrings == null) {
			try {
				shippedStrings = new JSONObject(readStream(ctx.getAssets().open("strings.json")));
			} catch (Exception e) {
				e.printStackTrace();
				return new JSONObject();
			}
		}
		return shippedStrings;
	}

	/**
	 * The show object saved by the last sync; {} before one.
	 */
	public static JSONObject getShowRecord(Context ctx) {
		return readJson(showFile(ctx));
	}

	public static String localizeString(Context ctx, String key) {
		return localizeString(ctx, key, key);
	}

	/**
	 * The synced string for key, else the one the app ships, else defaultValue; each %%Term%% in it
	 * becomes the localized Term. A null key gives null.
	 */
	public static String localizeString(Context ctx, String key, String defaultValue) {
		if (key == null) {
			return null;
		}
		String value = readJson(stringsFile(ctx)).optString(key, null);
		if (value == null) {
			// When neither source has the key and defaultValue is null, value stays null and null
			// is returned.
			value = shippedStrings(ctx).optString(key, defaultValue);
		}
		if (value == null) {
			return null;
		}
		Matcher m = TERM.matcher(value);
		StringBuffer text = new StringBuffer();
		while (m.find()) {
			// Each term is localized recursively, and quoteReplacement keeps any $ or \ in the
			// result literal. Example: "Tap %%Speakers%%" with Speakers mapped to "Oradores" gives
			// "Tap Oradores"; a term with no string stays as its own name.
			m.appendReplacement(text, Matcher.quoteReplacement(localizeString(ctx, m.group(1))));
		}
		m.appendTail(text);
		return text.toString();
	}

	public static boolean isFeatureEnabled(Context ctx, String name, boolean defaultValue) {
		JSONObject features = getShowRecord(ctx).optJSONObject("features");
		// A missing "features" object or a missing key gives defaultValue, so before the first
		// sync every feature takes its default.
		return features == null ? defaultValue : features.optBoolean(name, defaultValue);
	}

	public static boolean isFeatureLocked(Context ctx, String name, boolean defaultValue) {
		JSONObject locked = getShowRecord(ctx).optJSONObject("locked_features");
		return locked == null ? defaultValue : locked.optBoolean(name, defaultValue);
	}

	/**
	 * The show's code in the server's paths.
	 */
	public static String abbreviation(Context ctx) {
		return ctx.getString(R.string.abbreviation);
	}

	/**
	 * The absolute path of the theme's resource key in the app's files.
	 */
	public static String getThemeResourceURL(Context ctx, String key) {
		return new File(new File(ctx.getFilesDir(), "theme"), key).getAbsolutePath();
	}

	/**
	 * The newest alert dated before now and meant for Android that the user has not read, as
	 * {"title": status, "description": description, empty when it has none}; null when there is none.
	 */
	public static JSONObject getNewestAlert(Context ctx) {
		List<String[]> unread = unreadAlerts(ctx);
		try {
			// Only the newest entry, index 0, is used.
			return unread.isEmpty() ? null : new JSONObject().put("title", unread.get(0)[0]).put("description", unread.get(0)[1]);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The status and description of each alert dated before now and meant for Android that the
	 * user has not read, newest first.
	 */
	static List<String[]> unreadAlerts(Context ctx) {
		List<String[]> unread = new ArrayList<String[]>();
		// date is compared with Unix seconds, so future alerts stay out until their time comes. A
		// NULL in android also drops out, because NULL <> 0 is not true.
		Cursor alerts = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, status, ifnull(description, '') FROM conferenceAlerts WHERE date < ? AND android <> 0 ORDER BY date DESC",
				new String[] { Long.toString(new Date().getTime() / 1000L) });
		while (alerts.moveToNext()) {
			// An alert counts as read only when it has a userReadAlerts row with read = 1 for its
			// serverId.
			if (!UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userReadAlerts WHERE read = 1 AND alertServerId = ?", new String[] { alerts.getString(0) })) {
				unread.add(new String[] { alerts.getString(1), alerts.getString(2) });
			}
		}
		alerts.close();
		return unread;
	}

	/**
	 * The show server's address: Prefs serverURL when it is set, else the given one.
	 */
	public static String serverURL(Context ctx, String given) {
		return ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("serverURL", given);
	}

	private static String showURL(Context ctx, String path) {
		return serverURL(ctx, SERVER) + abbreviation(ctx) + path;
	}

	/**
	 * Sends one request and returns the answer's text; an answer other than 2xx throws.
	 */
	static String request(String method, String url, byte[] body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(30000);
		con.setReadTimeout(60000);
		con.setRequestMethod(method);
		if (body != null) {
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(body);
			out.close();
		}
		int code = con.getResponseCode();
		// Integer division keeps only the hundreds: 200–299 pass, while 304 gives 3 and throws.
		if (code / 100 != 2) {
			con.disconnect();
			throw new IOException(method + " " + url + ": " + code);
		}
		// readStream closes the connection's input stream through copy.
		return readStream(con.getInputStream());
	}

	/**
	 * Runs a call to the server off the main thread.
	 */
	private static void inBackground(final Runnable call) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The call must catch its own exceptions; every caller in this class does.
				call.run();
				return null;
			}
		}.execute();
	}

	/**
	 * Fetches the show and replaces the show's data, strings, record and ads with it; the user's
	 * own data stays. Then AlertService posts the newest unread alert. False, with nothing
	 * changed, when the server can't be had or its answer can't be read.
	 */
	public static boolean sync(Context ctx) {
		try {
			// The whole answer is fetched and parsed before anything changes, so an unreachable
			// server or bad JSON returns false with the old data kept.
			JSONObject answer = new JSONObject(request("GET", showURL(ctx, "/sync"), null));
			JSONObject tables = answer.getJSONObject("tables");
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			db.beginTransaction();
			try {
				// Every user table in FMDatabase is emptied, including tables the answer leaves
				// out; SQLite's own tables and android ones such as android_metadata are skipped.
				Cursor names = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%' AND name NOT LIKE 'android%'", null);
				while (names.moveToNext()) {
					db.delete(names.getString(0), null, null);
				}
				names.close();
				Iterator<String> table = tables.keys();
				while (table.hasNext()) {
					String name = table.next();
					insertRows(db, name, tables.getJSONArray(name));
				}
				// A failing insert throws before this line, so endTransaction rolls the deletes
				// back and the old tables stay.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			SQLiteDatabase ads = AdEngine.getDatabase(ctx);
			ads.delete("ads", null, null);
			// A missing "ads" array leaves the ads table empty.
			insertRows(ads, "ads", answer.optJSONArray("ads") == null ? new JSONArray() : answer.getJSONArray("ads"));
			// "show" is required: getJSONObject throws when it is absent, and sync returns false.
			writeFile(showFile(ctx), answer.getJSONObject("show").toString());
			writeFile(stringsFile(ctx), answer.optJSONObject("strings") == null ? "{}" : answer.getJSONObject("strings").toString());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// lastSync is written only here, after success; LaunchScreen syncs whenever it is missing.
		ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putLong("lastSync", System.currentTimeMillis()).commit();
		Alerts.markAlertsReadCountUpdated(ctx);
		ctx.startService(new Intent(ctx, AlertService.class));
		return true;
	}

	private static void insertRows(SQLiteDatabase db, String table, JSONArray rows) throws JSONException {
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			ContentValues values = new ContentValues();
			Iterator<String> columns = row.keys();
			while (columns.hasNext()) {
				String column = columns.next();
				// Every value is stored as its string form, so 3 becomes "3" and true becomes
				// "true"; JSON null becomes SQL NULL.
				values.put(column, row.isNull(column) ? null : row.getString(column));
			}
			// insertOrThrow makes a row the table can't take fail the whole sync.
			db.insertOrThrow(table, null, values);
		}
	}

	private static synchronized void writeFile(File file, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		// Dropping the stamp forces readJson to reparse, even when the new file's time XOR length
		// equals the old one.
		fileStamps.remove(file.getAbsolutePath());
	}

	/**
	 * Sends the saved profile and its publish flag; the id the server answers is kept as Prefs FMID.
	 */
	public static void sendUserInformation(final Context ctx) {
		final SharedPreferences prefs = ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		SharedPreferences profile = ctx.getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
		final JSONObject body = new JSONObject();
		try {
			String[][] fields = { { "first_name", "FM_First_Name" }, { "last_name", "FM_Last_Name" }, { "email", "FM_Email" }, { "title", "FM_Job_Title" },
					{ "company", "FM_Company" }, { "phone", "FM_Phone" }, { "twitter_profile", "FM_Twitter" } };
			for (String[] field : fields) {
				// Profile fields that were never set are sent as "".
				body.put(field[0], profile.getString(field[1], ""));
			}
			body.put("publish", profile.getBoolean("FM_Publish_Profile", false));
			// Before the first answer FMID is null, and org.json's put with a null value removes
			// the key, so "id" is left out of the body.
			body.put("id", prefs.getString("FMID", null));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		inBackground(new Runnable() {
			public void run() {
				try {
					JSONObject answer = new JSONObject(request("POST", showURL(ctx, "/profile"), body.toString().getBytes("UTF-8")));
					// The returned id replaces FMID; later picture and schedule calls send it
					// through myId.
					prefs.edit().putString("FMID", answer.getString("id")).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private static String myId(Context ctx) {
		// Gives an empty string before an FMID exists; the value is encoded for use in a query
		// string.
		return Uri.encode(ctx.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("FMID", ""));
	}

	public static void uploadProfilePicture(final Context ctx, final Uri picture) {
		inBackground(new Runnable() {
			public void run() {
				try {
					ByteArrayOutputStream image = new ByteArrayOutputStream();
					// copy closes the picture's stream once it has been read into memory.
					copy(ctx.getContentResolver().openInputStream(picture), image);
					request("POST", showURL(ctx, "/profile_picture?myid=" + myId(ctx)), image.toByteArray());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void deleteProfilePicture(final Context ctx) {
		inBackground(new Runnable() {
			public void run() {
				try {
					request("DELETE", showURL(ctx, "/profile_picture?myid=" + myId(ctx)), null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The handler runs on the main looper, so the delayed Runnable reads the database on the main
	 * thread and only the request goes to the background.
	 */
	private static final Handler scheduleHandler = new Handler(Looper.getMainLooper());
	private static Runnable scheduleUpdate;

	/**
	 * After SCHEDULE_DELAY without another star, sends the starred schedules, so that friends who
	 * share schedules see them.
	 */
	public static synchronized void setScheduleUpdateTimer(final Context ctx) {
		// Each call cancels the pending send and restarts the wait: three stars 10 seconds apart
		// give one send, 30 seconds after the last.
		if (scheduleUpdate != null) {
			scheduleHandler.removeCallbacks(scheduleUpdate);
		}
		scheduleUpdate = new Runnable() {
			public void run() {
				JSONArray starred = new JSONArray();
				// Rows whose isDeleted is NULL or any value other than 1 count as starred.
				Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT scheduleServerId FROM userScheduleItems WHERE isDeleted IS NULL OR isDeleted <> 1", null);
				while (c.moveToNext()) {
					starred.put(c.getString(0));
				}
				c.close();
				// Example body: {"schedules":["12","40"]}, since JSONArray's toString quotes each
				// id.
				final String body = "{\"schedules\":" + starred + "}";
				inBackground(new Runnable() {
					public void run() {
						try {
							request("POST", showURL(ctx, "/schedule?myid=" + myId(ctx)), body.getBytes("UTF-8"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		};
		scheduleHandler.postDelayed(scheduleUpdate, SCHEDULE_DELAY);
	}

	/**
	 * Asks for the unlock code of a locked feature and sends it to the server, which checks it.
	 * onUnlocked runs only when the server accepts the code; otherwise the user is told it was
	 * refused.
	 */
	public static void handleUnlock(final Context ctx, final String feature, final Runnable onUnlocked) {
		// ctx has to be able to show a dialog, as an Activity can.
		final EditText code = new EditText(ctx);
		new AlertDialog.Builder(ctx).setTitle(localizeString(ctx, "Unlock"))
				.setMessage(localizeString(ctx, "unlockMessage", "This feature is locked. Please enter your unlock code."))
				.setView(code)
				.setPositiveButton(localizeString(ctx, "OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendUnlockCode(ctx, feature, code.getText().toString(), onUnlocked);
					}
				})
				.setNegativeButton(localizeString(ctx, "Cancel"), null).show();
	}

	private static void sendUnlockCode(final Context ctx, final String feature, final String code, final Runnable onUnlocked) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					JSONObject body = new JSONObject().put("feature", feature).put("code", code);
					// A missing or non-boolean "unlocked" reads as false, as does any failed
					// request.
					return new JSONObject(request("POST", showURL(ctx, "/unlock"), body.toString().getBytes("UTF-8"))).optBoolean("unlocked", false);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean unlocked) {
				// onUnlocked is optional; an accepted code with a null callback does nothing
				// further.
				if (unlocked && onUnlocked != null) {
					onUnlocked.run();
				} else if (!unlocked) {
					// A refused code and a failed request show the same message.
					new AlertDialog.Builder(ctx).setTitle(localizeString(ctx, "Unlock"))
							.setMessage(localizeString(ctx, "unlockRefused", "The unlock code was refused."))
							.setPositiveButton(localizeString(ctx, "OK"), null).show();
				}
			}
		}.execute();
	}
}
