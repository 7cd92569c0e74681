// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): no ad is fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

	// in dp
	final int width, height;

	AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		// The height here is always 50 dp, while the SDK's adaptive height depends on the device.
		return new AdSize(width, 50);
	}
}
