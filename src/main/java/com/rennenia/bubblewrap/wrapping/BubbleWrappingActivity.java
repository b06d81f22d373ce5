/*
 * A full-screen grid of bubble images sized to the display; tapping one pops it, bumps the
 * counter, plays a sound and may vibrate. A Timer ticks every second and posts to the UI thread to
 * show elapsed time minus time spent paused, with pauses measured from onPause to the next window
 * focus. The back key, handled in onKeyUp, leaves through an interstitial ad unless the user is
 * ad-free, with a ten-second fallback finish.
 */
package com.rennenia.bubblewrap.wrapping;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.rennenia.bubblewrap.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import java.util.Timer;
import java.util.TimerTask;

import base.AdActivity;
import utils.AppUtils;

public class BubbleWrappingActivity extends AdActivity implements View.OnClickListener {

	/**
	 * Popped images; Bubble.pop picks one of these at random.
	 */
	static final int[] bubbleDrawables = {R.drawable.bubble_on1, R.drawable.bubble_on2, R.drawable.bubble_on3};
	SoundPool soundPool;

	private TextView timerText;

	/**
	 * Starts as 60 dp; buildGrid overwrites it with the pixel size.
	 */
	private int bubbleSize = 60;
	private long startTime;
	/**
	 * Total milliseconds spent paused, subtracted from the elapsed time.
	 */
	private long pausedTotal = 0;
	private long elapsed = 0;
	private TextView counterText;
	private String counterLabel;
	private int soundId;
	private AudioManager audioManager;
	/**
	 * soundEnabled holds the vibration setting and gates vibrate; soundLoaded turns true once the
	 * sound sample has loaded.
	 */
	private boolean soundEnabled, soundLoaded;
	private Bubble[] bubbles;
	private long pauseStart = 0;
	private boolean paused = false;
	private Handler handler;
	private int popCount = 0;
	private View loaderView;
	/**
	 * Set while an ad exit is in progress so repeated back presses do not start another one.
	 */
	private boolean exiting = false;
	private long resumeTime = 0;
	private Timer timer;

