/*
 * Stand-in for the i-mobile ad SDK (an ad service, not rebuilt here): takes the calls MyAdMob makes
 * and shows no ad.
 */
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.view.ViewGroup;

public class ImobileSdkAd {
	public static void registerSpotInline(Activity activity, String publisherId, String mediaId, String spotId) {
	}

	public static void start(String spotId) {
	}

	public static void showAd(Activity activity, String spotId, ViewGroup layout) {
	}

	public static void activityDestory() {
	}
}
