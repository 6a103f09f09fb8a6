/*
 * Handles the home-screen widget's broadcasts. A CLICK_WIDGET tap checks whether RecordingService
 * runs and stops or starts it. UPDATE_WIDGET and the system's update call only redraw. Every path
 * ends in updateWidgets, which builds one RemoteViews with the image for the given state and a
 * pending broadcast that sends the next tap back here as CLICK_WIDGET.
 */
package pl.com.solrolia.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import pl.com.solrolia.Constants;
import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.services.RecordingService;

/**
 * Home-screen widget. A tap starts or stops background recording, and its image shows whether
 * background recording runs.
 */
public class WidgetProvider extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Lets the base class dispatch the standard widget actions, such as the system update that
		// reaches onUpdate.
		super.onReceive(context, intent);
		if (Constants.CLICK_WIDGET.equals(intent.getAction())) {
			boolean isRecording = StaticFunctions.isMyServiceRunning(context);
			Intent serviceIntent = new Intent(context, RecordingService.class);
			if (isRecording) {
				context.stopService(serviceIntent);
			}
			else {
				context.startService(serviceIntent);
			}
			// Shows the state just requested, the inverse of what was found, rather than asking
			// the running services again.
			updateWidgets(context, !isRecording);
		}
		else if (Constants.UPDATE_WIDGET.equals(intent.getAction())) {
			updateWidgets(context, StaticFunctions.isMyServiceRunning(context));
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidgets(context, StaticFunctions.isMyServiceRunning(context));
	}

	/**
	 * Sets the image of every widget and sends its taps here as CLICK_WIDGET.
	 * @param isRecording - background recording runs
	 */
	private void updateWidgets(Context context, boolean isRecording) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		views.setImageViewResource(R.id.widget_image, isRecording ? R.drawable.background2_new : R.drawable.background_new);

		Intent clickIntent = new Intent(context, WidgetProvider.class);
		clickIntent.setAction(Constants.CLICK_WIDGET);
		// Request code 0 and no flags, so every redraw attaches an equal broadcast for the same
		// CLICK_WIDGET action.
		views.setOnClickPendingIntent(R.id.widget_image, PendingIntent.getBroadcast(context, 0, clickIntent, 0));

		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// The same RemoteViews goes to every widget id of this provider, so all placed widgets
		// show one state.
		manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)), views);
	}
}
