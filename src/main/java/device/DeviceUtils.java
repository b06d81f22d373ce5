/*
 * Thin wrappers over the package manager and the default shared preferences. Every preference read
 * and write in ActionLog and AppUtils goes through getPreferences, so they all share one file.
 */
package device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import java.util.List;

public class DeviceUtils {

    public static List<ApplicationInfo> getInstalledApplications(Context context, int flags) {
        return context.getPackageManager().getInstalledApplications(flags);
    }

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
