/*
 * Robolectric tests for the clip player and its helpers. Each test starts from an empty clip file,
 * 12-00-00.mp4, under mp4_clips/2024-05-02 in the default path. A track file with the same base
 * name and .xml extension is either recorded through RoadTimer or written by hand. The player is
 * then opened on the clip, and export menu items are chosen to write .kml, .gpx and .srt files
 * beside it, which the tests read back.
 */
package pl.com.solrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import pl.com.solrolia.activities.VideoActivity;
import pl.com.solrolia.helpers.RoadTimer;
import pl.com.solrolia.helpers.ToastGenerator;
import pl.com.solrolia.interfaces.TimerInterface;

@RunWith(RobolectricTestRunner.class)
public class TrackTest implements TimerInterface {

	private File video;
	private ActivityController<VideoActivity> controller;

	public void runEverySecond(int seconds, boolean stopBecauseOfNoSpaceOnDisk, int signalCurrentStatus) {}
	/**
	 * Reports success so the timer never sees a failed start.
	 */
	public boolean startRecording() { return true; }
	public void stopRecording() {}
	public void restartRecording() {}

	@Before
	public void makeVideo() throws Exception {
		// External storage is reported mounted before any path under it is used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(StaticFunctions.getDefaultPath(), "mp4_clips/2024-05-02");
		dir.mkdirs();
		video = new File(dir, "12-00-00.mp4");
		video.createNewFile();
	}

	@After
	public void closePlayer() {
		if (controller != null) {
			controller.destroy();
		}
	}

