/*
 * Tests the special offers list built from the ad database: which ads it shows, where a tap leads
 * and how a banner is taken from the image cache.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.talnora.android.followme.fipcongress2013.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SpecialOffersTest {

	@Test
	public void listsLiveCouponsAndOpensTheirPages() {
		HashMap<String, String> none = new HashMap<String, String>();
		Show.ad("ads", "type", "banner", "live", 1, "landingPageURL", "http://ads.example/b");
		Show.ad("ads", "type", "coupon", "live", 0, "landingPageURL", "http://ads.example/old");
		// A live banner and a coupon with live 0 are not enough, so the route is null and no
		// screen opens.
		assertNull(SpecialOffers.handleSpecialOffersAction(Show.ctx(), none));

		long landing = Show.ad("ads", "type", "coupon", "live", 1, "landingPageURL", "http://ads.example/c1");
		// Live coupons are listed in insertion order. One with a landing page opens
		// FullScreenAdView with its ad rowid, and one with an exhibitorId opens ExhibitorDetail
		// with the rowid of the exhibitor whose serverId matches.
		Show.ad("ads", "type", "coupon", "live", 1, "exhibitorId", "e1");
		long acme = Show.fm("exhibitors", "serverId", "e1", "name", "Acme Pharma");
		Intent route = SpecialOffers.handleSpecialOffersAction(Show.ctx(), none);
		SpecialOffers offers = Robolectric.buildActivity(SpecialOffers.class, route).setup().get();
		ListView list = offers.getListView();
		assertEquals(2, list.getAdapter().getCount());

		Show.click(list, 0);
		Intent ad = shadowOf(offers).getNextStartedActivity();
		assertEquals(FullScreenAdView.class.getName(), ad.getComponent().getClassName());
		assertEquals(landing, ad.getLongExtra("ad", 0));
		Show.click(list, 1);
		Intent exhibitor = shadowOf(offers).getNextStartedActivity();
		assertEquals(ExhibitorDetail.class.getName(), exhibitor.getComponent().getClassName());
		assertEquals(acme, exhibitor.getLongExtra("id", 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsACachedBanner() throws Exception {
		String url = "http://ads.example/banner.png";
		// Native graphics mode makes the PNG hold real pixels. The url is never served, so a
		// 60-pixel-wide drawable can only come from this file at the path fileForURL gives.
		File cached = ImageCaching.fileForURL(Show.ctx(), url);
		cached.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(cached);
		Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Show.ad("ads", "type", "coupon", "live", 1, "bannerImageURL", url);
		ListView list = Robolectric.buildActivity(SpecialOffers.class).setup().get().getListView();
		ImageView banner = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imageView1);
		assertEquals(60, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
	}
}
