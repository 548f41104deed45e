/*
 * Stand-in for the AdMob SDK (an ad service, not rebuilt here): a banner size in dp, an anchored
 * banner being the width given and 50 high.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
	final int width;
	final int height;

	AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize(width, 50);
	}
}
