/*
 * Keeps a shared list of download listeners, guarded by the class lock, from which screens remove
 * themselves.
 */
package com.talnora.android.followme;

import java.util.ArrayList;
import java.util.List;

/**
 * Screens that listen for changes to the downloads.
 */
public class DownloadsManager {
	public interface DownloadListener {
		void downloadsChanged();
	}

	private static final List<DownloadListener> listeners = new ArrayList<DownloadListener>();

	public static synchronized void removeListener(DownloadListener listener) {
		// Removing a listener that is not in the list changes nothing.
		listeners.remove(listener);
	}
}
