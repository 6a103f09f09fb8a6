package pl.com.solrolia;

import android.app.Application;
import android.location.Location;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application object: the analytics tracker and the state that the recorder shares between screens.
 */
public class MyApplication extends Application {

	/**
	 * Is the recording screen in the foreground
	 */
	private static boolean isRecordingActivityShown = false;
	/**
	 * Last location from the GPS, used to geotag photos
	 */
	private static Location lastKnownLocation = null;

	private Tracker tracker = null;

	public synchronized Tracker getTracker() {
		if (tracker == null) {
			tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
		}
		return tracker;
	}

	public static boolean isRecordingActivityShown() {
		return isRecordingActivityShown;
	}

	public static void setIsRecordingActivityShown(boolean isShown) {
		isRecordingActivityShown = isShown;
	}

	public static Location getLastKnownLocation() {
		return lastKnownLocation;
	}

	public static void setLastKnownLocation(Location location) {
		lastKnownLocation = location;
	}
}
