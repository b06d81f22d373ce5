// Stand-in for the ad network's banner (no ad service is here): a load succeeds on the next main-looper
// turn, and the loaded "ad" is a plain grey block.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * This stub extends View, while the library's banner is a ViewGroup.
 */
public class AdView extends View {

	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				setBackgroundColor(0xFFBDBDBD);
				if (adListener != null) adListener.onAdLoaded();
			}
		});
	}
}
