// Stand-in for the ad network's full-screen ad (no ad service is here): a load succeeds on the next
// main-looper turn, and show() opens the ad and closes it at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

	private AdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				loaded = true;
				if (adListener != null) adListener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * This show() fires both callbacks even when nothing is loaded; the library shows nothing
	 * then.
	 */
	public void show() {
		loaded = false;
		if (adListener != null) {
			adListener.onAdOpened();
			adListener.onAdClosed();
		}
	}
}
