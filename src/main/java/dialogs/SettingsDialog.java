/*
 * Builds the checkbox dialog from the stored values, so it opens showing the current state.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.rennenia.bubblewrap.R;

import utils.AppUtils;

/**
 * Sound and vibration checkboxes, each stored as soon as it changes.
 */
public class SettingsDialog {

	public static void show(final Activity activity) {
		// Item order matters: index 0 is sound and index 1 is vibration, which matches the which
		// check in the listener.
		CharSequence[] items = {activity.getString(R.string.sound), activity.getString(R.string.vibration)};
		boolean[] checked = {AppUtils.isSoundEnabled(activity), AppUtils.isVibrationEnabled(activity)};
		new AlertDialog.Builder(activity)
				.setTitle(R.string.settings)
				.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Each tick is saved at once, so OK only closes the dialog and nothing
						// undoes a change.
						if (which == 0) AppUtils.setSoundEnabled(activity, isChecked);
						else AppUtils.setVibrationEnabled(activity, isChecked);
					}
				})
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
