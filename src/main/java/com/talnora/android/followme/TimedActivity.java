/*
 * Times each showing of the screen: onResume stores the start on the elapsed-realtime clock, and
 * onPause logs the seconds since then, but only once a subclass has set an action.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.os.SystemClock;

/**
 * A screen whose every showing is logged, with its action, id and seconds shown, to the user's
 * action log.
 */
public class TimedActivity extends Activity {
	private String timedAction;
	private String timedId;
	private long shownAt;

	public void setTimedAction(String action) {
		timedAction = action;
	}

	public void setTimedId(String id) {
		timedId = id;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the
		// measured span holds even if the user resets the time.
		shownAt = SystemClock.elapsedRealtime();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (timedAction != null) {
			// Integer division drops the fraction, so a showing of 2.9 seconds logs 2.
			UserDatabase.logAction(this, timedAction, timedId, (SystemClock.elapsedRealtime() - shownAt) / 1000L);
		}
	}
}
