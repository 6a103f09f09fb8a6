/*
 * Robolectric tests that send broadcasts through the application and check what follows: started
 * or stopped services, widget images, answering broadcasts and started activities. serviceRuns
 * fakes the ActivityManager running-service list that isMyServiceRunning reads. send delivers a
 * broadcast and drains the main looper. sent searches the broadcasts recorded by the shadow
 * application for an action.
 */
package pl.com.solrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import pl.com.solrolia.activities.RecordingActivity;
import pl.com.solrolia.services.RecordingService;
import pl.com.solrolia.widgets.WidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void reset() {
		// The recording-screen flag is a static field, so without this reset it would carry into
		// the next test in the same process.
		MyApplication.setIsRecordingActivityShown(false);
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		// Receivers run on the main looper, so without idling their effects would not exist yet
		// when the assertions run.
		ShadowLooper.idleMainLooper();
	}

	private void serviceRuns(boolean runs) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, RecordingService.class);
		// An empty list makes isMyServiceRunning false; this single entry makes it true, because
		// that method compares class names.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(runs ? Collections.singletonList(info) : Collections.emptyList());
	}

	private Intent sent(String action) {
		// Returns the first broadcast with the action, or null; broadcasts sent earlier in the
		// same test are searched too.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void widgetClickStartsAndStopsBackgroundRecording() {
		// Creating the widget gives the shadow a view to read the image from after each click.
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget);
		ImageView image = (ImageView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
		Intent click = new Intent(app, WidgetProvider.class).setAction(Constants.CLICK_WIDGET);

		// No running service is faked yet, so the click takes the start branch and the image
		// becomes background2_new.
		send(click);
		assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStoppedService());
		assertEquals(R.drawable.background2_new, shadowOf(image.getDrawable()).getCreatedFromResId());

		// Now the running list holds the service, so the same click takes the stop branch and
		// queues no start.
		serviceRuns(true);
		send(click);
		assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(R.drawable.background_new, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void startBackgroundRecordingStartsServiceAndUpdatesWidget() {
		// The receiver of this action must both start RecordingService and send UPDATE_WIDGET
		// addressed to WidgetProvider.
		send(new Intent("eu.solrolia.pro.START_BACKGROUND_RECORDING"));
		assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(WidgetProvider.class.getName(), sent(Constants.UPDATE_WIDGET).getComponent().getClassName());
	}

	@Test
	public void statusCheckAnswersNotRecordingOnlyWhenNothingRecords() {
		String notRecording = app.getString(R.string.event9);
		serviceRuns(true);
		send(new Intent("eu.solrolia.pro.CHECK_RECORDING_STATUS"));
		// While the service is listed as running, the not-recording answer, event9, must not be
		// broadcast.
		assertNull(sent(notRecording));

		serviceRuns(false);
		send(new Intent("eu.solrolia.pro.CHECK_RECORDING_STATUS"));
		assertNotNull(sent(notRecording));
	}

	@Test
	public void startRecordingOpensRecordingScreenWithAutoStart() {
		send(new Intent("eu.solrolia.pro.START_RECORDING"));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(RecordingActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("autoStart", false));

		// With the recording screen marked as shown, a second START_RECORDING must open no
		// activity.
		MyApplication.setIsRecordingActivityShown(true);
		send(new Intent("eu.solrolia.pro.START_RECORDING"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
