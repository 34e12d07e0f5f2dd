/*
 * Shows one paper's abstract page. onCreate reads the paper row named by the "id" extra, fills
 * template blocks for attributes, bookmark, poster visit, download link, authors, body and
 * sessions, and then finishes the template. When on-demand bodies are enabled and a network is up,
 * AbstractBodyDownload fetches the body off the UI thread and finishes the template itself. Links
 * tapped in the web view come back through shouldOverrideUrlLoading. The bookmark and visit
 * toggles update the user database and then patch the loaded page by script.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.webkit.WebView;

import com.talnora.android.followme.fipcongress2013.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AbstractDetail extends FMTheme implements ActionBar.ActionBarOnItemPressedListener, DownloadsManager.DownloadListener {

	/**
	 * Row of papers for this page. The column indexes used below follow the projection order in
	 * onCreate: for example 3 is serverId, 5 is fullPaper and 11 is bodyCRC32. The cursor is
	 * closed at the end of onCreate.
	 */
	private Cursor abs;
	/**
	 * Title passed to the bookmark toggle; it stays null if the row has no name.
	 */
	private String name;
	/**
	 * Full-paper URL; a tapped link equal to it is opened through the app's paper handler.
	 */
	private String abstractURL;
	long rowid;
	/**
	 * Server key used for bookmarks, visits, the body download and the session query.
	 */
	private String abstractServerId;
	boolean fullPaperIsDownload;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "abstract");

		Bundle extras = getIntent().getExtras();
		
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		abs = db.query("papers", new String[] { "name", "body", "datePublished", "serverId", "truncated", "fullPaper", "rowid", "authors", "fullPaperIsDownload", "number", "paperType", "bodyCRC32", "category", "subcategory" }, "rowid=?",
				new String[] { Long.toString(extras.getLong("id")) },
				null, null, null);
		// Assumes a row exists for the id; the reads below run outside the try block.
		abs.moveToFirst();
		
		abstractServerId = abs.getString(3);
		rowid = abs.getLong(6);
		abstractURL = abs.getString(5);
		System.out.println("Found abstract with serverId: " + abstractServerId);
		setTimedAction("Abstract Detail");
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Abstract"));
		actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_ab));
		actionBar.setOnItemPressedListener(this);		

		try {
			if (UserDatabase.isAbstractBookmarked(this,  abstractServerId)) {
				actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
				tpl.assign("BOOKMARKED", "bookmarked");
			} else {
				actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);
				tpl.assign("BOOKMARKED", "");
			}
			if (abs.getString(0) != null) {
				name = abs.getString(0);
				tpl.assign("ABSTRACTTITLE", abs.getString(0));
			}
						
			boolean hasAttributes = false;
			// Attribute rows are parsed one by one into the same block, and the block itself is
			// parsed once afterwards, only if at least one row was added.
			if ((abs.getString(9) != null) && abs.getString(9).trim().length() > 0) {
				tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Number"));
				tpl.assign("ATTRVALUE", abs.getString(9));
				tpl.parse("main.attributes.row");
				hasAttributes = true;
			}
			if ((abs.getString(12) != null) && abs.getString(12).trim().length() > 0) {
				tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Category"));
				tpl.assign("ATTRVALUE", abs.getString(12));
				tpl.parse("main.attributes.row");
				// Subcategory is shown only under a non-blank category.
				if ((abs.isNull(13) == false) && abs.getString(13).trim().length() > 0) {
					tpl.assign("ATTRNAME", SyncEngine.localizeString(this, "Subcategory"));
					tpl.assign("ATTRVALUE", abs.getString(13));
					tpl.parse("main.attributes.row");
				}
				hasAttributes = true;
			}
			
			if (hasAttributes) {
				tpl.parse("main.attributes");
			}

			tpl.assign("URLSCHEME", getString(R.string.fm_shortcode));
			tpl.assign("SERVERID", abstractServerId);
			tpl.parse("main.bookmark");
			
			if (UserDatabase.isAbstractBookmarked(this,  abstractServerId)) {
				tpl.assign("BOOKMARKED", "bookmarked");
			}
			// The visit toggle appears only for papers of type "poster", and VISITED is set only
			// when the paper is already visited.
			if (abs.getString(10) != null) {
				System.out.println(abs.getString(10));
				if (abs.getString(10).equals("poster")) {
					if (UserDatabase.isAbstractVisited(this, abstractServerId)) {
						tpl.assign("VISITED", "visited");
					}
					tpl.parse("main.visited");
				}
			}
			
			if (abs.getString(5) != null) {
				abstractURL = abs.getString(5);
				tpl.assign("DOWNLOADURL", abs.getString(5));
				tpl.parse("main.download");
			} 
			
			boolean hasAuthors = false;
			Cursor authors = FMDatabase.getDatabase(this)
					.rawQuery(
							"SELECT speakers.name, speakers.serverId FROM speakers INNER JOIN paperAuthors ON paperAuthors.speakerId = speakers.rowid INNER JOIN papers ON paperAuthors.paperId = papers.rowid WHERE papers.rowid = ?",
					new String[] { Long.toString(extras.getLong("id")) });
			if (authors.getCount() > 0) {
				hasAuthors = true;
				while (authors.moveToNext()) {
					tpl.assign("AUTHOR", "<a href=\"speaker://" + htmlEncode(authors.getString(1)) + "\">" + htmlEncode(authors.getString(0)) + "</a>");
					tpl.parse("main.authors.author");
				}
			}
			authors.close();
			// The free-text authors column is added as one more author entry after the linked
			// speakers.
			if ((abs.getString(7) != null) && (abs.getString(7).trim().length() > 0)) {
				hasAuthors = true;
				tpl.assign("AUTHOR", Utils.convertPlainTextToHtml(this, abs.getString(7)));
				tpl.parse("main.authors.author");
			}
			if (hasAuthors) {
				tpl.parse("main.authors");
			}
			AbstractBodyDownload abd = null;
			if (SyncEngine.isFeatureEnabled(this, "abstractBodyOnDemand", false)) {
				if (connectivityCheck()) {
					abd = new AbstractBodyDownload(this);
					// Parameters are copied out of the cursor now, because abs is closed at the
					// end of onCreate before the task runs. With no cached body the checksum is
					// sent as "0", for example [serverId, null, "0"].
					ArrayList<String> params = new ArrayList<String>(3);
					params.add(abs.getString(3));
					params.add(abs.getString(1));
					if ((abs.getString(1) == null) || (abs.getString(1).length() <= 0)) {
						params.add("0");
					} else {
						params.add(abs.getString(11));
					}
					// The body arrives in the background; onPostExecute adds it and finishes the
					// page.
					abd.execute(params);
				}
			} else {
				if ((abs.getString(1) != null) && (abs.getString(1).trim().length() > 0)) {
				    // Plain text goes to HTML, then to spans so Linkify can add web links and
				    // app-scheme links, then back to HTML for the template. The app-scheme pattern
				    // must end on a character other than ?, !, :, comma, period or semicolon, so
				    // in "…://event?event=5." the link stops before the period.
				    Spannable spDescription = new SpannableString(Html.fromHtml(Utils.convertPlainTextToHtml(this, abs.getString(1))));
					Linkify.addLinks(spDescription, Linkify.WEB_URLS);
				    Linkify.addLinks(spDescription, Pattern.compile("(" + getString(R.string.fm_shortcode) + "://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])"), null, null, null);					
				    String fixedDescription = Html.toHtml(spDescription);
					tpl.assign("BODYTEXT", fixedDescription);
					tpl.parse("main.bodytext");
				}
			}
			
			// Returns one row per schedule of each session that lists this paper, so a session
			// scheduled twice is listed twice; each entry links to its schedule by server id.
			Cursor schedules = FMDatabase.getDatabase(this)
				.rawQuery("SELECT title, schedules.serverId FROM sessions INNER JOIN schedules ON schedules.sessionId = sessions.rowId INNER JOIN sessionPapers ON sessionPapers.sessionServerId = sessions.serverId WHERE paperServerId = ?",
						new String [] { abstractServerId });
			boolean hasSessions = false;
			while (schedules.moveToNext()) {
				tpl.assign("SESSIONNAME", schedules.getString(0));
				tpl.assign("SESSIONURL", getString(R.string.fm_shortcode) + "://event?event=" + schedules.getString(1));
				tpl.parse("main.sessions.session");
				hasSessions = true;
			}
			schedules.close();
			if (hasSessions) {
				tpl.parse("main.sessions");
			}
			// Only reached if every step above succeeded; the first exception skips the rest of
			// the page. A body download under way finishes the page when it ends.
			if (abd == null) {
				finishParsingTemplate();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		abs.close();
	}

	@Override
	public void onPause() {
		super.onPause();
		DownloadsManager.removeListener(this);
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Prefix checks run in order, and anything unmatched falls through to the base handling.
		if (url.startsWith(getString(R.string.fm_shortcode) + "://toggleBookmark")) {
			toggleBookmark();
			return true;
		}
		
		if (url.startsWith(getString(R.string.fm_shortcode) + "://toggleVisit")) {
			toggleVisited();
			return true;
		}
		
		// Speaker links are consumed without further handling
		if (url.startsWith(getString(R.string.fm_shortcode) + "://speaker?speaker=")) {
			return true;
		}
		
		if ((abstractURL != null) && url.equals(abstractURL)) {
			// The URL is appended unencoded after paper?url=.
			FMUriLauncher.launchUri(this, Uri.parse(getString(R.string.fm_shortcode) + "://paper?url=" + url));
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	/**
	 * The index is ignored, so any press toggles the bookmark.
	 */
	public void onItemPressed(ActionBar actionBar, int index) {
		toggleBookmark();
	}

	public void downloadsChanged() {
		
	}

	private static String htmlEncode(String value) {
		// Null becomes "", so a missing speaker field renders empty.
		return value == null ? "" : TextUtils.htmlEncode(value);
	}

	private boolean connectivityCheck() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        // True only when an active network exists and reports itself both connected and available.
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
        	return true;
        }
        return false;
    }

	/**
	 * Reads the state back after toggling rather than assuming it flipped, then syncs the
	 * action-bar icon and the page's #bookmark class. The script calls $, which the loaded page
	 * has to define.
	 */
	public void toggleBookmark() {
		UserDatabase.toggleAbstractBookmark(this, name, abstractServerId);
		if (UserDatabase.isAbstractBookmarked(this, abstractServerId)) {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
			webView.loadUrl("javascript:$('#bookmark').addClass('bookmarked');");
		} else {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);
			webView.loadUrl("javascript:$('#bookmark').removeClass('bookmarked');");
		}
	}

	/**
	 * Follows the same pattern as toggleBookmark for the #visited element, without an action-bar
	 * icon.
	 */
	public void toggleVisited() {
		UserDatabase.toggleAbstractVisit(this,  abstractServerId);
		if (UserDatabase.isAbstractVisited(this, abstractServerId)) {
			webView.loadUrl("javascript:$('#visited').addClass('visited');");
		} else {
			webView.loadUrl("javascript:$('#visited').removeClass('visited');");
		}
	}
	
	/**
	 * Takes [serverId, cached body, body checksum] and yields the body to show.
	 */
	private class AbstractBodyDownload extends AsyncTask<ArrayList<String>, Void, String> {
		
		Context ctx;
		
		public AbstractBodyDownload(Context ctx) {
			this.ctx = ctx;
		}

		/**
		 * Runs off the UI thread, so it only reads the parameters and the database and leaves the
		 * template alone.
		 */
		@Override
		protected String doInBackground(ArrayList<String>... params) {
			String data = "";
			
			String serverId = params[0].get(0);
			String originalBody = params[0].get(1);
			String bodyCRC32 = params[0].get(2);
			
			// The checksum lets the server answer "match" without sending the body again.
			String urlString = SyncEngine.serverURL(ctx, "http://m.app-backend.example/")
				+ SyncEngine.abbreviation(AbstractDetail.this)
				+ "/abstract_body_on_demand?id=" + serverId
				+ "&body_crc32=" + bodyCRC32;
			
			HttpURLConnection con = null;

			try {
				final URL url = new URL(urlString);
				con = (HttpURLConnection) url.openConnection();
				// Connect waits up to 30 s and each read up to 60 s; a timeout lands in the catch
				// and falls back to the cached body.
				con.setConnectTimeout(30000);
				con.setReadTimeout(60000);
				con.setRequestMethod("GET");

				con.addRequestProperty("Content-Type", "application/json");
				con.setDoInput(true);
				
				con.connect();
				
				StringBuilder sb = new StringBuilder();

				BufferedReader br = new BufferedReader(new InputStreamReader(
						con.getInputStream(), "UTF-8"));

				String tempString = null;
				// Lines are rejoined with '\n', which JSONObject skips as whitespace.
				while ((tempString = br.readLine()) != null) {
					sb.append(tempString);
					sb.append('\n');
				}
				br.close();
				data = sb.toString();
				JSONObject obj = new JSONObject(data);
				// On "no match" the new body and checksum are stored, so the next request can
				// match. "match" returns the cached body. Any other status yields "", and a network
				// or parse error the cached body.
				if (obj.getString("status").equals("no match")) {
					String newBodyCRC32 = obj.getString("new_body_crc32");
					originalBody = obj.getString("body");
					// The update is keyed by serverId, not rowid.
					FMDatabase.getDatabase(ctx).execSQL("UPDATE papers SET bodyCRC32 = ?, body = ? WHERE serverId = ?", new String [] { newBodyCRC32, originalBody, serverId });
					return originalBody;
				} else if (obj.getString("status").equals("match")) {
					return originalBody;
				}				
			} catch (Exception e) {
				e.printStackTrace();
				UserDatabase.logAction(ctx, "Error downloading abstract body", serverId);
				return originalBody;
			} finally {
				// Runs on every return path, including the successful ones.
				if (con != null) {
					con.disconnect();
				}
			}
			return "";
		}

		/**
		 * Runs on the UI thread, so the template can be touched here. finishParsingTemplate runs
		 * whatever the result, completing the page that onCreate left open.
		 */
		@Override
		protected void onPostExecute(String abstractBody) {
			// A blank result leaves the body out.
			if ((abstractBody != null) && (abstractBody.trim().length() > 0)) {
			    Spannable spDescription = new SpannableString(Html.fromHtml(Utils.convertPlainTextToHtml(ctx, abstractBody)));
				Linkify.addLinks(spDescription, Linkify.WEB_URLS);
			    Linkify.addLinks(spDescription, Pattern.compile("(" + getString(R.string.fm_shortcode) + "://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|])"), null, null, null);					
			    String fixedDescription = Html.toHtml(spDescription);
				tpl.assign("BODYTEXT", fixedDescription);
				tpl.parse("main.bodytext");
			}
			finishParsingTemplate();
		}
	}
}
