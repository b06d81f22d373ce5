/*
 * Runs as a JUnit test but acts as a launcher. It asks the package manager for the launch intent,
 * builds that activity with Robolectric and prints every visible text in its view tree. It then
 * installs five fake packages, starts RecomService through startCommand, waits for a saved list
 * and prints the saved method and list.
 */
package com.rennenia.bubblewrap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.recom.RecomService;
import app.recom.RecomServiceTest;
import utils.AppUtils;

/**
 * The app's start on the Robolectric host (mvn test -Dtest=Start): opens the launcher screen that the
 * manifest names and prints its texts, then runs the recommender once against the service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The activity class comes from the launch intent's component, so this follows whatever
		// the manifest names as the launcher.
		Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Screen: " + screen.getClass().getName());
		printTexts(screen.getWindow().getDecorView());

		// The device's installed apps, newest first
		RecomServiceTest.install("org.example.notes", "org.example.music", "org.example.photo", "org.example.chat", "org.example.maps");
		// startCommand goes through the normal service start rather than calling onHandleIntent
		// directly, so the work may finish on another thread; the loop below waits for it.
		Robolectric.buildService(RecomService.class, new Intent(context, RecomService.class)).create().startCommand(0, 1);
		// Polls up to 200 times at 100 ms. If it times out, the output shows -1 and "(none)"
		// instead of the test failing.
		for (int i = 0; i < 200 && !AppUtils.getPreferences(context).contains("APPSFORYOULIST"); i++)
			Thread.sleep(100);
		System.out.println("Method: " + AppUtils.getPreferences(context).getInt("APPSFORYOUMETHOD", -1));
		System.out.println("Apps for you: " + AppUtils.getPreferences(context).getString("APPSFORYOULIST", "(none)"));
	}

	private static void printTexts(View view) {
		// isShown skips texts in hidden views or under hidden parents, such as a banner set to
		// GONE.
		if (view instanceof TextView && view.isShown()) System.out.println("  " + ((TextView) view).getText());
		// Depth-first recursion prints the texts in layout order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
	}
}
