/*
 * Main menu screen: wires the play, info and settings buttons, counts launches and records the
 * first launch time in shared preferences, then may offer a one-time rating prompt. It also sizes
 * the banner container from the screen height before the base class sets the banner up. It passes
 * the share, like, shop and other-apps button ids to the base menu class, then hides the shop
 * button.
 */
package com.rennenia.bubblewrap;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.rennenia.bubblewrap.wrapping.BubbleWrappingActivity;
import com.google.android.gms.ads.AdRequest;

import java.util.concurrent.TimeUnit;

import base.MenuActivity;
import dialogs.InfoDialog;
import dialogs.SettingsDialog;
import utils.AppUtils;

public class MainActivity extends MenuActivity implements View.OnClickListener {
	
	
	/**
	 * The lint suppression is needed because super.onCreate is not called directly here; setup
	 * goes through initMenuActivity.
	 */
	@Override
	@SuppressLint("MissingSuperCall")
	protected void onCreate(Bundle savedInstanceState) {
		super.initMenuActivity(savedInstanceState, 885, 0, 0);
		
	    setContentView(R.layout.main_activity_layout);
	    setupButtons();
	    // The launch counter defaults to 0, so the first launch stores 1 and each later launch
	    // adds one.
	    AppUtils.getPreferences(this).edit().putInt("APP_OPEN_TIME", AppUtils.getPreferences(this).getInt("APP_OPEN_TIME", 0) + 1).apply();
		// The first-launch time is written only while it is still 0, so later launches keep the
		// original timestamp.
		if (AppUtils.getPreferences(this).getLong("APP_FIRST_ENTER_TIME", 0) == 0) {
			AppUtils.getPreferences(this).edit().putLong("APP_FIRST_ENTER_TIME", System.currentTimeMillis()).apply();
		}
		// Runs after both preference writes, so on the very first launch the elapsed time is near
		// zero and no prompt appears.
		maybeShowRateDialog();
	}
	
	private void setupButtons() {
		findViewById(R.id.playButton).setOnClickListener(this);
		findViewById(R.id.infoButton).setOnClickListener(this);
		findViewById(R.id.settingsButton).setOnClickListener(this);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "vogue_bold.ttf");  
		((TextView)findViewById(R.id.shareButton)).setTypeface(tf);
		((TextView)findViewById(R.id.otherappsButton)).setTypeface(tf);
	}

	// Asks for a rating once, at least 20 hours after the first launch
	private void maybeShowRateDialog() {
		if (!AppUtils.isRated(this)) {
			if (AppUtils.getPreferences(this).getLong("APP_FIRST_ENTER_TIME", 0) != 0) {
				// Example: first launch at time T gives no prompt at T+19 h and passes this check
				// at T+21 h.
				if (System.currentTimeMillis() - AppUtils.getPreferences(this).getLong("APP_FIRST_ENTER_TIME", 0) > TimeUnit.HOURS.toMillis(20)	) 
					if (AppUtils.getPreferences(this).getInt("APP_OPEN_TIME", 0) > 0)
						if (canShowRateDialog())
							if (!AppUtils.getPreferences(this).getBoolean("RATE_US_SHOWN", false)) {
									showRateDialog();	
								// The flag is set right after showing, so the prompt is not
								// offered again even if it is dismissed.
								AppUtils.getPreferences(this).edit().putBoolean("RATE_US_SHOWN", true).apply();
							}
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only these three ids are handled; clicks from any other view are ignored.
		if (id == R.id.playButton) {
			startActivity(new Intent(MainActivity.this, BubbleWrappingActivity.class));
		} else if (id == R.id.infoButton) {
			InfoDialog.show(this);
		} else if (id == R.id.settingsButton) {
			SettingsDialog.show(this);
		}
	}

	@Override
	protected boolean isBannerEnabled() {
		return true;
	}
	
	@Override
	protected AdRequest createAdRequest() {
		return super.createAdRequest();
	}
	
	@Override
	protected AdRequest createSecondaryAdRequest() {
		return super.createSecondaryAdRequest();
	}
	
	@Override
	protected void setupAdBanner() {
		View layoutAdvert = findViewById(R.id.layout_advert);
		// The container may be absent from the layout, in which case only the base setup runs.
		if (layoutAdvert!=null) {
			// Ad-free users keep the height given in the layout; otherwise the height is set
			// before the base class loads the banner.
			if (!AppUtils.isAdFree(MainActivity.this))				layoutAdvert.getLayoutParams().height = computeBannerHeight();
		}
		super.setupAdBanner();
	}
	
	private int computeBannerHeight() {
		int height;
		final DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// Screen height in dp. Example: 1920 px at density 3 gives 640 dp, which picks 50 dp, and
		// 50 dp at density 3 becomes 150 px.
		int heightDp = Math.round(dm.heightPixels / dm.density);
		if (heightDp > 720) height = 90;
		else if (heightDp < 400) height = 32;
		else height = 50;
		return Math.round(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, height, dm));
	}
	
	/**
	 * These ids tell the base menu class which views act as the share, like, shop and other-apps
	 * controls.
	 */
	@Override
	protected int getShareButtonId() {
		return R.id.shareButton;
	}
	
	@Override
	protected int getFacebookLikeId() {
		return R.id.fblike;
	}
	
	@Override
	protected int getShopButtonId() {
		return R.id.shopButton;
	}
	
	@Override
	protected int getOtherAppsButtonId() {
		return R.id.otherappsButton;
	}

	@Override
	protected void setupMenuButtons() {
		super.setupMenuButtons();
		// Runs after the base setup, so the shop button stays hidden whatever the base class did
		// to it.
		findViewById(R.id.shopButton).setVisibility(View.GONE);
	}

}
