/*
 * Stand-in for the AdMob SDK (an ad service, not rebuilt here): an ad request that carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
