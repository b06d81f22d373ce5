/*
 * Named flags in the default preferences, each with its default: sound and vibration start on,
 * rated and ad-free start off. The setters use apply, so a read straight after in the same process
 * already sees the new value.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;

import device.DeviceUtils;

/**
 * The app's stored settings and flags.
 */
public class AppUtils {

	public static SharedPreferences getPreferences(Context context) {
		return DeviceUtils.getPreferences(context);
	}

	public static boolean isRated(Context context) {
		return getPreferences(context).getBoolean("RATED", false);
	}

	public static void setRated(Context context) {
		getPreferences(context).edit().putBoolean("RATED", true).apply();
	}

	// Set by a purchase only; this app has no purchase flow.
	public static boolean isAdFree(Context context) {
		return getPreferences(context).getBoolean("AD_FREE", false);
	}

	public static boolean isSoundEnabled(Context context) {
		return getPreferences(context).getBoolean("SOUND_ENABLED", true);
	}

	public static void setSoundEnabled(Context context, boolean enabled) {
		getPreferences(context).edit().putBoolean("SOUND_ENABLED", enabled).apply();
	}

	public static boolean isVibrationEnabled(Context context) {
		return getPreferences(context).getBoolean("VIBRATION_ENABLED", true);
	}

	public static void setVibrationEnabled(Context context, boolean enabled) {
		getPreferences(context).edit().putBoolean("VIBRATION_ENABLED", enabled).apply();
	}

	/**
	 * Vibrates for the given milliseconds without checking isVibrationEnabled, so callers make
	 * that check themselves.
	 */
	public static void vibrate(Context context, long milliseconds) {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(milliseconds);
	}
}
