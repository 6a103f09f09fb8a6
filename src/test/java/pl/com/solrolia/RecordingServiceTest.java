/*
 * Checks RecordingService, the background recorder: its ongoing notification, the start of
 * recording with and without a GPS fix, the track file, recovery from a failed start, the timer on
 * destroy and the stop on power loss. start() stores the GPS rule and autostop preferences,
 * creates and starts the service, then fires surfaceCreated on its preview, after which recording
 * may begin. Tests then feed fixes through fix(), drain the main looper and inspect broadcasts,
 * the shadow recorder and the files. The recorder shadow is the one RecordingTest declares, so its
 * static failure flag is shared and must be reset after each test.
 */
package pl.com.solrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pl.com.solrolia.helpers.RoadMediaRecorder;
import pl.com.solrolia.services.RecordingService;
import pl.com.solrolia.widgets.WidgetProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingTest.FailingRecorder.class)
public class RecordingServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers fixed block counts for the external storage root, so that StatFs queries made
		// on it return these figures.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2560, 2560, 2560);
	}

	@After
	public void reset() {
		// MyApplication keeps the last location statically, so it is cleared to stop one test's
		// fix from being seen by the next.
		MyApplication.setLastKnownLocation(null);
		RecordingTest.FailingRecorder.failPrepare = false;
	}

	private ServiceController<RecordingService> start(String gpsRule, boolean autostop) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("gps_require_preference", gpsRule).putBoolean("autostop_preference", autostop).commit();
		// startCommand(0, 1) passes no flags and start id 1.
		ServiceController<RecordingService> controller = Robolectric.buildService(RecordingService.class).create().startCommand(0, 1);
		ShadowWindowManagerImpl windowManager = Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE));
		// The test takes the first view added to the window manager as the preview, so it relies
		// on the service adding its SurfaceView before any other view.
		SurfaceView preview = (SurfaceView) windowManager.getViews().get(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// The fake holder never creates a surface on its own, so every registered callback is
		// called here to let the service go on to the camera and the recorder.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return controller;
	}

	private RoadMediaRecorder recorder(RecordingService service) {
		// Reads the private field by name, so renaming the service's recorder field breaks these
		// tests.
		return ReflectionHelpers.getField(service, "recorder");
	}

	private boolean broadcast(String action) {
		// Scans every broadcast sent since the last clear, so a match from earlier in the same
		// test still counts.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	private void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// The fix reaches the service's location listener only when the main looper runs, hence
		// the idle call.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void recordsOnceSurfaceIsCreatedWithoutGps() {
		RecordingService service = start("0", false).get();

		// The notification is looked up by id 10001. It must be ongoing and offer exactly two
		// actions, the widget toggle first and the photo second.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10001);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(2, notification.actions.length);
		assertEquals(Constants.CLICK_WIDGET, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
		assertEquals(Constants.TAKE_PICTURE, shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());
		ShadowMediaRecorder recorder = shadowOf(recorder(service));
		assertTrue(shadowOf(recorder.getCamera()).isPreviewing());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		// Videos go into a folder named after the current day, in yyyy-MM-dd form, directly under
		// the default path.
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		File video = new File(recorder.getOutputPath());
		assertTrue(video.getName().endsWith(".mp4"));
		assertEquals(new File(StaticFunctions.getDefaultPath(), day), video.getParentFile());
		// With rule "0" the start event is broadcast at once, and the ringer stays normal because
		// the shutter preference was not set.
		assertTrue(broadcast(app.getString(R.string.event1)));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
	}

	@Test
	public void gpsFixStartsRecordingAndTimerWritesTrack() throws Exception {
		// With the shutter preference set, the ringer is switched to vibrate while recording
		// starts and is back to normal after one second.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disable_shutter_preference", true).commit();
		RecordingService service = start("2", false).get();
		// Rule "2" holds recording until a fix arrives, so no start event has been sent yet.
		assertFalse(broadcast(app.getString(R.string.event1)));

		fix(52.25, 21.0);
		assertTrue(broadcast(app.getString(R.string.event1)));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		// Advancing the looper by one second runs the delayed ringer restore and lets the track
		// gain its point at second 0 with the fix's coordinates.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		String track = new String(Files.readAllBytes(new File(recorder(service).getTextFilePath()).toPath()));
		assertTrue(track, track.startsWith("<root>\n<point second=\"0\"><x_loc>52.25</x_loc><y_loc>21.0</y_loc>"));
	}

	@Test
	public void failedStartAtFirstFixRestoresSoundAndIsRetried() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("disable_shutter_preference", true).commit();
		RecordingService service = start("2", false).get();
		// The flag is raised only after start(), so it is the prepare at the first fix that fails.
		RecordingTest.FailingRecorder.failPrepare = true;
		fix(52.25, 21.0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// A failed start is reported as a busy device, and the ringer that was switched for the
		// start is put back.
		assertEquals(app.getString(R.string.busy_device), ShadowToast.getTextOfLatestToast());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());

		RecordingTest.FailingRecorder.failPrepare = false;
		// The next fix retries the start, which now succeeds.
		fix(52.25, 21.0);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder(service)).getState());
		assertEquals(app.getString(R.string.recording_started), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void destroyWhileWaitingForGpsStopsTheTimer() {
		ServiceController<RecordingService> controller = start("2", false);
		// The handler and its runnable are read by reflection; the check is that destroy removed
		// the pending timer runnable while no fix had come.
		Handler timer = ReflectionHelpers.getField(controller.get(), "timerHandler");
		controller.destroy();
		assertFalse(timer.hasCallbacks(ReflectionHelpers.getField(controller.get(), "roadTimer")));
	}

	@Test
	public void powerLossStopsRecordingOnlyWithAutostop() throws Exception {
		// With autostop on, unplugging power must close the track, stop the service by itself,
		// broadcast the stop event and ask the widget to update.
		ServiceController<RecordingService> controller = start("2", true);
		RecordingService service = controller.get();
		fix(52.25, 21.0);
		String xml = recorder(service).getTextFilePath();

		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		ShadowLooper.idleMainLooper();
		assertTrue(new String(Files.readAllBytes(new File(xml).toPath())).endsWith("</root>"));
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(broadcast(app.getString(R.string.event2)));
		Intent widget = null;
		// The loop keeps the last UPDATE_WIDGET intent, which must be addressed to WidgetProvider
		// explicitly.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (Constants.UPDATE_WIDGET.equals(intent.getAction())) {
				widget = intent;
			}
		}
		assertEquals(WidgetProvider.class.getName(), widget.getComponent().getClassName());
		controller.destroy();
		// Destroying the service removes its notification.
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10001));

		// Broadcasts are cleared so that the check below sees only what the second service sends.
		shadowOf(app).clearBroadcastIntents();
		service = start("2", false).get();
		fix(52.25, 21.0);
		// With autostop off, the same power loss leaves the service running and sends no stop
		// event.
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		ShadowLooper.idleMainLooper();
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertFalse(broadcast(app.getString(R.string.event2)));
	}
}
