/*
 * Static helpers that give list screens a shared look: a styled row layout, section headers and
 * title placement, and a themed header background. The header background comes from the theme's
 * bg-primary-img resource, which init pre-caches through ImageCaching, and it falls back to a file
 * in app storage.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.fipcongress2013.R;

import java.io.File;

public class ListUtils {

	public static void init(Context ctx) {
		String bgTheme = SyncEngine.getThemeResourceURL(ctx, "bg-primary-img");
		ImageCaching.cacheURL(ctx, bgTheme, null);
	}

	public static View getListLayout(Context ctx) {
		// Inflated without a parent, so the caller attaches the row; the minimum height of 50 is
		// in pixels, the text sizes in scaled pixels.
		RelativeLayout listLayout = (RelativeLayout) LayoutInflater.from(ctx).inflate(R.layout.generic_list_row, null);

		listLayout.setMinimumHeight(50);

		TextView listTitle = (TextView) listLayout.findViewById(R.id.list_complex_title);
		listTitle.setTextColor(ListUtils.getColorFromHex("#444444"));
		listTitle.setTextSize(18);
		listTitle.setTypeface(Typeface.DEFAULT_BOLD);
		TextView listCaption = (TextView) listLayout.findViewById(R.id.list_complex_caption);
		listCaption.setTextColor(ListUtils.getColorFromHex("#666666"));
		listCaption.setTextSize(14);
		listCaption.setTypeface(Typeface.DEFAULT);

		return listLayout;
	}

	/**
	 * A plain header view; setListSeparatorInActivity styles one that is already in an activity's
	 * layout.
	 */
	public static View getListSeparator(Context ctx) {
		return LayoutInflater.from(ctx).inflate(R.layout.alerts_list_header, null);
	}

	public static void setListSeparatorInActivity(Activity act) {
		TextView separatorLayout = (TextView) act.findViewById(R.id.list_header_title);
		separatorLayout.setTextSize(18);
		separatorLayout.setTypeface(Typeface.DEFAULT_BOLD);
		separatorLayout.setTextColor(ListUtils.getColorFromHex("#444444"));
		separatorLayout.setBackgroundDrawable(getListSeparatorImage(act));
	}

	public static Drawable getListSeparatorImage(Context ctx) {
		String filename = SyncEngine.getThemeResourceURL(ctx, "bg-primary-img");
		Drawable listImage = Drawable.createFromPath(filename);
		if (listImage == null) {
			// Fall back to the bundled light background
			File imgFile = new File(ctx.getFilesDir(), "light-bg.png");
			// Returns null if neither file decodes, which leaves the view with no background.
			listImage = Drawable.createFromPath(imgFile.getAbsolutePath());
		}

		return listImage;
	}

	/**
	 * Titles a browse screen of the abstract_categories layout: its bar, its "All ..." button and
	 * its list header.
	 */
	public static void setupBrowseScreen(Activity act, String title, String allTitle, String browseTitle) {
		((ActionBar) act.findViewById(R.id.action_bar)).setText(SyncEngine.localizeString(act, title));
		((TextView) act.findViewById(R.id.allAbstractsButton)).setText(SyncEngine.localizeString(act, allTitle));
		TextView browse = (TextView) act.findViewById(R.id.list_header_title);
		browse.setText(SyncEngine.localizeString(act, browseTitle));
		// The header gets the same themed background as the other separators.
		browse.setBackgroundDrawable(getListSeparatorImage(act));
	}

	public static int getColorFromHex(String hexColor) {
		// Accepts forms like "#444444" and throws IllegalArgumentException for text it cannot
		// parse.
		return Color.parseColor(hexColor);
	}

	public static TextView setTitleViewParams(TextView title) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
		// A zero value removes CENTER_VERTICAL, so the title follows its other layout rules; the
		// same view is returned for chaining.
		params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		title.setLayoutParams(params);

		return title;
	}
}
