/*
 * Acts as the home screen. onCreate builds the menu at once and starts SyncTask when Prefs has no
 * lastSync or the force_sync extra is set. When the sync ends, the menu is rebuilt so that titles
 * and the unread-alert count come from the new data. onResume also rebuilds the menu when
 * something has set alertsUpdated. A tap turns the row's action into a link for FMUriLauncher.
 */
package com.talnora.android.followme;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.talnora.android.followme.fipcongress2013.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: syncs the show when it never has, or when the intent says force_sync, and shows the
 * home menu, whose entries open their sections through FMUriLauncher.
 */
public class LaunchScreen extends TimedListActivity implements AdapterView.OnItemClickListener {
	/**
	 * ACTIONS and TITLES run in parallel, and onItemClick uses the row position as their shared
	 * index, so both must keep the same order and length.
	 */
	static final String[] ACTIONS = { "events", "speakers", "abstracts", "exhibitors", "people", "alerts", "leads", "library", "localPlaces", "specialOffers", "myProfile" };
	static final String[] TITLES = { "Events", "Speakers", "Abstracts", "Exhibitors", "People", "Alerts", "Leads", "Library", "Local Places", "Special Offers", "My Profile" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Launch");
		setContentView(R.layout.leads_list);
		((ActionBar) findViewById(R.id.action_bar)).setText(getString(R.string.app_name));
		ListUtils.init(this);
		getListView().setOnItemClickListener(this);
		showMenu();

		Bundle extras = getIntent().getExtras();
		// SyncEngine.sync writes lastSync only on success, so after a failed sync the next launch
		// tries again.
		if (!getSharedPreferences("Prefs", MODE_PRIVATE).contains("lastSync") || (extras != null && extras.getBoolean("force_sync"))) {
			new SyncTask().execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
		if (prefs.getBoolean("alertsUpdated", false)) {
			// The flag is cleared before the rebuild, so each update causes exactly one rebuild.
			prefs.edit().putBoolean("alertsUpdated", false).commit();
			showMenu();
		}
	}

	void showMenu() {
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < ACTIONS.length; i++) {
			String title = SyncEngine.localizeString(this, TITLES[i]);
			// Only the Alerts entry shows a count: three unread alerts give "Alerts (3)", and zero
			// shows the plain title.
			int unread = ACTIONS[i].equals("alerts") ? SyncEngine.unreadAlerts(this).size() : 0;
			entries.add(unread > 0 ? title + " (" + unread + ")" : title);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Example: position 1 builds "<shortcode>://speakers", which FMUriLauncher routes to the
		// speakers section.
		FMUriLauncher.launchUri(this, Uri.parse(getString(R.string.fm_shortcode) + "://" + ACTIONS[position]));
	}

	private class SyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// The sync gets the application context, so the background work does not hold on to
			// this activity.
			return SyncEngine.sync(getApplicationContext());
		}

		@Override
		protected void onPostExecute(Boolean synced) {
			// The menu is rebuilt whether the sync succeeded or not.
			showMenu();
		}
	}
}
