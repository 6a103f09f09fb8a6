package pl.com.solrolia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import pl.com.solrolia.helpers.GPLicenseChecker;

/**
 * Functions that differ between the free and the pro edition.
 */
public class SpecialFunctions {

	/**
	 * Checks the licence; only the pro edition has one.
	 */
	public static void checkLicense(Activity activity) {
		if (StaticFunctions.isPro()) {
			new GPLicenseChecker(activity, activity).check();
		}
	}

	/**
	 * Tells that an option is in the pro edition and opens its store page.
	 * @param isStarting - a screen is only being set up, so nothing is shown
	 */
	public static void showBuyProScreen(Activity activity, boolean isStarting) {
		if (!isStarting) {
			Toast.makeText(activity, R.string.option_in_pro, Toast.LENGTH_LONG).show();
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=eu.solrolia.pro")));
		}
	}
}
