/*
 * Handles each incoming intent by asking SyncEngine.getNewestAlert for an alert and, when one
 * comes back, posting a notification built from its title and description. Tapping the
 * notification starts LaunchScreen with force_sync set to true. IntentService runs these calls one
 * at a time on its worker thread.
 */
package com.talnora.android.followme;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.talnora.android.followme.fipcongress2013.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertService extends IntentService {
	public AlertService() {
		super("Follow Me Alerter");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		JSONObject alert = SyncEngine.getNewestAlert(this);
		if (alert != null) {
			try {
				// The notification's timestamp is set five seconds after the current time.
				Notification not = new Notification(R.drawable.icon, "New Alert from " + getString(R.string.app_name), System.currentTimeMillis() + 5000);
				NotificationManager manager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
				Intent i = new Intent(this, LaunchScreen.class);
				i.putExtra("force_sync", true);
				// The activity is started from a service context through a PendingIntent, so it
				// needs FLAG_ACTIVITY_NEW_TASK.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// A missing title throws JSONException, and the alert is dropped without a
				// notification; an alert without a description comes with an empty one.
				not.setLatestEventInfo(this, alert.getString("title"), alert.getString("description"), PendingIntent.getActivity(this, 0, i, 0));
				not.defaults = Notification.DEFAULT_ALL;
				// Plain assignment leaves FLAG_AUTO_CANCEL as the only flag, so the notification
				// is removed when tapped.
				not.flags = Notification.FLAG_AUTO_CANCEL;
				// The ID is always 0, so a newer alert replaces the shown notification instead of
				// adding a second one.
				manager.notify(0, not);
			} catch (JSONException e) { }
		}
	}
}
