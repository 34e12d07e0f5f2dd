/*
 * Checks how in-app URIs with the fipcongress2013 scheme are routed by FMUriLauncher.launchUri,
 * and how other links tapped in a person's page are passed to the device. Each helper call
 * launches from a plain Activity and takes back the intent it started, so a null result means the
 * URI started nothing.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

	/**
	 * Returns the single intent the launch started, or null if none; taking it off the shadow
	 * keeps each call independent of the previous one.
	 */
	private static Intent launch(Activity from, String uri) {
		FMUriLauncher.launchUri(from, Uri.parse(uri));
		return shadowOf(from).getNextStartedActivity();
	}

	@Test
	public void theAppsOwnLinksOpenTheirScreens() {
		long session = Show.fm("sessions", "serverId", "se1", "title", "Opening");
		long schedule = Show.fm("schedules", "serverId", "sc1", "sessionId", session);
		long alert = Show.fm("conferenceAlerts", "serverId", "a1", "status", "Welcome");
		long speaker = Show.fm("speakers", "serverId", "s1", "name", "Ann Adams");
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();

		// Links name records by serverId; the detail intent must carry the matching local row id
		// returned during setup.
		Intent event = launch(from, "fipcongress2013://event?event=sc1");
		assertEquals(EventDetail.class.getName(), event.getComponent().getClassName());
		assertEquals(schedule, event.getLongExtra("id", 0));
		assertEquals(alert, launch(from, "fipcongress2013://alert?alert=a1").getLongExtra("id", 0));
		assertEquals(speaker, launch(from, "fipcongress2013://speaker?speaker=s1").getLongExtra("id", 0));
		assertEquals(Leads.class.getName(), launch(from, "fipcongress2013://leads").getComponent().getClassName());
		// A paper link opens the url parameter itself, unchanged, as the intent's data.
		assertEquals("http://papers.example/p.pdf", launch(from, "fipcongress2013://paper?url=http://papers.example/p.pdf").getDataString());
		// An alert serverId with no matching row starts nothing, just like an unknown host.
		assertNull(launch(from, "fipcongress2013://alert?alert=gone"));
		assertNull(launch(from, "fipcongress2013://unknown"));
	}

	@Test
	public void otherLinksInAPageAreViewedByTheDevice() {
		long ann = Show.fm("people", "serverId", "pe1", "name", "Ann Adams", "email", "ann@lyon.example", "phone", "555");
		PersonDetail page = Robolectric.buildActivity(PersonDetail.class, new Intent().putExtra("id", ann)).setup().get();
		WebView web = page.webView;
		// mailto, tel and http links must each produce an ACTION_VIEW intent whose data string is
		// exactly the link.
		for (String link : new String[] { "mailto:ann@lyon.example", "tel:555", "http://ann.example/" }) {
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
			Intent view = shadowOf(page).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(link, view.getDataString());
		}
	}
}
