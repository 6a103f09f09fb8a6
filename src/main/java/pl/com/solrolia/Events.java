package pl.com.solrolia;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts that tell other apps about recording. Their actions are the outgoing event names
 * listed on the about screen.
 */
public class Events {

	/**
	 * @param isReloadTime - only the next file of a running recording starts, so nothing is sent
	 */
	public static void sendStartRecordingIntent(Context context, boolean isReloadTime) {
		if (!isReloadTime) {
			send(context, R.string.event1);
		}
	}

	/**
	 * @param isReloadTime - only the current file of a running recording ends, so nothing is sent
	 */
	public static void sendStopRecordingIntent(Context context, boolean isReloadTime) {
		if (!isReloadTime) {
			send(context, R.string.event2);
		}
	}

	/**
	 * Answer to the recording status check.
	 */
	public static void sendRecordingStatusIntent(Context context, boolean isRecording) {
		send(context, isRecording ? R.string.event8 : R.string.event9);
	}

	private static void send(Context context, int eventName) {
		context.sendBroadcast(new Intent(context.getString(eventName)));
	}
}
