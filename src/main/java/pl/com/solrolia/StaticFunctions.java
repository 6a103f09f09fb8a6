package pl.com.solrolia;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.ExifInterface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Button;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import pl.com.solrolia.helpers.Logger;
import pl.com.solrolia.services.RecordingService;

/**
 * Helper functions used all over the application.
 */
public class StaticFunctions {

	/**
	 * The edition of this build. It is the free one (store id pl.com.solrolia).
	 */
	static boolean isProEdition = false;

	public static boolean isFree() {
		return !isProEdition;
	}

	public static boolean isPro() {
		return isProEdition;
	}

	/**
	 * @return true while RecordingService (background recording) runs
	 */
	public static boolean isMyServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (RecordingService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return true while the recording screen is shown
	 */
	public static boolean isRecordingActivityRunning(Context context) {
		return MyApplication.isRecordingActivityShown();
	}

	public static boolean isSdPresent() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * @return the default folder of recordings
	 */
	public static String getDefaultPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/SolroLia/";
	}

	/**
	 * @return the first folder offered in the recording settings, the default one
	 */
	public static String getFirstPath() {
		return getDefaultPath();
	}

	/**
	 * Deletes a file, or a folder with all that is below it.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		File[] children = fileOrDirectory.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	public static boolean isGreaterEqualApi(int api) {
		return Build.VERSION.SDK_INT >= api;
	}

	/**
	 * @return true when AsyncTask exists (API 3 and later)
	 */
	public static boolean isAsyncAvailable() {
		return isGreaterEqualApi(Build.VERSION_CODES.CUPCAKE);
	}

	/**
	 * @return free space on the external storage in MB
	 */
	public static long checkDiskSpace() {
		return checkDiskSpaceForFile(Environment.getExternalStorageDirectory());
	}

	/**
	 * @return free space in MB on the storage that holds the file
	 */
	public static long checkDiskSpaceForFile(File file) {
		StatFs stat = new StatFs(file.getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / (1024 * 1024);
	}

	/**
	 * @return "HH:MM:SS"; 60 seconds or minutes carry over
	 */
	public static String makeTimeString(int hours, int minutes, int seconds) {
		minutes += seconds / 60;
		hours += minutes / 60;
		return convertIntToTime(hours) + ":" + convertIntToTime(minutes % 60) + ":" + convertIntToTime(seconds % 60);
	}

	/**
	 * @return the number with at least two digits, e.g. "05"
	 */
	public static String convertIntToTime(int value) {
		return String.format(Locale.US, "%02d", value);
	}

	/**
	 * Gives the buttons of a shown dialog the application colour.
	 */
	public static void brandAlertDialog(AlertDialog dialog) {
		int color = dialog.getContext().getResources().getColor(R.color.orange);
		int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
		for (int which : buttons) {
			Button button = dialog.getButton(which);
			if (button != null) {
				button.setTextColor(color);
			}
		}
	}

	/**
	 * @return the text, or "" for null
	 */
	public static String checkString(String text) {
		return text == null ? "" : text;
	}

	/**
	 * @return battery level in percent; 100 when the device tells none
	 */
	public static int getBatteryLevel(Context context) {
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return 100;
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		return level * 100 / scale;
	}

	/**
	 * @param format - 0 km/h, 1 mph
	 * @param metresPerSecond - speed from the GPS
	 * @return speed with its unit, e.g. "36 km/h"
	 */
	public static String generateCurrentSpeed(int format, float metresPerSecond) {
		if (format == 1) {
			return Math.round(metresPerSecond * 3600 / 1609.344) + " mph";
		}
		return Math.round(metresPerSecond * 3.6) + " km/h";
	}

	/**
	 * @return one second of the GPS track, as VideoActivity reads it back
	 */
	public static String generateStringNodeToFile(int second, double latitude, double longitude, String date, String speed) {
		return "\n<point second=\"" + second + "\"><x_loc>" + latitude + "</x_loc><y_loc>" + longitude
				+ "</y_loc><date>" + date + "</date><speed>" + speed + "</speed></point>";
	}

	/**
	 * Writes the position into the GPS tags of a JPEG file.
	 */
	public static void setGeoTag(String jpegPath, LatLng position) {
		try {
			ExifInterface exif = new ExifInterface(jpegPath);
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifDegrees(position.latitude));
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, position.latitude < 0 ? "S" : "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifDegrees(position.longitude));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, position.longitude < 0 ? "W" : "E");
			exif.saveAttributes();
		} catch (IOException e) {
			Logger.error("Geotag not written", e);
		}
	}

	public static LatLng transformLocationToLatLng(Location location) {
		return new LatLng(location.getLatitude(), location.getLongitude());
	}

	/**
	 * @return the angle as EXIF rationals "degrees/1,minutes/1,seconds*1000/1000"
	 */
	private static String toExifDegrees(double angle) {
		angle = Math.abs(angle);
		int degrees = (int) angle;
		angle = (angle - degrees) * 60;
		int minutes = (int) angle;
		int seconds = (int) Math.round((angle - minutes) * 60 * 1000);
		return degrees + "/1," + minutes + "/1," + seconds + "/1000";
	}
}
