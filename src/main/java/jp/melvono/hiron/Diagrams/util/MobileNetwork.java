package jp.melvono.hiron.Diagrams.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Reads and switches mobile data through the platform. Where the platform refuses the switch it
 * throws, and the caller shows its failure message.
 */
public class MobileNetwork {
	public static Boolean is3GEnabled(Context context) {
		return telephony(context).isDataEnabled();
	}

	public static void change3gState(Context context, boolean enabled) {
		telephony(context).setDataEnabled(enabled);
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
