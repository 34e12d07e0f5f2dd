/*
 * Sets up each themed screen as an ActionBar above a WebView, then builds its template from the
 * CopernicusTheme JSON. The header, the named template and the footer are joined, and [[key]]
 * markers in the page and the CSS become local file URLs of theme resources. Subclasses assign
 * values to tpl and call finishParsingTemplate, which renders the page, loads it and starts a
 * fresh template. Each tapped link goes to the overridable shouldOverrideUrlLoading and falls
 * through to FMUriLauncher when that returns false.
 */
package com.talnora.android.followme;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.Iterator;

import net.sf.jtpl.Template;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page filled from one template of the CopernicusTheme and shown in a web view under the
 * screen's ActionBar. Links in the page come to shouldOverrideUrlLoading; those it leaves
 * unhandled open through FMUriLauncher.
 */
public class FMTheme extends TimedActivity {
	protected Template tpl;
	protected ActionBar actionBar;
	protected WebView webView;
	/**
	 * Kept so every new template starts from the same source and CSS; both stay empty if reading
	 * the theme failed before they were set.
	 */
	private String source = "";
	private String css = "";

	protected void onCreate(Bundle savedInstanceState, String templateName) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		actionBar = new ActionBar(this);
		actionBar.setId(R.id.action_bar);
		actionBar.setTextColor(Color.WHITE);
		layout.addView(actionBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		webView = new WebView(this);
		// Height 0 with weight 1 makes the web view fill whatever space the action bar leaves.
		layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!FMTheme.this.shouldOverrideUrlLoading(view, url)) {
					FMUriLauncher.launchUri(FMTheme.this, Uri.parse(url));
				}
				// Always true, so the web view never navigates by itself and every link passes
				// through the code above.
				return true;
			}
		});

		try {
			JSONObject theme = new JSONObject(SyncEngine.localizeString(this, "CopernicusTheme"));
			// A missing key throws and ends the build there, leaving whatever was set so far.
			source = theme.getString("header") + theme.getJSONObject("templates").getString(templateName) + theme.getString("footer");
			css = theme.getString("css");
			Iterator<String> keys = theme.getJSONObject("resources").keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String url = "file:///" + SyncEngine.getThemeResourceURL(this, key);
				source = source.replace("[[" + key + "]]", url);
				css = css.replace("[[" + key + "]]", url);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		newTemplate();
	}

	private void newTemplate() {
		tpl = new Template(source);
		// CSS is assigned at creation, so every rebuilt template carries it.
		tpl.assign("CSS", css);
	}

	/**
	 * Parses main, shows the page and leaves a fresh template for the next build.
	 */
	protected void finishParsingTemplate() {
		tpl.parse("main");
		webView.loadDataWithBaseURL(null, tpl.out(), "text/html", "UTF-8", null);
		// Starts a fresh template, because the parsed one keeps its output; a subclass can then
		// rebuild the page, for example after a change.
		newTemplate();
	}

	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// By default every link is launched and counted as handled. Subclasses catch their own
		// links and pass the rest to this method.
		FMUriLauncher.launchUri(this, Uri.parse(url));
		return true;
	}
}
