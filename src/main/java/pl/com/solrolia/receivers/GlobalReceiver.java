/*
 * Handles the external start and status broadcasts when nothing is recording yet; the same action
 * names also appear in StopRecordingReceiver. A start request opens RecordingActivity with an
 * autoStart extra unless that activity is already running. A background start launches
 * RecordingService, if it is not running, and broadcasts a widget update so the widget reflects
 * the new state. A status query answers "not recording" only when neither the activity nor the
 * service is running. Other actions are ignored.
 */
package pl.com.solrolia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.com.solrolia.Constants;
import pl.com.solrolia.Events;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.activities.RecordingActivity;
import pl.com.solrolia.services.RecordingService;
import pl.com.solrolia.widgets.WidgetProvider;

public class GlobalReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String name = intent.getAction();
        if(name.equals("eu.solrolia.pro.START_RECORDING"))
        {
            if(!StaticFunctions.isRecordingActivityRunning(context))
            {
                Intent intentActivity = new Intent(context, RecordingActivity.class);
                // A broadcast receiver has no activity task, so NEW_TASK is required to start an
                // activity from its context.
                intentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentActivity.putExtra("autoStart", true);
                context.startActivity(intentActivity);
            }
        }
        else if(name.equals("eu.solrolia.pro.START_BACKGROUND_RECORDING"))
        {
            if(!StaticFunctions.isMyServiceRunning(context))
            {
                context.startService(new Intent(context, RecordingService.class));
                Intent updateWidgetIntent = new Intent(context, WidgetProvider.class);
                updateWidgetIntent.setAction(Constants.UPDATE_WIDGET);
                context.sendBroadcast(updateWidgetIntent);
            }
        }
        else if(name.equals("eu.solrolia.pro.CHECK_RECORDING_STATUS"))
        {
            // When either one is running, this receiver sends no reply.
            if(!StaticFunctions.isRecordingActivityRunning(context)
                    && !StaticFunctions.isMyServiceRunning(context))
                Events.sendRecordingStatusIntent(context, false);
        }
    }
}
