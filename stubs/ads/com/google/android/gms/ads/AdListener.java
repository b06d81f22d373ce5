// Stand-in for the ad network's listener (no ad service is here): every callback is empty and overridable.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(LoadAdError loadAdError) {
	}

	public void onAdOpened() {
	}

	public void onAdClosed() {
	}
}
