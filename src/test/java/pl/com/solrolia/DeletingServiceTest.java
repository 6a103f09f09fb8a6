/*
 * Robolectric tests of automatic deletion in a temporary recordings folder set as path_preference.
 * The Space shadow replaces StatFs so that free space falls as recordings pile up. file() makes
 * day folders of empty, back-dated files, prefs writes settings and run() starts DeletingService
 * once. The tests cover the alarm that RoadMediaRecorder schedules, deletion by age, deletion of
 * the oldest files until there is enough space, and both rules together.
 */
package pl.com.solrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import pl.com.solrolia.helpers.RoadMediaRecorder;
import pl.com.solrolia.services.DeletingService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeletingServiceTest.Space.class)
public class DeletingServiceTest {

	/** Free space is 150 MB less 40 MB for each recording left in the folder. */
	@Implements(StatFs.class)
	public static class Space {
		/**
		 * Static, because the shadow cannot see the test instance; recordingsFolder sets it before
		 * each test.
		 */
		static File root;

		/**
		 * Empty constructor, so the path given to StatFs is ignored and space is computed from
		 * root alone.
		 */
		@Implementation
		protected void __constructor__(String path) {
		}

		@Implementation
		protected long getBlockSizeLong() {
			// One block is 1 MB, so available blocks equal free MB; with three recordings, 150 -
			// 120 = 30 MB.
			return 1024 * 1024;
		}

		@Implementation
		protected long getAvailableBlocksLong() {
			// Clamped at zero, since four recordings would give 150 - 160 = -10.
			return Math.max(0, 150 - 40 * recordings(root));
		}

		private static int recordings(File dir) {
			int count = 0;
			for (File f : dir.listFiles()) {
				// Subfolders are counted recursively; .xml files are not counted as recordings.
				count += f.isDirectory() ? recordings(f) : f.getName().endsWith(".xml") ? 0 : 1;
			}
			return count;
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private File root;

	@Before
	public void recordingsFolder() {
		root = new File(folder.getRoot(), "mp4_clips");
		Space.root = root;
		prefs("path_preference", root.getPath());
	}

	private void prefs(String key, Object value) {
		// Booleans are stored as booleans, everything else as strings, so numeric settings like
		// "30" are stored as text.
		if (value instanceof Boolean) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
		} else {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
		}
	}

	private File file(String day, String name, int hoursOld) throws IOException {
		File f = new File(new File(root, day), name);
		f.getParentFile().mkdirs();
		f.createNewFile();
		// Back-dates by hoursOld hours; 240 hours is ten days, past the seven-day limit used
		// below, while 24 hours is within it.
		f.setLastModified(System.currentTimeMillis() - hoursOld * 3600_000L);
		return f;
	}

	private void run() {
		// Builds a fresh service and starts it with flags 0 and start id 1.
		Robolectric.buildService(DeletingService.class).create().startCommand(0, 1);
	}

	@Test
	public void alarmStartsDeletionOfOldFiles() throws IOException {
		prefs("run_deleting_time_preference", "30");
		prefs("deleting_old_preference", true);
		prefs("days_offset_preference", "7");
		prefs("auto_deleting_preference", true);
		File oldDay = file("old", "a.mp4", 240).getParentFile();
		File oldXml = file("old", "a.xml", 240);
		File mixedOld = file("mixed", "b.mp4", 200);
		File mixedXml = file("mixed", "b.xml", 200);
		File mixedNew = file("mixed", "c.jpg", 24);
		File recent = file("new", "d.mp4", 0);

		RoadMediaRecorder recorder = new RoadMediaRecorder(app, false);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		// run_deleting_time_preference "30" is read as minutes: 30 * 60 * 1000 = 1,800,000 ms.
		assertEquals(30 * 60 * 1000, alarm.getIntervalMs());
		Intent saved = shadowOf(alarm.operation).getSavedIntent();
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
		assertEquals(DeletingService.class.getName(), saved.getComponent().getClassName());

		ServiceController<DeletingService> service = Robolectric.buildService(DeletingService.class, saved).create().startCommand(0, 1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		// Files older than seven days go with their .xml files, and the emptied folder old goes
		// too; c.jpg at 24 hours keeps mixed alive.
		assertFalse(oldDay.exists() || oldXml.exists() || mixedOld.exists() || mixedXml.exists());
		assertTrue(mixedNew.exists() && recent.exists());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.auto_deleting_started)));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.auto_deleting_finished)));

		recorder.release();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void oldestFilesGoUntilSpaceIsEnough() throws IOException {
		prefs("deleting_space_preference", true);
		prefs("space_offset_preference", "100");
		File first = file("x", "a.mp4", 72);
		File firstXml = file("x", "a.xml", 72);
		File second = file("x", "b.jpg", 48);
		File last = file("y", "c.mp4", 24);

		// Three recordings leave 30 MB, below 100. Deleting a.mp4 and its xml gives 70 MB;
		// deleting b.jpg gives 110 MB, which ends the run. Folder x goes once it is empty, and
		// c.mp4 stays.
		run();
		assertFalse(first.exists() || firstXml.exists() || second.exists() || second.getParentFile().exists());
		assertTrue(last.exists());

		// At most 150 MB can ever be free, so 1000 MB is never reached: c.mp4 and its folder go,
		// but root itself is kept.
		prefs("space_offset_preference", "1000");
		run();
		assertFalse(last.getParentFile().exists());
		assertTrue(root.exists());
	}

	@Test
	public void spaceRuleRunsAfterOldFilesRule() throws IOException {
		prefs("deleting_old_preference", true);
		prefs("days_offset_preference", "7");
		prefs("deleting_space_preference", true);
		prefs("space_offset_preference", "100");
		File old = file("old", "a.mp4", 240);
		File older = file("new", "b.mp4", 24);
		File newest = file("new", "c.mp4", 0);

		// Old-file rule removes a.mp4 (240 h) and its folder, leaving two recordings and 70 MB.
		// The space rule then deletes the older b.mp4, reaching 110 MB, so c.mp4 stays.
		run();
		assertFalse(old.getParentFile().exists() || older.exists());
		assertTrue(newest.exists());
	}
}
