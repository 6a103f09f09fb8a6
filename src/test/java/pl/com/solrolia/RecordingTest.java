/*
 * Checks RecordingActivity, the on-screen recorder: starting and stopping by tapping the preview,
 * recovery from recorder failures, the GPS track and speed display, rotation of old files, photos
 * and the back dialog. Two shadows replace platform classes: FailingRecorder lets a test make
 * prepare or stop throw, and JpegCamera counts takePicture calls and answers each with a tiny
 * JPEG. setUp mounts storage and works out today's folder, start() stores the GPS rule and
 * launches the activity, and tearDown destroys the activity and resets the static state the tests
 * touch. Every test must call start(), since tearDown destroys the controller that start() sets.
 */
package pl.com.solrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pl.com.solrolia.activities.RecordingActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingTest.JpegCamera.class, RecordingTest.FailingRecorder.class})
public class RecordingTest {

	/** A recorder whose prepare can fail as on a busy device, and whose stop can find no data. */
	@Implements(MediaRecorder.class)
	public static class FailingRecorder extends ShadowMediaRecorder {
		/**
		 * The flags are static so a test can turn failures on for whatever recorder instance the
		 * activity creates. tearDown sets both back to false, and RecordingServiceTest shares
		 * failPrepare.
		 */
		static boolean failPrepare, failStop;

		@Implementation
		protected void prepare() {
			if (failPrepare) {
				// MediaRecorder.prepare declares IOException but this shadow method does not;
				// raise throws it anyway, so the activity sees the same checked exception that a
				// busy device gives.
				FailingRecorder.<RuntimeException>raise(new IOException("busy"));
			}
			// With the flag off, the shadow behaves as usual.
			super.prepare();
		}

		@Implementation
		protected void stop() {
			if (failStop) {
				// Thrown before the shadow's own stop runs, so the failure itself leaves the
				// shadow's state unchanged.
				throw new RuntimeException("no valid data");
			}
			super.stop();
		}

