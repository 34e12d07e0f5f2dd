/*
 * Fills FMTheme's "speaker" template from one speakers row, found by the rowid in the "id" extra.
 * It parses a photo block, an attributes block with one row for each non-blank title or company,
 * and a bio block, each only when it has content. finishParsingTemplate then shows the result.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Shows one speaker: picture, name, title, company and bio.
 */
public class SpeakerDetailHTML extends FMTheme {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "speaker");
		actionBar.setText(SyncEngine.localizeString(this, "Speaker"));
		// The id extra is the speaker's rowid.
		Cursor speaker = FMDatabase.getDatabase(this).rawQuery("SELECT name, title, company, bio, picture, serverId FROM speakers WHERE rowid = ?",
				new String[] { Long.toString(getIntent().getExtras().getLong("id")) });
		speaker.moveToFirst();
		setTimedAction("Speaker Detail");
		setTimedId(speaker.getString(5));

		// A cached copy of the picture is shown when there is one; otherwise the remote one, and
		// caching starts.
		if (!speaker.isNull(4)) {
			// false: this call only checks the disk; the download, when needed, is started
			// explicitly just below.
			Uri local = ImageCaching.localURLForURL(this, speaker.getString(4), false);
			if (local != null) {
				tpl.assign("PHOTOSRC", TextUtils.htmlEncode(local.toString()));
			} else {
				tpl.assign("PHOTOSRC", TextUtils.htmlEncode(speaker.getString(4)));
				ImageCaching.cacheURL(this, speaker.getString(4), null);
			}
			tpl.parse("main.photo");
		}
		// Text values are HTML-escaped before they go into the template; a null name becomes "".
		tpl.assign("NAME", TextUtils.htmlEncode(speaker.isNull(0) ? "" : speaker.getString(0)));
		boolean hasAttributes = false;
		String[] labels = { "Title", "Company" };
		for (int i = 0; i < labels.length; i++) {
			// Cursor columns 1 and 2 are title and company, matched to labels[i] by i + 1; a null
			// or whitespace-only value leaves its row out.
			if (!speaker.isNull(i + 1) && speaker.getString(i + 1).trim().length() > 0) {
				tpl.assign("ATTRNAME", SyncEngine.localizeString(this, labels[i]));
				tpl.assign("ATTRVALUE", TextUtils.htmlEncode(speaker.getString(i + 1)));
				tpl.parse("main.attributes.row");
				hasAttributes = true;
			}
		}
		if (hasAttributes) {
			// The attributes block is parsed only after at least one row, so no empty block is
			// shown.
			tpl.parse("main.attributes");
		}
		if (!speaker.isNull(3) && speaker.getString(3).trim().length() > 0) {
			// The bio goes into the template unescaped, so any HTML in it is rendered.
			tpl.assign("BIO", speaker.getString(3));
			tpl.parse("main.bio");
		}
		speaker.close();
		finishParsingTemplate();
	}
}
