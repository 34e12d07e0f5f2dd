package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.talnora.android.followme.fipcongress2013.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The show's record and strings as the last sync saved them, the strings the app ships, and the
 * calls to the show's server.
 */
public class SyncEngine {
	private static final Pattern TERM = Pattern.compile("%%(.+?)%%");
	private static final Map<String, JSONObject> files = new HashMap<String, JSONObject>();
	private static final Map<String, Long> fileStamps = new HashMap<String, Long>();
	private static JSONObject shippedStrings;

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
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	private static synchronized JSONObject shippedStrings(Context ctx) {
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
			value = shippedStrings(ctx).optString(key, defaultValue);
		}
		if (value == null) {
			return null;
		}
		Matcher m = TERM.matcher(value);
		StringBuffer text = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(text, Matcher.quoteReplacement(localizeString(ctx, m.group(1))));
		}
		m.appendTail(text);
		return text.toString();
	}

	public static boolean isFeatureEnabled(Context ctx, String name, boolean defaultValue) {
		JSONObject features = getShowRecord(ctx).optJSONObject("features");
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
	 * {"title": status, "description": description}; null when there is none.
	 */
	public static JSONObject getNewestAlert(Context ctx) {
		Cursor alerts = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, status, description FROM conferenceAlerts WHERE date < ? AND android <> 0 ORDER BY date DESC",
				new String[] { Long.toString(new Date().getTime() / 1000L) });
		JSONObject alert = null;
		try {
			while (alert == null && alerts.moveToNext()) {
				if (!UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userReadAlerts WHERE read = 1 AND alertServerId = ?", new String[] { alerts.getString(0) })) {
					alert = new JSONObject().put("title", alerts.getString(1)).put("description", alerts.getString(2));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		alerts.close();
		return alert;
	}

	// The calls to the show's server; filled by the server's issue.

	public static boolean sync(Context ctx) {
		return false;
	}

	public static void sendUserInformation(Context ctx) {
	}

	public static void uploadProfilePicture(Context ctx, Uri picture) {
	}

	public static void deleteProfilePicture(Context ctx) {
	}

	public static void setScheduleUpdateTimer(Context ctx) {
	}

	public static void handleUnlock(Context ctx, String feature, Runnable onUnlocked) {
	}
}