		@SuppressWarnings("unchecked")
		private static <E extends Exception> void raise(Exception e) throws E {
			throw (E) e;
		}
	}

	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * A static count of pictures taken, reset in setUp. Only the JPEG callback is ever called,
		 * and it gets a two-byte payload.
		 */
		static int taken;

		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback post, Camera.PictureCallback jpeg) {
			taken++;
			jpeg.onPictureTaken(new byte[] {(byte) 0xFF, (byte) 0xD8}, null);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private ActivityController<RecordingActivity> controller;
	private File day;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1024, 1024, 1024);
		// Today's folder under the default path, named in yyyy-MM-dd form; the tests expect the
		// activity to create and use it.
		day = new File(StaticFunctions.getDefaultPath(), new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
		JpegCamera.taken = 0;
	}

	@After
	public void tearDown() {
		controller.destroy();
		// The shadow flags and MyApplication's recording-screen flag and last location are static
		// and survive between tests, so they are restored here.
		FailingRecorder.failPrepare = FailingRecorder.failStop = false;
		StaticFunctions.isProEdition = false;
		MyApplication.setIsRecordingActivityShown(false);
		MyApplication.setLastKnownLocation(null);
	}

	private RecordingActivity start(String requireGps) {
		prefs.edit().putString("gps_require_preference", requireGps).commit();
		// setup() runs create, start, resume and makes the activity visible, so its views and
		// options menu exist when start() returns.
		controller = Robolectric.buildActivity(RecordingActivity.class).setup();
		return controller.get();
	}

	private ShadowMediaRecorder recorder(RecordingActivity activity) {
		// Reads the activity's private recorder field by name and returns its shadow.
		return shadowOf((MediaRecorder) ReflectionHelpers.getField(activity, "recorder"));
	}

	private String output(RecordingActivity activity) {
		return recorder(activity).getOutputPath();
	}

	private String tap(RecordingActivity activity) {
		// A single ACTION_DOWN at (1, 1) on the preview toggles recording; the looper is drained
		// before the output path is read.
		activity.findViewById(R.id.videoView1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		return output(activity);
	}

	private String menuTitle(RecordingActivity activity) {
		// The first options item carries the tap-to-start or tap-to-stop hint; its title is
		// trimmed before it is compared.
		return shadowOf(activity).getOptionsMenu().getItem(0).getTitle().toString().trim();
	}

	@Test
	public void tapStartsAndStopsRecording() {
		RecordingActivity activity = start("0");
		File video = new File(tap(activity));
		assertTrue(day.isDirectory());
		assertEquals(day, video.getParentFile());
		// The file name is two two-digit groups joined by a dash, followed by .mp4.
		assertTrue(video.getName().matches("\\d\\d-\\d\\d\\.mp4"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(activity).getState());
		// While recording, the menu hint reads tap-to-stop; after the second tap it returns to
		// tap-to-start and the recorder returns to its initial state.
		assertEquals(app.getString(R.string.tap_to_stop), menuTitle(activity));

		tap(activity);
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder(activity).getState());
		assertEquals(app.getString(R.string.tap_to_start), menuTitle(activity));
	}

	@Test
	public void recorderFailuresLeaveTheScreenReady() {
		// The shutter preference makes the start switch the ringer to vibrate, so the one-second
		// idle can show that the ringer was put back after the failure.
		prefs.edit().putBoolean("disable_shutter_preference", true).commit();
		RecordingActivity activity = start("0");
		FailingRecorder.failPrepare = true;
		tap(activity);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(app.getString(R.string.tap_to_start), menuTitle(activity));
		// After the failed start the camera preview is still running, so the screen is ready to
		// start again.
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(activity, "mCamera")).isPreviewing());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());

		FailingRecorder.failPrepare = false;
		tap(activity);
		// Here stop fails after a good start, and the activity must still return the recorder to
		// its initial state.
		FailingRecorder.failStop = true;
		tap(activity);
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder(activity).getState());
	}

	@Test
	public void unwritableTrackStopsRecordingWithMessage() {
		// Points the recording path at a folder that does not exist. The video still starts, and
		// the timer tick that writes the track then fails.
		prefs.edit().putString("path_preference", new File(Environment.getExternalStorageDirectory(), "missing/rec").getPath()).commit();
		RecordingActivity activity = start("2");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// A location with default coordinates is enough for rule "2" to start recording.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(activity).getState());

		((Runnable) ReflectionHelpers.getField(activity, "roadTimer")).run();
		assertEquals(app.getString(R.string.error_write_xml), ShadowToast.getTextOfLatestToast());
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, recorder(activity).getState());
	}

	@Test
	public void firstFixStartsRecordingAndTrackIsWritten() throws Exception {
		RecordingActivity activity = start("2");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.25);
		fix.setLongitude(21.5);
		// Speed is given in metres per second: 10 m/s × 3.6 = 36 km/h, the value expected both in
		// the track and on screen.
		fix.setSpeed(10f);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		String video = output(activity);
		assertNotNull(video);

		((Runnable) ReflectionHelpers.getField(activity, "roadTimer")).run();
		// Pausing ends the recording and closes the track, which must then end with </root>.
		controller.pause();
		// The track lies next to the video, with .xml in place of .mp4.
		String track = new String(Files.readAllBytes(new File(video.replace(".mp4", ".xml")).toPath()), "UTF-8");
		assertTrue(track.startsWith("<root>"));
		assertTrue(track.endsWith("</root>"));
		assertTrue(track.contains("<x_loc>52.25</x_loc><y_loc>21.5</y_loc>"));
		assertTrue(track.contains("<speed>36 km/h</speed>"));
		assertEquals("Lat: 52.25\nLon: 21.5", ((TextView) activity.findViewById(R.id.gps)).getText().toString());
		assertEquals("36 km/h", ((TextView) activity.findViewById(R.id.speed)).getText().toString());
	}

	@Test
	public void thirdFileDeletesOldestVideoAndTrack() throws Exception {
		// These settings keep at most two recordings and name files down to the millisecond, so
		// the three files made here get distinct names.
		prefs.edit().putString("record_files_preference", "2").putString("file_name_format_preference", "HH-mm-ss-SSS").commit();
		RecordingActivity activity = start("0");
		File[] videos = new File[3];
		for (int i = 0; i < 3; i++) {
			// The short sleep makes sure that successive names differ at least in their
			// millisecond part.
			Thread.sleep(5);
			// The first recording starts with a tap; the later ones start through
			// restartRecording.
			if (i == 0) tap(activity); else activity.restartRecording();
			videos[i] = new File(output(activity));
			// The shadow recorder writes nothing, so the test creates each video and its track
			// itself; createNewFile returning true also proves that each name is new.
			assertTrue(videos[i].createNewFile());
			assertTrue(xml(videos[i]).createNewFile());
		}
		// By the third start the oldest video and its track have been deleted, while the second
		// pair is kept.
		assertFalse(videos[0].exists());
		assertFalse(xml(videos[0]).exists());
		assertTrue(videos[1].exists() && xml(videos[1]).exists());
	}

	private File xml(File video) {
		return new File(video.getPath().replace(".mp4", ".xml"));
	}

	@Test
	public void photoOnBroadcastAndFreeLimit() {
		RecordingActivity activity = start("0");
		// The TAKE_PICTURE broadcast triggers a photo, which is saved as a .jpg in today's folder
		// with a name of three two-digit groups.
		app.sendBroadcast(new Intent(Constants.TAKE_PICTURE));
		ShadowLooper.idleMainLooper();
		assertEquals(1, JpegCamera.taken);
		assertEquals(1, day.list((dir, name) -> name.matches("\\d\\d-\\d\\d-\\d\\d\\.jpg")).length);

		// A second photo, requested with the button, is refused: the count stays at 1 and the
		// limit message, formatted with 20, is shown.
		activity.findViewById(R.id.photoImage).performClick();
		assertEquals(1, JpegCamera.taken);
		assertEquals(app.getString(R.string.photo_limit_reached, 20), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backWhileRecordingAsksAndKeepingIsPro() {
		RecordingActivity activity = start("0");
		tap(activity);
		// Back while recording must not finish the activity; instead it shows a dialog whose three
		// buttons are all visible.
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
			assertEquals(View.VISIBLE, dialog.getButton(button).getVisibility());
		}
		assertFalse(activity.isFinishing());

		// Menu item 9 exists in the free edition, but choosing it only shows the pro-only message.
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(9));
		shadowOf(activity).clickMenuItem(9);
		assertEquals(app.getString(R.string.option_in_pro), ShadowToast.getTextOfLatestToast());
	}
}
