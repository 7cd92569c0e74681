// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): no ad is fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private AdSize adSize;

	private String adUnitId;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	// takes the banner's size, as an ad would
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		if (adSize == null)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else
			setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
	}

	/**
	 * Only checks its setup here. The SDK's loadAd goes on to fetch and show a banner.
	 */
	public void loadAd(AdRequest request) {
		if (adUnitId == null || adSize == null)
			throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
	}
}
