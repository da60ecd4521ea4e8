/*
 * Adds a smart banner ad to the activity's ad container when the fixed ad level meets the caller's
 * minimum, and hides that container on request. The two-argument addAd delegates to the location
 * overload with a null location, which that overload never reads. Any exception on that path is
 * reported to Google Analytics as a non-fatal exception.
 */
package com.prilatia.utilities;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;

import com.welsavan.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdHandler {
	public static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	/**
	 * Compared against each caller's minimumLevel: a minimum of 1 shows the ad (1 >= 1), while a
	 * minimum of 2 skips it entirely.
	 */
	public static final int adLevel = 1;
	public static void addAd(Activity activity, int minimumLevel) {
		try {
			addAd(activity, null, minimumLevel);
		} catch (Exception e) {
			// The false argument marks the report as non-fatal; the message is prefixed so these
			// failures can be grouped.
			EasyTracker.getInstance(activity).send(MapBuilder.createException("Settings-Ad" + e.getMessage(), false).build());
		}
	}
	
	public static void addAd(final Activity activity, Location location, int minimumLevel) {
		if(adLevel >= minimumLevel) {
			final AdView adView = new AdView(activity);
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId(MY_AD_UNIT_ID);
			// Precondition: the activity's layout must contain add_container as a LinearLayout,
			// otherwise the cast or the null view throws.
			LinearLayout layout = (LinearLayout) activity.findViewById(R.id.add_container);
			layout.setVisibility(View.VISIBLE);
			layout.addView(adView);
			// Requests from the emulator and the listed device are marked as test devices, so
			// those devices receive test ads.
			AdRequest adRequest = new AdRequest.Builder()
										.addTestDevice(AdRequest.DEVICE_ID_EMULATOR) 				// Emulators
										.addTestDevice("CENQ-7BEY-FJ3F-2")	//Acer 	
			    .build();
			adView.loadAd(adRequest);
			//Setting the AdListener
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAdFailedToLoad(int errorCode) {
					adView.setVisibility(View.GONE);
				}
			});
		}
	} 
	
	public static void removeAd(Activity activity) {
        // Only the container is hidden; any AdView already added stays inside it, so a later addAd
        // call adds another banner next to it.
        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.add_container);
        layout.setVisibility(View.GONE);
    }
}
