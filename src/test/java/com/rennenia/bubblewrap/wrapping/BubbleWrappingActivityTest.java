/*
 * Robolectric tests drive BubbleWrappingActivity through its lifecycle with an ActivityController
 * and check what it shows: the bubble grid and counter, vibration, the timer and its thread,
 * volume keys, and the back key with and without ads. Delayed work runs when Robolectric's main
 * looper is idled, and that is also when the stub ads' load callbacks run.
 */
package com.rennenia.bubblewrap.wrapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.rennenia.bubblewrap.InterstitialActivity;
import com.rennenia.bubblewrap.R;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class BubbleWrappingActivityTest {

	/**
	 * JUnit makes a new instance for each test, so every test has its own controller, and nothing
	 * is created until setup() runs.
	 */
	private final ActivityController<BubbleWrappingActivity> controller = Robolectric.buildActivity(BubbleWrappingActivity.class);

	private String counter(BubbleWrappingActivity activity) {
		return ((TextView) activity.findViewById(R.id.bubbleCounter)).getText().toString();
	}

	@Test
	public void aTapPopsABubbleOnceUntilItComesBackAfterFourSeconds() {
		BubbleWrappingActivity activity = controller.setup().get();
		// 320 x 470 dp at density 1: (470 - 70 - 100) / 60 rows of 320 / 60 bubbles
		TableLayout grid = activity.findViewById(R.id.wrapper_layout);
		// 300 / 60 gives 5 rows, and 320 / 60 = 5.33 is cut to 5 bubbles per row.
		assertEquals(5, grid.getChildCount());
		assertEquals(5, ((TableRow) grid.getChildAt(0)).getChildCount());

		View bubble = ((TableRow) grid.getChildAt(1)).getChildAt(2);
		bubble.performClick();
		// The second tap hits a bubble that is already popped, so the counter stays at 1.
		bubble.performClick();
		assertEquals("Bubbles: 1", counter(activity));
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(50, shadowOf(vibrator).getMilliseconds());

		// idleFor moves the looper's fake clock on by 4 seconds and runs the messages due by then,
		// so the bubble comes back without a real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		bubble.performClick();
		assertEquals("Bubbles: 2", counter(activity));
	}

	@Test
	public void theTimerLeavesPausedTimeOut() throws Exception {
		BubbleWrappingActivity activity = controller.setup().pause().get();
		// The timer runs on its own thread, so a real 1.5 s passes while the screen is paused; the
		// label must still read 00:00.
		Thread.sleep(1500);
		controller.resume().windowFocusChanged(true);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Time: 00:00", ((TextView) activity.findViewById(R.id.wrappingTimer)).getText().toString());
	}

	@Test
	public void closingTheScreenStopsItsTimerThread() throws Exception {
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		controller.setup();
		Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
		timers.removeAll(before);
		// java.util.Timer names its thread "Timer-" plus a number, so only timer threads started
		// by setup() are kept.
		timers.removeIf(thread -> !thread.getName().startsWith("Timer-"));
		assertEquals(1, timers.size());

		controller.pause().stop().destroy();
		Thread timer = timers.iterator().next();
		// join waits at most 5 s; if destroying the screen left the timer running, isAlive stays
		// true and the test fails.
		timer.join(5000);
		assertFalse(timer.isAlive());
	}

	@Test
	public void volumeKeysChangeTheMusicVolumeOnlyWithSoundOn() {
		BubbleWrappingActivity activity = controller.setup().get();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// true means the activity consumed the key, and the music stream goes up one step, from 5
		// to 6.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		AppUtils.setSoundEnabled(activity, false);
		// A new activity is built after sound is turned off, and its onKeyDown returns false,
		// which leaves the key to the system.
		BubbleWrappingActivity silent = Robolectric.buildActivity(BubbleWrappingActivity.class).setup().get();
		assertFalse(silent.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void backShowsTheInterstitialThenFinishes() {
		BubbleWrappingActivity activity = controller.setup().get();
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The stub interstitial loads only when the looper idles, so the activity is not yet
		// finishing here.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loader).getVisibility());
		assertFalse(activity.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backFinishesAtOnceForAnAdFreeUser() {
		// commit() writes the flag at once, before setup(), so the activity already sees it when
		// it is created.
		AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("AD_FREE", true).commit();
		BubbleWrappingActivity activity = controller.setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());
	}

	@Test
	public void theInterstitialScreenShowsItsAdAndFinishes() {
		InterstitialActivity activity = Robolectric.buildActivity(InterstitialActivity.class).setup().get();
		// idle() runs the stub interstitial's posted load, and its show() opens and closes the ad
		// at once.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
