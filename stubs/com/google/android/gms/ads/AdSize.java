/*
 * Stand-in for Google Mobile Ads' AdSize, which can't be had here: only the size constant the app
 * names. No ad is served, so it sizes nothing.
 */
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