	private Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			// Example: started at 0, now 125000, paused total 5000 gives 120000 ms, which is 120 s
			// and shows 02:00.
			elapsed = System.currentTimeMillis() - startTime - pausedTotal;
			int elapsedSeconds = (int) (elapsed / 1000);
			int minutes = elapsedSeconds / 60;
			int seconds = elapsedSeconds % 60;
			// While paused the elapsed value is still computed but the label is left unchanged.
			if (!paused)
				timerText.setText(getString(R.string.wrapping_timer_label) + String.format("%02d:%02d", minutes, seconds));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wrapping_layout);

		// Created on the main thread and shared by every bubble for its delayed reset.
		handler = new Handler();
		
		soundEnabled = AppUtils.isVibrationEnabled(this);
		// The first tick fires at once but runs through runOnUiThread, which runs after onCreate
		// returns, so timerText is already set by buildGrid.
		startTimer();
		setupSound();
		buildGrid();

	}

	private void setupSound() {
		// With sound off, soundPool and audioManager stay null, soundLoaded never turns true, and
		// no sound is played.
		if (AppUtils.isSoundEnabled(this)) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE); 

			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// Up to 10 simultaneous streams on the music stream.
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);  
			soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
					// The flag is set whatever the load status is.
					soundLoaded = true;
					
				}
			});
			soundId = soundPool.load(this, R.raw.wrap_quiet, 1);
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Without an audio manager every key is reported as not handled.
        if(audioManager == null) return false;
        
        
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            return true;
           default:
        	  return false; 
        }

    }

	@Override
	protected void onPause(){
		// Marks the start of a pause; the interval is closed when the window regains focus.
		paused = true;
		pauseStart = System.currentTimeMillis();
		Log.e("WRAP", "no focus");
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			Log.e("WRAP", "focus");
			// Only a gain of focus after onPause adds time. Example: paused at 10000 and focused
			// at 13000 adds 3000 ms.
			if (paused) {
				resumeTime = System.currentTimeMillis();
				pausedTotal += resumeTime - pauseStart;
				paused = false;
			}

		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	private void startTimer() {
		startTime = System.currentTimeMillis();
		timer = new Timer();
		// Runs updateTimer on the Timer's background thread with no initial delay, then about once
		// a second.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				updateTimer();
			}
		}, 0, 1000);

	}

	private void buildGrid() {
		timerText = findViewById(R.id.wrappingTimer);
		counterText = findViewById(R.id.bubbleCounter);
		loaderView = findViewById(R.id.loader);
		counterLabel = getString(R.string.bubble_counter_label);
		int horizontal = 0;
		int vertical = 0;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Example: density 2 turns 60 dp into 120 px.
		bubbleSize = (int)(bubbleSize * dm.density);
		// Subtracts 70 dp and the bottom inset. Example: 1920 px at density 2 with a 200 px inset
		// leaves 1580 px, giving 13 rows, and 1080 px of width gives 9 columns, so 117 bubbles.
		int screenHeight = (int)(dm.heightPixels - 70 * dm.density - computeBottomInset(dm.density));
		vertical = screenHeight / bubbleSize;
		horizontal = dm.widthPixels / bubbleSize;
		// Filled row by row, with each bubble at index row times columns plus column, matching
		// createRow.
		bubbles = new Bubble[vertical * horizontal];
		TableLayout layout = findViewById(R.id.wrapper_layout);
		for (int i = 0; i < vertical; i++) {
			layout.addView(createRow(i, horizontal, bubbleSize));
		}
	}

	private void updateTimer() {
		runOnUiThread(timerRunnable);
	}

	private void incrementCount() {
		// Pre-increment, so the first pop shows 1.
		counterText.setText(counterLabel + (++popCount));
	}

	// Space reserved below the grid; a fixed 50 px when the screen layout cannot be read
	private int computeBottomInset(float density) {
		Configuration config = getResources().getConfiguration();
		try {
			config.getClass().getDeclaredField("screenLayout").getInt(config);
		} catch (Exception e) {
			return 50;
		}
		// The reserved space is 0 for ad-free users and 100 dp otherwise.
		if (AppUtils.isAdFree(this))
			return 0;
		return (int) (100 * density);
	}

	private View createBubble(int position) {
		bubbles[position] = new Bubble();
		bubbles[position].image = new ImageView(this);
		bubbles[position].image.setBackgroundResource(R.drawable.bubble_off1);
		// The view id equals the array index so that onClick can map a click back to its bubble.
		bubbles[position].image.setId(position);
		bubbles[position].image.setOnClickListener(this);
		bubbles[position].handler = handler;
		return bubbles[position].image;
	}

	private TableRow createRow(int rowNumber, int countPerRow, int height) {
		TableRow row = new TableRow(this);
		row.setHorizontalGravity(Gravity.CENTER);
		for (int i = 0; i < countPerRow; i++) {
			View image =  createBubble(rowNumber * countPerRow + i);
			row.addView(image);
			// addView supplies default layout params, so the size can only be set after the view
			// is added.
			image.getLayoutParams().height = height;
			image.getLayoutParams().width = height;
		}
		return row;
	}
	
	@Override
	protected void showLoader() {
		// The loader view is null until buildGrid has run.
		if (loaderView!=null)
			loaderView.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void initExtras() {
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
	protected boolean isBannerEnabled() {
		return true;
	}
	
	@Override
	protected void setupAdBanner() {
		View layoutAdvert = findViewById(R.id.advert_main);
		if (layoutAdvert!=null) {
			if (!AppUtils.isAdFree(BubbleWrappingActivity.this))
				layoutAdvert.getLayoutParams().height = computeAdHeight();
		}
		super.setupAdBanner();
	}
	
	private int computeAdHeight() {
		int height;
		final DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// Same height bands as the menu banner: above 720 dp uses 90 dp, below 400 dp uses 32 dp,
		// otherwise 50 dp.
		int heightDp = Math.round(dm.heightPixels / dm.density);
		if (heightDp > 720) height = 90;
		else if (heightDp < 400) height = 32;
		else height = 50;
		return Math.round(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, height, dm));
	}

	@Override
	public void onClick(View v) {

		// The bounds check keeps ids outside the grid away from the array, and the popped check
		// means counting, sound and vibration happen once per pop.
		if (v.getId()>-1 && v.getId()<bubbles.length && bubbles[v.getId()].popped == false) {
			incrementCount();
			bubbles[v.getId()].pop();
			// No sound is played until the sample has finished loading.
			if (soundLoaded) soundPool.play(soundId, 1, 1, 1, 0, 1f);
			if (soundEnabled) AppUtils.vibrate(this, 50L);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is handled on key up; onBackPressed does nothing, so this is the only back path
		// that leaves the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (AppUtils.isAdFree(this)) {
				finish();
			} else {
				if (!exiting) finishWithAd();
			}
				
		}

		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		return;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the once-a-second ticks; otherwise the Timer thread would keep posting timer
		// updates.
		timer.cancel();
		if (soundPool!=null) soundPool.release();
	}


	private void finishWithAd() {
		exiting = true;
		// If no ad is shown the screen finishes at once; otherwise the loader is shown and the
		// listener finishes the screen when the ad closes or fails.
		if (!tryShowInterstitialAd(0, false, new AdListener() {
			
			@Override
			public void onAdClosed() {
				Log.d("SLEEP_SHEEP", "onAdClosed");
				BubbleWrappingActivity.this.finish();
				exiting = false;
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				super.onAdFailedToLoad(loadAdError);
				BubbleWrappingActivity.this.finish();
				exiting = false;
			}
		}))
			finish();
		else showLoader();
		// Fallback: after 10 s the screen finishes if nothing has finished it yet.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!isFinishing()) BubbleWrappingActivity.this.finish();
				
			}
		}, 10000);
		
	}
}
