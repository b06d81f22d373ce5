/*
 * Robolectric tests of the menu screen MainActivity. Each test builds the screen, clicks its
 * buttons and checks the started intents, dialogs, toasts and stored preferences. Recommendations
 * are planted by writing catalogue rows and the saved list directly. Report delivery is read back
 * through RecomServiceTest.reports.
 */
package com.rennenia.bubblewrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.rennenia.bubblewrap.wrapping.BubbleWrappingActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.recom.RecomDatabase;
import app.recom.RecomService;
import app.recom.RecomServiceTest;
import util.ActionLog;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity open() {
		// setup() drives the activity through create, start, post-create and resume, so the banner
		// and button wiring has run by the time it returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void menuOpensCountsTheLaunchStartsTheRecommenderAndLoadsItsBanner() {
		MainActivity menu = open();
		// Idling the main looper lets posted work run before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		// A first launch sets the open count to 1 and stores a first-enter time.
		assertEquals(1, AppUtils.getPreferences(menu).getInt("APP_OPEN_TIME", 0));
		assertTrue(AppUtils.getPreferences(menu).getLong("APP_FIRST_ENTER_TIME", 0) > 0);
		// 470 dp high at density 1: a 50 dp banner
		assertEquals(50, menu.findViewById(R.id.layout_advert).getLayoutParams().height);
		assertNotNull(menu.findViewById(R.id.adView).getBackground());
		assertEquals(RecomService.class.getName(), shadowOf(menu.getApplication()).getNextStartedService().getComponent().getClassName());
		// A fresh install must not show the rate dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void playInfoAndSettingsButtons() {
		MainActivity menu = open();
		menu.findViewById(R.id.playButton).performClick();
		assertEquals(BubbleWrappingActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		menu.findViewById(R.id.infoButton).performClick();
		assertEquals("Bubble Wrap 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		menu.findViewById(R.id.settingsButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Item 0 is sound, so one click turns it off from its default of on while vibration stays
		// on.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertFalse(AppUtils.isSoundEnabled(menu));
		assertTrue(AppUtils.isVibrationEnabled(menu));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertFalse(AppUtils.isVibrationEnabled(menu));
	}

	@Test
	public void shareSendsTheStoreLinkAndLikeOpensItsFacebookSharePage() {
		MainActivity menu = open();
		String link = "https://play.google.com/store/apps/details?id=com.rennenia.bubblewrap";
		menu.findViewById(R.id.shareButton).performClick();
		Intent share = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));

		menu.findViewById(R.id.fblike).performClick();
		Intent like = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, like.getAction());
		// The URI is rebuilt from its scheme and scheme-specific part, which Uri returns decoded,
		// so it compares equal to the unencoded link.
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + link, like.getData().getScheme() + ":" + like.getData().getSchemeSpecificPart());
	}

	@Test
	public void rateDialogShowsOnceTwentyHoursAfterTheFirstLaunch() {
		// 19 hours after the first launch is too early for the rate dialog, and 21 hours is late
		// enough; together they bracket a 20-hour threshold.
		AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("APP_FIRST_ENTER_TIME", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(19)).commit();
		open();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("APP_FIRST_ENTER_TIME", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(21)).commit();
		MainActivity menu = open();
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		// Pressing rate marks the app rated and opens its store page; idling lets the click's work
		// run.
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppUtils.isRated(menu));
		assertEquals("market://details?id=com.rennenia.bubblewrap", shadowOf(menu).getNextStartedActivity().getDataString());

		// reset clears the remembered dialog, so the null check sees only what the third start
		// shows.
		ShadowAlertDialog.reset();
		open();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void otherAppsListsTheSavedRecommendationAndThePickIsLoggedAndReported() throws Exception {
		ContentValues[] apps = new ContentValues[3];
		// The list must show 7 and then 6, in saved order, and drop 885, the row that carries this
		// app's own package.
		String[][] rows = {{"6", "org.example.todo"}, {"885", "com.rennenia.bubblewrap"}, {"7", "org.example.radio"}};
		for (int i = 0; i < rows.length; i++) {
			apps[i] = new ContentValues();
			apps[i].put("AppId", rows[i][0]);
			apps[i].put("AppPackage", rows[i][1]);
		}
		RecomDatabase.insertRows(RuntimeEnvironment.getApplication(), "ExaAppPackages", apps);
		AppUtils.getPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("APPSFORYOULIST", "7;885;6;").putInt("APPSFORYOUMETHOD", 4).commit();
		MainActivity menu = open();

		menu.findViewById(R.id.otherappsButton).performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Apps for you", shadowOf(list).getTitle().toString());
		assertArrayEquals(new CharSequence[] {"org.example.radio", "org.example.todo"}, shadowOf(list).getItems());
		shadowOf(list).clickOnItem(1);
		assertEquals("market://details?id=org.example.todo", shadowOf(menu).getNextStartedActivity().getDataString());
		assertEquals("org.example.todo", ActionLog.getActions(menu)[0].packageName);

		// The next menu start reports the pick and, once the server takes it, clears the log.
		int before = RecomServiceTest.reportCount();
		// A new menu start runs ActionReportTask with the logged pick.
		open();
		assertEquals("{\"report\":{\"actions\":[{\"Method\":4,\"Action\":\"click\",\"Package\":\"org.example.todo\"}]}}",
				RecomServiceTest.reports(before, 1).get(0));
		// The log is cleared in the background only after the server takes the report, so the test
		// polls for up to 5 s.
		for (int i = 0; i < 50 && ActionLog.getActions(menu).length > 0; i++)
			Thread.sleep(100);
		assertEquals(0, ActionLog.getActions(menu).length);
	}

	@Test
	public void otherAppsWithoutARecommendationSaysSo() {
		// With no saved list, splitting the empty default leaves no packages, so a toast appears
		// instead of the dialog.
		open().findViewById(R.id.otherappsButton).performClick();
		assertEquals("No apps recommended yet", ShadowToast.getTextOfLatestToast());
	}
}
