/*
 * Silences the system stream and switches the ringer to vibrate when the
 * "disable_shutter_preference" setting is on, then puts the ringer mode saved at construction back
 * one second after unmute is called. Callers pair mute before the sound to suppress with unmute
 * after it.
 */
package pl.com.solrolia.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.preference.PreferenceManager;

public class AudioManagerStatusKeeper {

	private int streamType = AudioManager.STREAM_SYSTEM;
	private int ringerMode = AudioManager.RINGER_MODE_SILENT;
	
	private AudioManager audioManager = null;
	
	boolean cameraShutter = true;
	
	public AudioManagerStatusKeeper (Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Replaces the silent default, so unmute restores the mode the device had when this object
		// was built.
		ringerMode = audioManager.getRingerMode();
		
		 SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		 boolean disableShutter = sharedPrefs.getBoolean("disable_shutter_preference", false); 
	
		 cameraShutter = !disableShutter;
	}
	
	public void mute () {
		// Both mute and unmute act only when "disable_shutter_preference" was true when this
		// object was built.
		if (!cameraShutter) {
			audioManager.setStreamSolo(streamType, true);
			audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			audioManager.setStreamMute(streamType, true);
		}
	}
	
	public void unmute () {
		if (!cameraShutter) {
			// slightly delay unmute 
			Handler handler = new Handler();
			// new Handler() binds to the calling thread's Looper, so unmute must run on a thread
			// that has one, such as the UI thread.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() { 
					audioManager.setStreamSolo(streamType, false);
					audioManager.setRingerMode(ringerMode);
					audioManager.setStreamMute(streamType, false);
				}  
			}, 1000);
		}
	}
}
