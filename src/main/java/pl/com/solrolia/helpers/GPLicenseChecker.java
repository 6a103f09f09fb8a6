package pl.com.solrolia.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.Calendar;

import pl.com.solrolia.Constants;
import pl.com.solrolia.dialogs.NoLicenseDialog;

/**
 * Helper class for licence checking via Google Play
 *
 */
public class GPLicenseChecker implements LicenseCheckerCallback {

	/**
	 * How many days pass before the licence is checked again
	 */
	public static final int LICENSE_INTERVAL_CHECKER = 7;
	
	/**
	 * Google Play License Checker object
	 */
	private LicenseChecker mChecker;
	/**
	 * Context of the application
	 */
	Context context = null;
	/*
	 * Settings of the application
	 */
	SharedPreferences settings = null;
	/**
	 * Current activity
	 */
	Activity activity = null;

	/**
	 * Date of the last check moved forward by LICENSE_INTERVAL_CHECKER days
	 */
	Calendar cal = null;
	
	/**
	 * Boolean informs, if application is licenced
	 */
	 boolean isLicensed;
	/**
	 * Boolean informs, if the licence was confirmed again after an earlier successful check
	 */	 
	 boolean isLicensedAfterSomeTime;

	public GPLicenseChecker(Context context, Activity activity) {
		settings =  PreferenceManager.getDefaultSharedPreferences(context);
		isLicensed = settings.getBoolean("is_licensed", false);
		isLicensedAfterSomeTime = settings.getBoolean("is_licensed_again", false);
		
		// The stored check date defaults to a moment in 1990, so a first run counts as overdue.
		// cal holds the stored date plus seven days.
		Calendar defaultDate = Calendar.getInstance();
		defaultDate.set(Calendar.YEAR, 1990);
		cal = Calendar.getInstance();
		cal.setTimeInMillis(settings.getLong("license_checked_date", defaultDate.getTimeInMillis()));
		cal.add(Calendar.DATE, LICENSE_INTERVAL_CHECKER);

		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		mChecker = new LicenseChecker(
				context,
				new ServerManagedPolicy(context,
						new AESObfuscator(Constants.SALT, context.getPackageName(), deviceId)),
						"YOUR_LICENSE_PUBLIC_KEY"
				);

		this.context = context;
		this.activity = activity;
		
	}

	/**
	 * Check licence
	 */
	public void check() {
		Log.d("SolroLia", "isLicensed: " + isLicensed);
		Log.d("SolroLia", "isLicensedAfterSomeTime: " + isLicensedAfterSomeTime);
		Log.d("SolroLia", cal.getTime().toString());
		
		// Contacts the server when no licence was ever recorded. It also does so when seven days
		// have passed and the licence has not been confirmed a second time. Once both flags are
		// true, no further check runs.
		if (!isLicensed || (cal.getTime().before(Calendar.getInstance().getTime()) && !isLicensedAfterSomeTime)) {
			mChecker.checkAccess(this);
		}
	}
	
	@Override
	public void allow(int reason) {

		if (activity.isFinishing()) {
			// Don't update UI if Activity is finishing.
			return;
		}
	
        Log.i("SolroLia", "License accepted!");
        Log.d("SolroLia", "isLicensed:: " + isLicensed);
        // A success while is_licensed was already true at construction counts as the second
        // confirmation, which stops later periodic checks.
        if (isLicensed) {
        	Log.d("SolroLia", "again licensed");
        	settings.edit().putBoolean("is_licensed_again", true).apply();
        }
		settings.edit().putBoolean("is_licensed", true).apply();
		// Every success resets the check date and starts a new seven-day interval.
		settings.edit().putLong("license_checked_date", Calendar.getInstance().getTimeInMillis()).apply();        
    }

    @Override
    public void dontAllow(int reason) {

    	if (activity.isFinishing()) {
    		// Don't update UI if Activity is finishing.
    		return;
    	} 

    	Log.i("SolroLia", "License denied! Reason: " + reason);
    	   	
    	NoLicenseDialog noLicenseDialog = new NoLicenseDialog(activity, activity, this);
    	noLicenseDialog.display();
    }

    @Override
    public void applicationError(int errorCode) {

        Log.i("SolroLia", "License error: " + errorCode);

    	// Unlike dontAllow, the error code is logged even when the activity is finishing.
    	if (activity.isFinishing()) {
    		// Don't update UI if Activity is finishing.
    		return;
    	} 

		NoLicenseDialog noLicenseDialog = new NoLicenseDialog(activity, activity, this);    	
    	noLicenseDialog.display();
    }
}
