/*
 * Opens one ad's landing page full screen, looking the ad up by the rowid in the "ad" extra, and
 * records the view under "Special Offer" with the ad's serverId.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an ad's landing page in a web view that fills the screen.
 */
public class FullScreenAdView extends TimedActivity {
	WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the status bar so the page gets the whole screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this view rather than handing them to
		// a browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		setTimedAction("Special Offer");

		// The ad extra is the ads rowid.
		Cursor ad = AdEngine.getDatabase(this).rawQuery("SELECT landingPageURL, serverId FROM ads WHERE rowid = ?",
				new String[] { Long.toString(getIntent().getExtras().getLong("ad")) });
		// With no ad at that rowid, the page stays blank and no timed id is set.
		if (ad.moveToFirst()) {
			setTimedId(ad.getString(1));
			webView.loadUrl(ad.getString(0));
		}
		ad.close();
	}
}
