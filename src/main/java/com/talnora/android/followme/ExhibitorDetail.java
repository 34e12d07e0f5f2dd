/*
 * Loads one exhibitor by rowid, records a visit row in UserDatabase on the first view, and renders
 * the exhibitor template with the translated name, a booths row and a categories row. The
 * attributes block wraps those rows only when at least one was added. A toggleVisit link under the
 * app's URL scheme flips the visit flag and updates the page's visited class through JavaScript
 * instead of rebuilding the page. Every other link goes to FMTheme.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnora.android.followme.fipcongress2013.R;

/**
 * Shows one exhibitor: its name in the user's language, booths and categories, and a visited
 * toggle kept in UserDatabase, which Exhibitors' visited filter reads. The first showing marks the
 * exhibitor visited.
 */
public class ExhibitorDetail extends FMTheme implements TranslationInterface {
	/**
	 * The exhibitor's rowid as text, used for the category query and for translations.
	 */
	private String exhibitorId;
	/**
	 * The show's key for the exhibitor, which visit rows are stored by.
	 */
	private String serverId;
	/**
	 * The language saved in preferences; null when none was saved.
	 */
	private String language;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "exhibitor");
		actionBar.setText(SyncEngine.localizeString(this, "Exhibitor"));
		// The id extra is the exhibitor's rowid, which the translations are keyed by.
		exhibitorId = Long.toString(getIntent().getExtras().getLong("id"));
		language = getSharedPreferences("Prefs", MODE_PRIVATE).getString("language", null);
		Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery("SELECT name, boothNumbers, serverId FROM exhibitors WHERE rowid = ?", new String[] { exhibitorId });
		exhibitor.moveToFirst();
		serverId = exhibitor.getString(2);
		setTimedAction("Exhibitor Detail");
		setTimedId(serverId);
		// Inserts only when no visit row exists, deleted or not, so a visit the user cleared stays
		// cleared on later views.
		if (!UserDatabase.queryHasResults(this, "SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ?", new String[] { serverId })) {
			UserDatabase.getDatabase(this).execSQL("INSERT INTO userExhibitorVisits (exhibitorServerId, isDeleted) VALUES (?, 0)", new String[] { serverId });
		}

		// The name is translated before it is encoded; a null name falls back to an empty string.
		tpl.assign("NAME", TextUtils.htmlEncode(getTranslation("name", exhibitor.isNull(0) ? "" : exhibitor.getString(0))));
		boolean hasAttributes = false;
		if (!exhibitor.isNull(1) && exhibitor.getString(1).trim().length() > 0) {
			tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Booths"));
			tpl.assign("ATTRVALUE", TextUtils.htmlEncode(exhibitor.getString(1)));
			// Each parse of main.attributes.row emits one row from the current ATTRNAME and
			// ATTRVALUE, so the assigns must come first.
			tpl.parse("main.attributes.row");
			hasAttributes = true;
		}
		exhibitor.close();
		Cursor categories = FMDatabase.getDatabase(this).rawQuery("SELECT categories.name FROM categories INNER JOIN exhibitorCategories ON exhibitorCategories.categoryId = categories.rowid "
				+ "WHERE exhibitorCategories.exhibitorId = ? ORDER BY upper(categories.name)", new String[] { exhibitorId });
		StringBuilder names = new StringBuilder();
		while (categories.moveToNext()) {
			// Each name is encoded before joining, so only the br separators stay as raw HTML.
			names.append(names.length() > 0 ? "<br>" : "").append(TextUtils.htmlEncode(categories.getString(0)));
		}
		categories.close();
		if (names.length() > 0) {
			tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Categories"));
			tpl.assign("ATTRVALUE", names.toString());
			tpl.parse("main.attributes.row");
			hasAttributes = true;
		}
		// Parsed after its rows and only when some exist, so an exhibitor with no booths and no
		// categories shows no empty section.
		if (hasAttributes) {
			tpl.parse("main.attributes");
		}
		tpl.assign("URLSCHEME", getString(R.string.fm_shortcode));
		// An empty value leaves the element without the visited class.
		tpl.assign("VISITED", isVisited() ? "visited" : "");
		finishParsingTemplate();
	}

	private boolean isVisited() {
		return UserDatabase.queryHasResults(this, "SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ? AND isDeleted <> 1", new String[] { serverId });
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith(getString(R.string.fm_shortcode) + "://toggleVisit")) {
			// 1 - isDeleted flips 0 to 1 and 1 to 0.
			UserDatabase.getDatabase(this).execSQL("UPDATE userExhibitorVisits SET isDeleted = 1 - isDeleted WHERE exhibitorServerId = ?", new String[] { serverId });
			// Re-reads the stored state after the flip, so the class always matches the database.
			webView.loadUrl(isVisited() ? "javascript:$('#visited').addClass('visited');" : "javascript:$('#visited').removeClass('visited');");
			// Returning true tells FMTheme's client the link is handled, so FMUriLauncher is not
			// called.
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	public String getTranslation(String field, String defaultValue) {
		return Utils.getExhibitorTranslation(this, field, defaultValue, language, exhibitorId);
	}
}
