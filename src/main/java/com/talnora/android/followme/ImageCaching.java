/*
 * Caches remote images on disk. fileForURL maps each URL to a fixed file under files/images, named
 * by the URL's MD5. Readers call localURLForURL or imageForURL, which only check the disk and,
 * when asked, queue cacheURL. All downloads share one single-thread executor, so they run one at a
 * time.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps one file per image URL in the app's files and downloads missing ones in the background.
 */
public class ImageCaching {
	public interface Delegate {
		void imageCached(String path);
	}

	/**
	 * With one worker, downloads run in the order they were queued, so a second request for the
	 * same URL finds the file the first one wrote and does not fetch it again.
	 */
	private static final ExecutorService downloads = Executors.newSingleThreadExecutor();

	static File fileForURL(Context ctx, String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			// The 128-bit digest is written as 32 lowercase hex digits, zero-padded, so the same
			// URL always gives the same file name.
			return new File(new File(ctx.getFilesDir(), "images"), String.format("%032x", new BigInteger(1, digest)));
		} catch (Exception e) {
			// MD5 and UTF-8 are always available on Android, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Downloads an http(s) url into the cache, then tells the delegate, if any, on the main thread.
	 */
	public static void cacheURL(final Context ctx, final String url, final Delegate delegate) {
		// Only http and https, in any letter case, are fetched; null and other schemes are
		// ignored, and the delegate is never called for them.
		if (url == null || !url.matches("(?i)https?://.*")) {
			return;
		}
		final File file = fileForURL(ctx, url);
		downloads.execute(new Runnable() {
			public void run() {
				try {
					if (!file.exists()) {
						file.getParentFile().mkdirs();
						// The download goes to a ".part" file that is renamed only when complete,
						// so exists() checks never see a half-written file under the final name.
						File part = new File(file.getPath() + ".part");
						OutputStream out = new FileOutputStream(part);
						SyncEngine.copy(new URL(url).openStream(), out);
						out.close();
						part.renameTo(file);
					}
					// The delegate is called even when the file already existed and nothing was
					// downloaded.
					if (delegate != null) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								delegate.imageCached(file.getAbsolutePath());
							}
						});
					}
				} catch (Exception e) {
					// After a failed download the delegate is not called.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The cached file of url, or null when it is not cached; cacheIfMissing starts its download.
	 */
	public static Uri localURLForURL(Context ctx, String url, boolean cacheIfMissing) {
		File file = cachedFile(ctx, url, cacheIfMissing);
		return file == null ? null : Uri.fromFile(file);
	}

	public static Bitmap imageForURL(Context ctx, String url, boolean cacheIfMissing) {
		File file = cachedFile(ctx, url, cacheIfMissing);
		// The file is decoded on the caller's thread; a file BitmapFactory can't decode also gives
		// null.
		return file == null ? null : BitmapFactory.decodeFile(file.getPath());
	}

	private static File cachedFile(Context ctx, String url, boolean cacheIfMissing) {
		// A null or empty url returns early, before hashing, because fileForURL can't hash null.
		if (url == null || url.length() == 0) {
			return null;
		}
		File file = fileForURL(ctx, url);
		if (file.exists()) {
			return file;
		}
		if (cacheIfMissing) {
			cacheURL(ctx, url, null);
		}
		return null;
	}
}
