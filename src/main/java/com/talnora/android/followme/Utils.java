/*
 * Static helpers for display text, translations and photos. The three translation wrappers each
 * fix an object type and share one lookup in the translations table, falling back to the caller's
 * value. The bitmap helpers shrink an image and turn it upright from its EXIF orientation, each
 * returning the same bitmap untouched when there is nothing to change.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;

import java.io.InputStream;

public class Utils {

	/**
	 * Escapes the text for HTML and turns its line breaks into <br>.
	 */
	public static String convertPlainTextToHtml(Context ctx, String text) {
		if (text == null) {
			return "";
		}
		// Encoding first keeps the added <br> tags from being escaped; CRLF is folded to LF so no
		// carriage return stays before a <br>, e.g. "a\r\nb" becomes "a<br>b".
		return TextUtils.htmlEncode(text).replace("\r\n", "\n").replace("\n", "<br>");
	}

	public static String getExhibitorTranslation(Context ctx, String field, String defaultValue, String language, String id) {
		return getTranslation(ctx, "exhibitor", field, defaultValue, language, id);
	}

	public static String getAlertTranslation(Context ctx, String field, String defaultValue, String language, String id) {
		return getTranslation(ctx, "alert", field, defaultValue, language, id);
	}

	public static String getPlaceTranslation(Context ctx, String field, String defaultValue, String language, String id) {
		return getTranslation(ctx, "localPlace", field, defaultValue, language, id);
	}

	/**
	 * The field of the object (type and rowid) in language, else defaultValue.
	 */
	private static String getTranslation(Context ctx, String type, String field, String defaultValue, String language, String id) {
		// A null language or id skips the query entirely.
		if (language == null || id == null) {
			return defaultValue;
		}
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM translations WHERE type = ? AND objectId = ? AND language = ? AND field = ?",
				new String[] { type, id, language, field });
		// A row whose value is NULL also falls back to defaultValue.
		String value = c.moveToFirst() && !c.isNull(0) ? c.getString(0) : defaultValue;
		c.close();
		return value;
	}

	/**
	 * Scales the bitmap down, keeping its proportions, so that its longer side is at most max.
	 */
	public static Bitmap scaleImage(Bitmap bitmap, int max) {
		if (bitmap == null) {
			return null;
		}
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer <= max) {
			return bitmap;
		}
		// Multiplying before dividing keeps integer precision: 4000x3000 with max 1000 gives
		// 1000x750.
		return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * max / longer, bitmap.getHeight() * max / longer, true);
	}

	/**
	 * Turns the bitmap upright by the orientation that the image at uri records in its EXIF data.
	 */
	public static Bitmap autoRotateBitmap(Context ctx, Bitmap bitmap, Uri uri) {
		if (bitmap == null || uri == null) {
			return bitmap;
		}
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		try {
			// A uri with no scheme is read as a plain file path; any other goes through the
			// content resolver.
			InputStream in = uri.getScheme() == null ? new java.io.FileInputStream(uri.getPath()) : ctx.getContentResolver().openInputStream(uri);
			orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			in.close();
		} catch (Exception e) {
			return bitmap;
		}
		// Only the three plain rotations are handled; other orientation values map to 0 and leave
		// the image as is.
		int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
				: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
				: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// A 90 or 270 degree rotation swaps width and height in the new bitmap.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
