// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): no ad is fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

	final int width;

	AdSize(int width) {
		this.width = width;
	}

	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize(width);
	}
}
