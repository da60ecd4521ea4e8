/*
 * Stand-in for Google Mobile Ads' AdListener, which can't be had here: the callbacks the app
 * overrides, doing nothing by default. The AdView stand-in never calls them.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
