package pl.com.solrolia.helpers;

import android.util.Log;

public class Logger {
	
	/**
	 * Debug messages are dropped. The other levels go to logcat under the "SolroLia" tag.
	 */
	public static void debug(String message) {
	}
	
	public static void warning(String message) {
		Log.w("SolroLia", message);
	}
	
	public static void error(String message) {
		Log.e("SolroLia", message);
	}
	
	public static void error(String message, Throwable tr) {
		Log.e("SolroLia", message, tr);
	}
	
	public static void info(String message) {
		Log.i("SolroLia", message);
	}
	
}
