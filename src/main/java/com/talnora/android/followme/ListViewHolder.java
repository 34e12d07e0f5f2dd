/*
 * Holds a row's views so an adapter can reuse them without looking them up again.
 */
package com.talnora.android.followme;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one generic_list_row, kept in the row's tag.
 */
public class ListViewHolder {
	TextView listTitle;
	TextView listCaption;
	ImageView listImage;
	ImageView adornmentPdf;
	ImageView adornmentVideo;
}
