package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpecialOffersTest {

	@Test
	public void listsLiveCouponsAndOpensTheirPages() {
		HashMap<String, String> none = new HashMap<String, String>();
		Show.ad("ads", "type", "banner", "live", 1, "landingPageURL", "http://ads.example/b");
		Show.ad("ads", "type", "coupon", "live", 0, "landingPageURL", "http://ads.example/old");
		assertNull(SpecialOffers.handleSpecialOffersAction(Show.ctx(), none));

		long landing = Show.ad("ads", "type", "coupon", "live", 1, "landingPageURL", "http://ads.example/c1");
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
}
