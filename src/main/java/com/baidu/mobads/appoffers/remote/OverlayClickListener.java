/*
 * Click listener that hides the given overlay with GONE, so the overlay also stops taking layout
 * space.
 */
package com.baidu.mobads.appoffers.remote;

import android.view.View;

class OverlayClickListener implements View.OnClickListener {
	final OffersView offersView;
	final View overlay;

	OverlayClickListener(OffersView offersView, View overlay) {
		this.offersView = offersView;
		this.overlay = overlay;
	}

	@Override
	public void onClick(View v) {
		overlay.setVisibility(View.GONE);
	}
}
