/*
 * A plain osmdroid MapView subclass. Its only constructor takes layout attributes, so it can be
 * inflated from XML.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.util.AttributeSet;

import org.osmdroid.views.MapView;

/**
 * The osmdroid map of the local_place layout.
 */
public class CustomMapView extends MapView {
	public CustomMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
