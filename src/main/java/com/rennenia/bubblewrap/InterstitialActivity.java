/*
 * Shows an interstitial ad as soon as this screen is created and closes the screen once the ad is
 * closed or fails to load, so it only ever stands between two other screens.
 */
package com.rennenia.bubblewrap;

import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

import base.AdActivity;

public class InterstitialActivity extends AdActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState, 0, 0);
        setContentView(R.layout.activity_interstitial);
        loadAdThenFinish();
    }

    private void loadAdThenFinish() {
        // Both listener callbacks end in finish(), so the activity is closed whether the ad is
        // dismissed or never loads.
        showInterstitialAd(true, new AdListener() {
            @Override
            public void onAdClosed() {
                Log.d("SLEEP_SHEEP", "onAdClosed");
                InterstitialActivity.this.finish();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // The base listener behaviour runs first, then the screen closes.
                super.onAdFailedToLoad(loadAdError);
                InterstitialActivity.this.finish();
            }
        }, 10000L);
    }
}