	private VideoActivity play() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
		intent.putExtra("url", video.getAbsolutePath());
		// setup() runs the activity through create, start and resume; closePlayer destroys it
		// after each test.
		controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
		return controller.get();
	}

	private String read(String extension) throws Exception {
		// Every companion file shares the clip's base name, for example 12-00-00.gpx.
		File file = new File(video.getAbsolutePath().replace(".mp4", extension));
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void recordedTrackIsReadBackAndExported() throws Exception {
		// Registers 25600 available blocks, which diskSpaceInMegabytes shows reads as 100 MB,
		// before the timer runs.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 25600, 25600, 25600);
		Context context = RuntimeEnvironment.getApplication();
		RoadTimer timer = new RoadTimer(context, new ToastGenerator(context), this);
		// The timer writes its points to the .xml file beside the clip, which read(".xml") later
		// parses.
		timer.reset(video.getAbsolutePath().replace(".mp4", ".xml"));
		timer.setRecording(true);
		// Each row is latitude, longitude and speed in metres per second; 10 m/s is 36 km/h.
		double[][] track = {{52.1, 21.1, 10}, {52.2, 21.2, 20}, {52.3, 21.3, 5}};
		for (double[] p : track) {
			timer.setLocationData(p[0], p[1], (float) p[2]);
			timer.run();
		}
		timer.setRecording(false);
		List<String> dates = new ArrayList<>();
		Matcher m = Pattern.compile("<date>(.*?)</date>").matcher(read(".xml"));
		while (m.find()) {
			dates.add(m.group(1));
		}
		// One date per run() call, so three points give three dates, reused below as the expected
		// times.
		assertEquals(3, dates.size());

		VideoActivity activity = play();
		assertNotNull(activity.findViewById(R.id.mapView));
		Menu menu = shadowOf((Activity) activity).getOptionsMenu();
		// Items 2 to 4 export the track; the test then expects .kml, .gpx and .srt files.
		for (int id = 2; id <= 4; id++) {
			activity.onOptionsItemSelected(menu.findItem(id));
		}
		String kml = read(".kml");
		String gpx = read(".gpx");
		String srt = read(".srt");
		String[] speeds = {"36 km/h", "72 km/h", "18 km/h"};
		for (int i = 0; i < 3; i++) {
			// KML lists longitude before latitude, each pair on its own line.
			assertTrue(kml.contains("\n" + track[i][1] + "," + track[i][0] + "\n"));
			assertTrue(gpx, gpx.contains("<trkpt lat=\"" + track[i][0] + "\" lon=\"" + track[i][1] + "\">\n<speed>"
					+ speeds[i] + "</speed>\n<time>" + dates.get(i) + "</time>"));
			// Point i gets cue i+1 spanning one second, so point 0 runs from 00:00:00 to 00:00:01.
			assertTrue(srt, srt.contains((i + 1) + "\n00:00:0" + i + ",000 --> 00:00:0" + (i + 1) + ",000\nDate: "
					+ dates.get(i) + ", speed: " + speeds[i]));
		}
		// Exactly three arrows means no cue beyond the three points.
		assertEquals(3, srt.split(" --> ").length - 1);
	}

	@Test
	public void followCanBeTurnedBackOnAndShortListsExport() throws Exception {
		// The second point has no second attribute, date or speed; export must still number it and
		// leave those fields empty.
		Files.write(new File(video.getAbsolutePath().replace(".mp4", ".xml")).toPath(), ("<root>\n<point second=\"0\"><x_loc>52.1</x_loc>"
				+ "<y_loc>21.1</y_loc><date>d0</date><speed>s0</speed></point><point><x_loc>52.2</x_loc><y_loc>21.2</y_loc></point>\n</root>")
				.getBytes(StandardCharsets.UTF_8));
		VideoActivity activity = play();
		Menu menu = shadowOf((Activity) activity).getOptionsMenu();
		activity.onOptionsItemSelected(menu.findItem(0));
		activity.onPrepareOptionsMenu(menu);
		// Item 0 is toggled twice with a menu refresh between, so the final state must be checked
		// again.
		activity.onOptionsItemSelected(menu.findItem(0));
		assertTrue(menu.findItem(0).isChecked());

		activity.onOptionsItemSelected(menu.findItem(3));
		activity.onOptionsItemSelected(menu.findItem(4));
		assertTrue(read(".gpx").contains("<trkpt lat=\"52.2\" lon=\"21.2\">\n</trkpt>"));
		assertTrue(read(".srt").contains("2\n00:00:01,000 --> 00:00:02,000\nDate: , speed: \nLat: 52.2"));
	}

	@Test
	public void damagedTrackShowsVideoWithoutMap() throws Exception {
		// The file is cut off mid-tag, so it cannot be parsed.
		Files.write(new File(video.getAbsolutePath().replace(".mp4", ".xml")).toPath(),
				"<root>\n<point second=\"0\"><x_loc>52.1</x_loc><y_loc>2".getBytes(StandardCharsets.UTF_8));
		// The title is expected to come from the clip's modification time.
		video.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2024-05-02 14:20:12").getTime());
		VideoActivity activity = play();
		assertEquals("2024-05-02 14:20:12", activity.getActionBar().getTitle());
		assertNull(activity.findViewById(R.id.mapView));
		assertNotNull(activity.findViewById(R.id.videoView));
		// A damaged track drops the map, keeps the video and shows one toast.
		assertEquals(activity.getString(R.string.xml_damaged), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void timeStringCarriesAtSixty() {
		assertEquals("01:02:03", StaticFunctions.makeTimeString(1, 2, 3));
		// 60 seconds carry into the minutes, and in the next line into the hours too.
		assertEquals("00:01:00", StaticFunctions.makeTimeString(0, 0, 60));
		assertEquals("01:00:00", StaticFunctions.makeTimeString(0, 59, 60));
	}

	@Test
	public void speedInKilometresOrMiles() {
		assertEquals("36 km/h", StaticFunctions.generateCurrentSpeed(0, 10f));
		// 10 m/s is about 22.4 mph, shown as a whole 22.
		assertEquals("22 mph", StaticFunctions.generateCurrentSpeed(1, 10f));
	}

	@Test
	public void diskSpaceInMegabytes() {
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 51200, 30000, 25600);
		// 25600 blocks of 4096 bytes make 100 MB, so the result follows the available count, not
		// the 30000 free.
		assertEquals(100, StaticFunctions.checkDiskSpace());
	}
}
