/*
 * Stand-in for Google Mobile Ads' AdRequest, which can't be had here: the builder accepts test
 * device ids and builds a request that is never sent anywhere.
 */
package com.google.android.gms.ads;

public final class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	private AdRequest() {
	}

	public static final class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
