/*
 * Base class for screens that carry ads. initActivity applies the theme and title before
 * super.onCreate, then starts loading one interstitial unless the ad-free flag is set.
 * onPostCreate loads the banner only when a subclass turns it on. The interstitial field stays
 * null for ad-free users, and both show methods check that first. tryShowInterstitialAd gives up
 * when nothing has loaded yet, while showInterstitialAd waits for the load, bounded by a timeout.
 */
package base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.rennenia.bubblewrap.R;

import utils.AppUtils;

/**
 * A screen with a banner (R.id.adView) and one interstitial, both left out for ad-free users.
 */
public abstract class AdActivity extends Activity {

	private InterstitialAd interstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing 0 for both ids leaves the theme and title as the manifest gives them.
		initActivity(savedInstanceState, 0, 0);
	}

	protected void initActivity(Bundle savedInstanceState, int titleId, int themeId) {
		// setTheme must come before super.onCreate so that the theme applies to the window the
		// activity builds.
		if (themeId != 0) setTheme(themeId);
		if (titleId != 0) setTitle(titleId);
		super.onCreate(savedInstanceState);
		// initExtras runs after super.onCreate and before any ad loading. It does nothing here, so
		// a subclass can read its extras in it.
		initExtras();
		if (!AppUtils.isAdFree(this)) {
			interstitialAd = new InterstitialAd(this);
			interstitialAd.loadAd(createSecondaryAdRequest());
		}
	}

	// Runs once the subclass has set its content view in onCreate.
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isBannerEnabled()) setupAdBanner();
	}

	/**
	 * Off by default; a subclass returns true to have the banner loaded in onPostCreate.
	 */
	protected boolean isBannerEnabled() {
		return false;
	}

	protected void setupAdBanner() {
		AdView adView = findViewById(R.id.adView);
		// A layout without R.id.adView simply gets no banner.
		if (adView == null) return;
		if (AppUtils.isAdFree(this)) adView.setVisibility(View.GONE);
		else adView.loadAd(createAdRequest());
	}

	protected AdRequest createAdRequest() {
		return new AdRequest.Builder().build();
	}

	protected AdRequest createSecondaryAdRequest() {
		return new AdRequest.Builder().build();
	}

	protected void showLoader() {
	}

	protected void initExtras() {
	}

	/**
	 * Shows the interstitial after delayMs when one is loaded; returns false, showing nothing, when none
	 * is.
	 */
	protected boolean tryShowInterstitialAd(int delayMs, boolean showLoader, AdListener listener) {
		if (interstitialAd == null || !interstitialAd.isLoaded()) return false;
		if (showLoader) showLoader();
		interstitialAd.setAdListener(listener);
		// new Handler() binds to the calling thread's looper, so the delayed show runs on that
		// thread.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				interstitialAd.show();
			}
		}, delayMs);
		return true;
	}

	/**
	 * Shows the interstitial now, or as soon as it loads. The listener hears of a failed load, or of a
	 * timeout when none has loaded after timeoutMs.
	 */
	protected void showInterstitialAd(boolean showLoader, final AdListener listener, long timeoutMs) {
		if (interstitialAd == null) {
			// Ad-free users have no interstitial, so the listener hears of a failure at once and
			// the caller's fallback runs.
			listener.onAdFailedToLoad(new LoadAdError("ad-free"));
			return;
		}
		if (showLoader) showLoader();
		if (interstitialAd.isLoaded()) {
			interstitialAd.setAdListener(listener);
			interstitialAd.show();
			return;
		}
		// Until the ad loads, a wrapper listener races the timeout, and whichever fires first
		// cancels the other. Example: with timeoutMs 3000 and a load after 1200 ms, the timeout is
		// removed and the ad shows; with no load by 3000 ms, the listener hears "timeout".
		final Handler handler = new Handler();
		final Runnable timeout = new Runnable() {

			@Override
			public void run() {
				// Detaching the wrapper means a load that comes after the timeout no longer shows
				// the ad.
				interstitialAd.setAdListener(null);
				listener.onAdFailedToLoad(new LoadAdError("timeout"));
			}
		};
		interstitialAd.setAdListener(new AdListener() {

			@Override
			public void onAdLoaded() {
				handler.removeCallbacks(timeout);
				// The caller's listener is swapped in before show so that it hears the open and
				// close events.
				interstitialAd.setAdListener(listener);
				interstitialAd.show();
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				handler.removeCallbacks(timeout);
				listener.onAdFailedToLoad(loadAdError);
			}
		});
		handler.postDelayed(timeout, timeoutMs);
	}
}
