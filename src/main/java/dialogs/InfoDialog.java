/*
 * Shows an about dialog whose title is the app name followed by its version name.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.rennenia.bubblewrap.R;

public class InfoDialog {

	public static void show(Activity activity) {
		String version = "";
		try {
			// If the lookup fails, the version stays empty and the title ends in a bare space.
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.app_name) + " " + version)
				.setMessage(R.string.info_text)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
