/*
 * Stand-in for the AdMob SDK (an ad service, not rebuilt here): told when initialisation ends.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
	void onInitializationComplete(InitializationStatus initializationStatus);
}
