/*
 * Turns a link into a screen to open. launchUri separates the app's own scheme from every other
 * scheme. For its own scheme, it collects the query into a map and passes the host, as the action
 * name, to intentForAction. intentForAction picks the Intent, often through a section's own
 * handler or through detail(), which finds a row's rowid by its serverId. launchUri starts
 * whatever Intent comes back, and a null Intent means nothing opens.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.HashMap;

/**
 * Opens a link: the app's own scheme, <fm_shortcode>://action?key=value, opens the screen of that
 * action; any other scheme is viewed by the device.
 */
public class FMUriLauncher {

	public static void launchUri(Context ctx, Uri uri) {
		Intent intent;
		if (ctx.getString(R.string.fm_shortcode).equals(uri.getScheme())) {
			HashMap<String, String> parameters = new HashMap<String, String>();
			// Opaque URIs, with no "//" after the scheme, have no readable query, and
			// getQueryParameterNames throws on them, so their map stays empty.
			if (uri.isHierarchical()) {
				for (String name : uri.getQueryParameterNames()) {
					// A name repeated in the query keeps only its first value, because
					// getQueryParameter returns the first one.
					parameters.put(name, uri.getQueryParameter(name));
				}
			}
			intent = intentForAction(ctx, uri.getHost(), parameters);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, uri);
		}
		// intentForAction returns null for an unknown action, a serverId with no row, locked
		// abstracts or an empty privacy URL.
		if (intent == null) {
			return;
		}
		// A context that is not an Activity, such as a service or the application, can start an
		// activity only in a new task.
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Action names match exactly and case matters; any action not listed here returns null.
	 */
	static Intent intentForAction(Context ctx, String action, HashMap<String, String> parameters) {
		if ("events".equals(action)) {
			return Events.handleEventsAction(ctx, parameters);
		} else if ("event".equals(action)) {
			return detail(ctx, EventDetail.class, "schedules", parameters.get("event"));
		} else if ("speakers".equals(action)) {
			return Speakers.handleSpeakersAction(ctx, parameters);
		} else if ("speaker".equals(action)) {
			return detail(ctx, SpeakerDetailHTML.class, "speakers", parameters.get("speaker"));
		} else if ("abstracts".equals(action)) {
			// While the abstracts are locked, AbstractsList.showUnlockDialog is called instead and
			// null is returned, so nothing opens from this call.
			if (AbstractsList.areAbstractsUnlocked(ctx)) {
				return AbstractsList.handleAbstractsAction(ctx, parameters);
			}
			AbstractsList.showUnlockDialog(ctx);
		} else if ("paper".equals(action) && parameters.get("url") != null) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse(parameters.get("url")));
		} else if ("exhibitors".equals(action)) {
			return Exhibitors.handleExhibitorsAction(ctx, parameters);
		} else if ("exhibitor".equals(action)) {
			return detail(ctx, ExhibitorDetail.class, "exhibitors", parameters.get("exhibitor"));
		} else if ("people".equals(action)) {
			return People.handlePeopleAction(ctx);
		} else if ("alerts".equals(action)) {
			return new Intent(ctx, Alerts.class);
		} else if ("alert".equals(action)) {
			return AlertDetail.handleAlertAction(ctx, parameters);
		} else if ("leads".equals(action)) {
			return new Intent(ctx, Leads.class);
		} else if ("library".equals(action)) {
			return new Intent(ctx, Library.class);
		} else if ("localPlaces".equals(action)) {
			return LocalBusinesses.handleEventsAction(ctx, parameters);
		} else if ("specialOffers".equals(action)) {
			return SpecialOffers.handleSpecialOffersAction(ctx, parameters);
		} else if ("myProfile".equals(action)) {
			return new Intent(ctx, MyProfile.class);
		} else if ("privacyPolicy".equals(action)) {
			// A missing or empty privacy_policy_url gives null, as happens before the first sync,
			// when the show record is {}.
			String url = SyncEngine.getShowRecord(ctx).optString("privacy_policy_url", "");
			if (url.length() > 0) {
				return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			}
		}
		return null;
	}

	/**
	 * The detail screen of the row whose serverId is given, with its rowid as "id"; null when no
	 * row has it.
	 */
	private static Intent detail(Context ctx, Class<?> screen, String table, String serverId) {
		// A missing id is looked up as "" so the query still runs. Example: speaker=42 finds the
		// speakers row with serverId '42', and its rowid becomes the "id" extra.
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM " + table + " WHERE serverId = ?", new String[] { serverId == null ? "" : serverId });
		Intent intent = c.moveToFirst() ? new Intent(ctx, screen).putExtra("id", c.getLong(0)) : null;
		// The cursor is closed before the Intent is returned, whether or not a row was found.
		c.close();
		return intent;
	}
}
