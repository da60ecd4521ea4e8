/*
 * Stand-in for Google Mobile Ads' AdView, which can't be had here. No ad is served: the view stays
 * empty (so it takes no room) and loadAd neither loads anything nor calls the listener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
	}
}
