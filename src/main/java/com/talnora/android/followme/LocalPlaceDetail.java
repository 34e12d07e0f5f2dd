/*
 * Shows one local place, found by the rowid in the "id" extra, as themed HTML in a WebView plus an
 * optional map pin. The page comes from a JSON theme whose header, localPlace body and footer form
 * a jtpl template. assignAttribute adds one labelled row per present field before the outer blocks
 * are parsed. Links in the page go to shouldOverrideUrlLoading, which sends location links to a
 * map search on the address and everything else to FMUriLauncher. The address, language and title
 * fields are static, so all instances share them.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.ArrayList;
import java.util.Iterator;

import net.sf.jtpl.Template;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class LocalPlaceDetail extends TimedActivity implements TranslationInterface
{
	long id;
	Template tpl;
	/**
	 * Set only when the place has an address; read when a location link is tapped.
	 */
	static String address;
	static String language;
	static String placeTitle;
	
	Context ctx = this;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_place);
        
        setTimedAction("Local Place");
        ResourceProxy resourceProxy = new DefaultResourceProxyImpl(this);
        
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setText(SyncEngine.localizeString(this, "Local Place"));
        
        WebView webView = (WebView) findViewById(R.id.webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebViewClient(new LocalPlaceWebViewClient());

		Bundle extras = getIntent().getExtras();
		id = extras.getLong("id");
		SharedPreferences sharedPrefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
		language = sharedPrefs.getString("language", null);

		SQLiteDatabase db = FMDatabase.getDatabase(this);
		
		Cursor place = db.query("localPlaces", new String[] {"name", "description", "website", "address", "latitude", "longitude", "rowid", "serverId", "phone"}, "rowid = ?", new String[] { Long.toString(id)}, null, null, null);
		// The rowid is expected to match one row. The cursor stays open until the map has read its
		// columns at the end.
		place.moveToNext();
		
		// The server id, not the rowid, is handed to setTimedId.
		setTimedId(place.getString(7));
		
		try {
			JSONObject tplSource = new JSONObject(SyncEngine.localizeString(this, "CopernicusTheme"));
			
			String footer = tplSource.getString("footer");
			String css = tplSource.getString("css");
			JSONObject templates = tplSource.getJSONObject("templates");
			String header = tplSource.getString("header");
			String body = templates.getString("localPlace");
			String src = header + body + footer;
			// Each resource key appears as [[key]] in the markup and CSS and is replaced with a
			// file URL to its local copy.
			Iterator<String> iter = tplSource.getJSONObject("resources").keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String newUrl = "file:///" + SyncEngine.getThemeResourceURL(this, key);
				
				src = src.replace("[["+key+"]]", newUrl);
				css = css.replace("[["+key+"]]", newUrl);
			}

			// Below API level 14, icon classes are removed and pseudo-element icons are hidden.
			if (Build.VERSION.SDK_INT < 14) {
				src = src.replaceAll("(class=\"icon.*\")", "");
				css = css.replaceAll("(\\.icon-right:before.*)", "");
				css += ".table a:after, .list a:after, .btn-accordion:after, [class*=\" icon-\"]:before, [class*=\" icon-\"], [class^=\"icon-\"]:before {display: none;}";
			}
			
			tpl = new Template(src);
			tpl.assign("CSS", css);
			
			// The name may be replaced by a translation for the saved language; it is also reused
			// as the map pin's snippet.
			placeTitle = getTranslation("name", place.getString(0));
			assignAttribute("Title", htmlText(placeTitle));
			if(!place.isNull(2) && place.getString(2).length() > 0) {
				String website = htmlText(place.getString(2));
				assignAttribute("Website", "<a href=\"http://"+website+"\">"+website+"</a>");
			}
			if(!place.isNull(8) && place.getString(8).length() > 0) {
				String phone = htmlText(place.getString(8).trim());
				assignAttribute("Phone", "<a href=\"tel://"+phone+"\">"+phone+"</a>");
			}
			if(!place.isNull(3) && place.getString(3).length() > 0) {
				address = place.getString(3);
				// The link carries only the rowid; the tap handler uses the static address
				// instead.
				assignAttribute("Address", "<a href=\"location://"+Long.toString(id)+"\">"+htmlText(address)+"</a>");
			}
			if(!place.isNull(1) && place.getString(1).length() > 0) {
				tpl.assign("DESCRIPTION", place.getString(1));
				tpl.parse("main.description");
			}
			
			// Parsed after every row and the optional description, so those are included in the
			// output.
			tpl.parse("main.attributes");
			tpl.parse("main");
			
			webView.getSettings().setJavaScriptEnabled(true);
			// No base URL is given, so resources load only through the absolute file URLs
			// substituted above.
			webView.loadDataWithBaseURL(null, tpl.out(), "text/html", "UTF-8", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		CustomMapView mapView = (CustomMapView) findViewById(R.id.mapview);
		
		// The map is hidden when either coordinate is missing.
		if (place.isNull(4) || place.isNull(5)) {
			mapView.setVisibility(View.GONE);
		} else { 
			mapView.setBuiltInZoomControls(true);
			mapView.getController().setZoom(15);
			mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
	
			ArrayList<OverlayItem> mapOverlayItems = new ArrayList<OverlayItem>();
			Drawable drawable = getResources().getDrawable(R.drawable.androidmarker);
			
			// GeoPoint here takes microdegrees, so latitude 48.8566 becomes 48856600.
			GeoPoint point = new GeoPoint((int)(place.getFloat(4) * 1E6), (int)(place.getFloat(5) * 1E6));
			mapView.getController().setCenter(point);
	
			// The description is the pin's title and the place name its snippet, so the tap dialog
			// below shows the name as heading and the description as message.
			OverlayItem pin = new OverlayItem(place.getString(1), placeTitle, point);
		
			mapOverlayItems.add(pin);
			
			ItemizedIconOverlay<OverlayItem> itemizedOverlay = new ItemizedIconOverlay<OverlayItem>(mapOverlayItems, drawable, 
					new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
	
						public boolean onItemSingleTapUp(int index, OverlayItem item) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
							builder.setTitle(item.getSnippet());
							builder.setMessage(item.getTitle());
							builder.show();
							return true;
						}
						public boolean onItemLongPress(int index, OverlayItem item) {
							return false;
						}
					}, resourceProxy);
			
			mapView.getOverlays().add(itemizedOverlay);
				
			mapView.invalidate();
	    }
		place.close();
    }
    
    private static String htmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
    }
    
    private void assignAttribute(String attrName, String attrValue) {
		tpl.assign("ATTRIBUTENAME", SyncEngine.localizeString(this, attrName));
		tpl.assign("ATTRIBUTEVALUE", attrValue);
		tpl.parse("main.attributes.row");
    }
    
    public class LocalPlaceWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The activity's handler always returns true, so every link is handled by the app and
			// never loaded in the WebView.
			return LocalPlaceDetail.this.shouldOverrideUrlLoading(view, url) || super.shouldOverrideUrlLoading(view, url);
		}
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		// Location links open a Google Maps search on the URI-encoded address.
		if (uri.getScheme().equals("location")) {
			uri = Uri.parse("http://maps.google.com/maps?q=" + Uri.encode(address));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else {
			FMUriLauncher.launchUri(this, Uri.parse(url));
		}
		return true;
	}

	@Override
	public String getTranslation(String fieldName, String defaultValue) {
		// Looks the field up by this place's rowid and the language read in onCreate.
		return Utils.getPlaceTranslation(this, fieldName, defaultValue, language, Long.toString(id));
	}
}
