/*
 * Covers local places: routing into categories, the grouped and searchable places list, and the
 * place detail with its map pin. The @Before method sets up three places, two of type Food with
 * different subtypes and one of type Culture, and keeps their row ids for every test.
 * LocalBusinesses.handleEventsAction picks the first screen from the map it is given, and each
 * following screen is built from the intent the previous one started.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalPlacesTest {
	/**
	 * Row ids of the three places, assigned again before each test.
	 */
	long bistro, cafe, museum;

	@Before
	public void places() {
		// Only this place has coordinates, an address, a website and a description; the detail
		// test depends on it for the pin and links, and the museum covers the no-map case.
		bistro = Show.fm("localPlaces", "serverId", "l1", "name", "Bistro Rhone", "type", "Food", "subtype", "French", "address", "1 Rue Neuve, Lyon",
				"website", "bistro.example", "phone", "04 78", "latitude", 45.76, "longitude", 4.83, "description", "Lunch menus");
		cafe = Show.fm("localPlaces", "serverId", "l2", "name", "Cafe Nord", "type", "Food", "subtype", "Cafe");
		museum = Show.fm("localPlaces", "serverId", "l3", "name", "Musee", "type", "Culture", "subtype", "Museum");
	}


	@Test
	public void categoriesLeadToPlacesGroupedByTypeAndSubtype() {
		// An empty map routes to LocalPlaceCategories, whose list then shows the two types.
		Intent route = LocalBusinesses.handleEventsAction(Show.ctx(), new HashMap<String, String>());
		assertEquals(LocalPlaceCategories.class.getName(), route.getComponent().getClassName());
		LocalPlaceCategories categories = Robolectric.buildActivity(LocalPlaceCategories.class, route).setup().get();
		ListView types = categories.getListView();
		assertEquals(2, types.getAdapter().getCount());
		// Position 1 is expected to be Food, so the types are listed as Culture then Food.
		Show.click(types, 1);
		Intent food = shadowOf(categories).getNextStartedActivity();
		assertEquals("Food", food.getStringExtra("type"));

		LocalBusinesses places = Robolectric.buildActivity(LocalBusinesses.class, food).setup().get();
		ListView list = places.getListView();
		// Four rows: a header for each subtype plus one place under each, with Food - Cafe first,
		// so the bistro sits at position 3 under Food - French.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Food - Cafe", list.getAdapter().getItem(0));
		assertEquals("Bistro Rhone", Show.title(list, 3));
		Show.click(list, 3);
		assertEquals(bistro, shadowOf(places).getNextStartedActivity().getLongExtra("id", 0));
	}

	@Test
	public void aTypeWithSeveralSubtypesLeadsToCategoriesAndAnUnknownOneToPlaces() {
		HashMap<String, String> type = new HashMap<String, String>();
		type.put("type", "Food");
		// Food has two subtypes and routes to categories; Sports has no places and routes straight
		// to the places list.
		assertEquals(LocalPlaceCategories.class.getName(), LocalBusinesses.handleEventsAction(Show.ctx(), type).getComponent().getClassName());
		type.put("type", "Sports");
		assertEquals(LocalBusinesses.class.getName(), LocalBusinesses.handleEventsAction(Show.ctx(), type).getComponent().getClassName());
	}

	@Test
	public void aSearchWithNoMatchEmptiesTheList() {
		LocalBusinesses places = Robolectric.buildActivity(LocalBusinesses.class, new Intent().putExtra("type", "Food")).setup().get();
		EditText search = (EditText) places.findViewById(R.id.searchText);
		// Cafe matches one place, giving its header and its row; zzz matches nothing and must
		// leave no stray header behind.
		search.setText("Cafe");
		assertEquals(2, places.getListView().getAdapter().getCount());
		search.setText("zzz");
		assertEquals(0, places.getListView().getAdapter().getCount());
	}

	@Test
	public void detailShowsThePlaceItsPinAndAddressLink() {
		LocalPlaceDetail detail = Robolectric.buildActivity(LocalPlaceDetail.class, new Intent().putExtra("id", bistro)).setup().get();
		WebView web = (WebView) detail.findViewById(R.id.webview);
		String page = Show.page(web);
		assertTrue(page, page.contains("<th>Title</th><td>Bistro Rhone</td>"));
		assertTrue(page, page.contains("<a href=\"http://bistro.example\">"));
		assertTrue(page, page.contains("<a href=\"location://" + bistro + "\">1 Rue Neuve, Lyon</a>"));
		assertTrue(page, page.contains("Lunch menus"));

		CustomMapView map = (CustomMapView) detail.findViewById(R.id.mapview);
		assertEquals(View.VISIBLE, map.getVisibility());
		// Scans the map's overlays for the icon overlay; if there is none, pins stays null and the
		// next line throws.
		ItemizedIconOverlay<?> pins = null;
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof ItemizedIconOverlay) {
				pins = (ItemizedIconOverlay<?>) overlay;
			}
		}
		assertEquals("Bistro Rhone", pins.getItem(0).getSnippet());
		// Points are held in millionths of a degree, so dividing by 1E6 gives degrees back, for
		// example 45760000 / 1E6 = 45.76.
		assertEquals(45.76, pins.getItem(0).getPoint().getLatitudeE6() / 1E6, 0.001);
		assertEquals(4.83, pins.getItem(0).getPoint().getLongitudeE6() / 1E6, 0.001);

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "location://" + bistro);
		Intent maps = shadowOf(detail).getNextStartedActivity();
		// The address is URL-encoded into the maps query, with spaces as %20 and the comma as %2C.
		assertEquals("http://maps.google.com/maps?q=1%20Rue%20Neuve%2C%20Lyon", maps.getDataString());
	}

	@Test
	public void aPlaceWithoutCoordinatesHidesTheMap() {
		// The museum has no latitude or longitude, so the map view must be GONE.
		LocalPlaceDetail detail = Robolectric.buildActivity(LocalPlaceDetail.class, new Intent().putExtra("id", museum)).setup().get();
		assertEquals(View.GONE, detail.findViewById(R.id.mapview).getVisibility());
	}
}
