package jp.melvono.hiron.Diagrams.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps which ad network shows the next banner: 2 is i-mobile, anything else AdMob. Each banner
 * shown moves the order on to the other network.
 */
public class AdMobStatus {
	private static final String KEY = "ad_list_order";

	public static int loadListOrderStatus(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY, 1);
	}

	public void set(Activity activity) {
		int next = (loadListOrderStatus(activity) == 2) ? 1 : 2;
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		e.putInt(KEY, next);
		e.commit();
	}
}
