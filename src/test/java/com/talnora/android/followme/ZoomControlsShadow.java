/*
 * Shadow whose two zoom enable setters do nothing, so a map turning on its zoom controls gets past
 * them, and the enabled state is never recorded.
 */
package com.talnora.android.followme;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * Mends the host: Robolectric skips ZoomButtonsController's constructor but not these two
 * setters, which then fail on its missing fields when a MapView turns on its zoom controls.
 */
@Implements(ZoomButtonsController.class)
public class ZoomControlsShadow extends ShadowZoomButtonsController {
	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}
}
