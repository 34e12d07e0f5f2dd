/*
 * Shows live coupon ads as a list of banner images and handles a tap on one. Tapping an ad opens
 * it full screen when it has a landing page URL; otherwise it opens the linked exhibitor, found by
 * matching the ad's exhibitorId to an exhibitor's serverId. The ads query supplies the rowid as
 * _id, which becomes the id passed to onItemClick.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.HashMap;

public class SpecialOffers extends TimedListActivity implements AdapterView.OnItemClickListener {

	/**
	 * Returns null when there is no live coupon, so callers get no intent to start.
	 */
	public static Intent handleSpecialOffersAction(Context ctx, HashMap<String, String> parameters) {
		if (AdEngine.queryHasResults(ctx, "SELECT rowid FROM ads WHERE type = 'coupon' AND live <> 0 LIMIT 1", null)) {
			return new Intent(ctx, SpecialOffers.class);
		}
		return null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Special Offers");
		setContentView(R.layout.exhibitors_list);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Special Offers"));
		actionBar.removeRightButtons();

		TextView nothing = (TextView) findViewById(android.R.id.empty);
		nothing.setText(SyncEngine.localizeString(this, "emptyAds", "There are no special offers currently available"));
		
		EditText et = (EditText) findViewById(R.id.searchText);
		// The shared list layout includes a search field, which this screen hides.
		et.setVisibility(View.GONE);
		
		SQLiteDatabase db = AdEngine.getDatabase(this);
		// _id is needed by the cursor adapter; column 1, bannerImageURL, is read by position in
		// getView.
		Cursor ads = db.rawQuery("SELECT rowid as _id, bannerImageURL FROM ads WHERE type = 'coupon' AND live <> 0", null);
		
		SpecialOfferListAdapter adapter = new SpecialOfferListAdapter(
				this,
				R.layout.special_offer_list_row,
				ads,
				new String[] { "bannerImageURL" },
				new int[] { R.id.textView1 });
		
		setListAdapter(adapter);
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// id is the ad's rowid, supplied through the _id column.
		Cursor ad = AdEngine.getDatabase(this).rawQuery("SELECT landingPageURL, exhibitorId FROM ads WHERE rowid = ?", new String[] { Long.toString(id) });
		if (ad.moveToFirst()) {
			// A landing page URL takes precedence; the exhibitor link is tried only when that URL
			// is null or empty.
			if (ad.getString(0) != null && ad.getString(0).length() > 0) {
				Intent i = new Intent(this, FullScreenAdView.class);
				i.putExtra("ad", id);
				startActivity(i);
		    } else if (ad.getString(1) != null && ad.getString(1).length() > 0) {
		    	Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery("SELECT rowId FROM exhibitors WHERE serverId = ?", new String[] { ad.getString(1) });
		    	// With no matching exhibitor, or neither field set, the tap does nothing.
		    	if (exhibitor.moveToFirst()) {
			    	Intent i = new Intent(this, ExhibitorDetail.class);
			    	i.putExtra("id", exhibitor.getLong(0));
			    	startActivity(i);
		    	}
		    	exhibitor.close();
		    }
		}
		ad.close();
	}
	
	private static class SpecialOfferListAdapter extends SimpleCursorAdapter {

		public SpecialOfferListAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to) {
			super(ctx, layout, c, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    // super.getView moves the shared cursor to this position, so getCursor() now reads
		    // this row's banner URL.
		    View view = super.getView(position, convertView, parent);
		    Cursor c = getCursor();
		    ImageView image = (ImageView) view.findViewById(R.id.imageView1);
		    image.setAdjustViewBounds(true);
		    // The image is loaded from the cached URL for each row view that is bound.
		    image.setImageBitmap(ImageCaching.imageForURL(view.getContext(), c.getString(1), true));
		    return view;
		 }
	}
}
