/*
 * Turns broadcasts into calls on the AutoStopInterface owner while a recording screen or service
 * holds this receiver. A power-disconnect stops recording only if the autostop setting was on when
 * the receiver was built. The internal stopped action always stops recording. The external start,
 * stop and status actions work only when StaticFunctions.isPro() is true. Other actions are
 * ignored.
 */
package pl.com.solrolia.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.interfaces.AutoStopInterface;

public class StopRecordingReceiver extends BroadcastReceiver {
    private boolean autoStop = false;

    AutoStopInterface autoStopClass = null;

    public StopRecordingReceiver(Context context, AutoStopInterface autoStopClass)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Read once here, so toggling the setting later has no effect on an existing receiver.
        autoStop = settings.getBoolean("autostop_preference", false);
        this.autoStopClass = autoStopClass;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        switch (intent.getAction())
        {
            case Intent.ACTION_POWER_DISCONNECTED:
                if(autoStop)
                    autoStopClass.autoStopRecording();
                break;
            case "solrolia.intent.action.ACTION_RECORDING_STOPPED":
                autoStopClass.autoStopRecording();
                break;
            // Foreground and background stop requests are handled the same way here.
            case "eu.solrolia.pro.STOP_RECORDING":
            case "eu.solrolia.pro.STOP_BACKGROUND_RECORDING":
                if(StaticFunctions.isPro())
                    autoStopClass.autoStopRecording();
                break;
            case "eu.solrolia.pro.START_RECORDING":
            case "eu.solrolia.pro.START_BACKGROUND_RECORDING":
                if(StaticFunctions.isPro())
                    autoStopClass.autoStartRecording();
                break;
            case "eu.solrolia.pro.CHECK_RECORDING_STATUS":
                if(StaticFunctions.isPro())
                    autoStopClass.sendRecordingStatus();
                break;
        }
    }
}
