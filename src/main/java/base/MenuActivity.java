/*
 * Base class for menu screens, built on AdActivity. initMenuActivity sets up the activity and its
 * ads, records the app's catalogue id, starts RecomService and sends any pending actions through
 * ActionReportTask. Once the layout exists, onPostCreate wires the share, like and other-apps
 * clicks and hides the shop button for ad-free users. The other-apps list reads the id list and
 * method the recommender saved in preferences, and each pick goes to ActionLog for the next
 * report.
 */
package base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.rennenia.bubblewrap.R;

import java.util.ArrayList;
import java.util.List;

import app.recom.ActionReportTask;
import app.recom.RecomDatabase;
import app.recom.RecomService;
import app.recom.UserAction;
import util.ActionLog;
import utils.AppUtils;

/**
 * A menu screen: starts the recommender and gives the share, like, shop and other apps buttons their
 * jobs.
 */
public abstract class MenuActivity extends AdActivity {

	// This app's id in the Apps-for-you catalogue, left out of its own recommendations
	private int appId;

	protected void initMenuActivity(Bundle savedInstanceState, int appId, int titleId, int themeId) {
		initActivity(savedInstanceState, titleId, themeId);
		// appId is set before any click can reach showAppsForYou, which compares each saved id
		// against it.
		this.appId = appId;
		startService(new Intent(this, RecomService.class));
		new ActionReportTask(this).sendReport();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// This runs after AdActivity's banner setup, once the subclass layout is set. All four
		// button ids must be in that layout, or findViewById returns null here.
		setupMenuButtons();
	}

	protected abstract int getShareButtonId();

	protected abstract int getFacebookLikeId();

	protected abstract int getShopButtonId();

	protected abstract int getOtherAppsButtonId();

	protected void setupMenuButtons() {
		findViewById(getShareButtonId()).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, getStoreLink());
				startActivity(share);
			}
		});
		findViewById(getFacebookLikeId()).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The store link is URL-encoded so that its ? and = stay inside the u parameter.
				openPage("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(getStoreLink()));
			}
		});
		findViewById(getOtherAppsButtonId()).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAppsForYou();
			}
		});
		if (AppUtils.isAdFree(this)) findViewById(getShopButtonId()).setVisibility(View.GONE);
	}

	private String getStoreLink() {
		// Share and like both use this link; for package a.b it ends in ?id=a.b.
		return "https://play.google.com/store/apps/details?id=" + getPackageName();
	}

	private void openPage(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private void openStorePage(String packageName) {
		// Used both for an app-list pick and for rating, given the package whose page is wanted.
		openPage("market://details?id=" + packageName);
	}

	/**
	 * Lists the packages of the recommender's saved list, in its order and without this app; a pick is
	 * logged for the next action report and opens the store page.
	 */
	private void showAppsForYou() {
		SharedPreferences prefs = AppUtils.getPreferences(this);
		// The method is read once and captured, so each logged pick carries the method that built
		// the list on display.
		final int method = prefs.getInt("APPSFORYOUMETHOD", 0);
		final List<String> packages = new ArrayList<String>();
		// The saved list holds ids that each end in ';', and split drops the trailing empty part.
		// A missing list splits to one empty string, which the length check skips. Example:
		// "7;885;6;" with appId 885 gives the packages for 7 and then 6.
		for (String id : prefs.getString("APPSFORYOULIST", "").split(";")) {
			if (id.length() > 0 && Integer.parseInt(id) != appId)
				packages.add(RecomDatabase.getAppPackage(this, Integer.parseInt(id)));
		}
		if (packages.isEmpty()) {
			Toast.makeText(this, R.string.no_apps_for_you, Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.apps_for_you)
				.setItems(packages.toArray(new String[0]), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The pick is logged before the store opens; a later menu start sends it
						// through ActionReportTask.
						ActionLog.add(MenuActivity.this, new UserAction(method, "click", packages.get(which)));
						openStorePage(packages.get(which));
					}
				})
				.show();
	}

	protected boolean canShowRateDialog() {
		// Here it only refuses while the activity is finishing, and subclasses may add their own
		// conditions.
		return !isFinishing();
	}

	protected void showRateDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.rate_title)
				.setMessage(R.string.rate_message)
				.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button marks the app as rated; "later" stores nothing.
						AppUtils.setRated(MenuActivity.this);
						openStorePage(getPackageName());
					}
				})
				.setNegativeButton(R.string.later, null)
				.show();
	}
}
