/*
 * Checks the recordings browser: a folder list with an ad row on top, a per-day file list with
 * durations, track markers and start times, thumbnail loading into recycled rows, and deletion.
 * Before each test, makeRecordings builds a fixed tree under the stored path: two day folders
 * holding a few empty files, with fake durations for the videos. It also changes the default time
 * zone, which restoreZone puts back afterwards. Tests drive the activity through its list adapter
 * and list view, and the helpers open context-menu actions and confirm their dialogs.
 */
package pl.com.solrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.solrolia.activities.PlayActivity;
import pl.com.solrolia.adapters.AdvertisingAdapter;
import pl.com.solrolia.adapters.VideoAdapter;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

	private File root, newest;
	/**
	 * The default zone is saved when the test object is built, because TimeZone.setDefault is
	 * global to the JVM and would otherwise carry over to later tests.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void makeRecordings() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		root = new File(StaticFunctions.getDefaultPath(), "mp4_clips");
		// PlayActivity reads its root folder from this preference, so the value must be stored
		// before start().
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("path_preference", root.getPath()).commit();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		newest = new File(root, "2024-05-02");
		newest.mkdirs();
		new File(root, "2024-05-01").mkdirs();
		new File(root, "2024-05-01/x.mp4").createNewFile();
		// The newer folder gets two videos, one photo and a track for a.mp4 only; the list shows
		// that track as a marker on its video, not as a row of its own.
		for (String name : new String[] {"a.mp4", "a.xml", "b.mp4", "c.jpg"}) {
			new File(newest, name).createNewFile();
		}
		// The shadow retriever reports durations only for registered paths. 65000 ms is shown as
		// 01:05, and 3725000 ms is 3725 s, which is shown as 01:02:05.
		ShadowMediaMetadataRetriever.addMetadata(new File(newest, "a.mp4").getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
		ShadowMediaMetadataRetriever.addMetadata(new File(newest, "b.mp4").getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
		// Only a.mp4 gets a fixed modification time; the start time expected for it later is this
		// value minus its 65000 ms duration.
		new File(newest, "a.mp4").setLastModified(1714651265000L);
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private PlayActivity start() {
		return Robolectric.buildActivity(PlayActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class)).setup().get();
	}

	private void assertFolderList(PlayActivity activity, String... folders) {
		ListAdapter adapter = activity.getListAdapter();
		assertTrue(adapter instanceof AdvertisingAdapter);
		// Position 0 is always the ad row, so the count is the number of folders plus one, and
		// folder i sits at position i + 1.
		assertEquals(folders.length + 1, adapter.getCount());
		assertTrue(adapter.getView(0, null, activity.getListView()) instanceof AdView);
		for (int i = 0; i < folders.length; i++) {
			assertEquals(folders[i], adapter.getItem(i + 1));
		}
	}

	private View row(PlayActivity activity, int position, int id) {
		// Builds a fresh row with no recycled view, so each check sees exactly how the adapter
		// fills that position.
		return activity.getListAdapter().getView(position, null, activity.getListView()).findViewById(id);
	}

	private void chooseAndConfirm(PlayActivity activity, int id, int position) {
		// The target view is null and the id equals the position; the activity is expected to use
		// only the position from this info.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		// RoboMenuItem carries no menu info of its own, so getMenuInfo is overridden to give the
		// activity the chosen row.
		activity.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		// Each delete action asks for confirmation; the positive button carries it out, and the
		// looper is then drained so that work posted by the click runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void browsesDayFoldersAndGoesBack() {
		PlayActivity activity = start();
		assertFolderList(activity, "2024-05-02", "2024-05-01");

		ListView list = activity.getListView();
		// Position 1 is the first folder after the ad row, which is the newest one.
		shadowOf(list).performItemClick(1);
		assertTrue(activity.getListAdapter() instanceof VideoAdapter);
		// Four files give three rows because the .xml is folded into its video; the rows run in
		// descending name order: c.jpg, b.mp4, a.mp4.
		assertEquals(3, activity.getListAdapter().getCount());
		assertEquals("c.jpg", activity.getListAdapter().getItem(0));
		// A photo has no duration, so its duration field shows the photo label instead.
		assertEquals(activity.getString(R.string.photo), ((TextView) row(activity, 0, R.id.FileDuration)).getText().toString());
		assertEquals(View.GONE, row(activity, 0, R.id.xml_exists).getVisibility());
		assertEquals(View.GONE, row(activity, 1, R.id.xml_exists).getVisibility());
		assertEquals("01:02:05", ((TextView) row(activity, 1, R.id.FileDuration)).getText().toString());
		assertEquals(View.VISIBLE, row(activity, 2, R.id.xml_exists).getVisibility());
		assertEquals("01:05", ((TextView) row(activity, 2, R.id.FileDuration)).getText().toString());
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(1714651200000L)),
				((TextView) row(activity, 2, R.id.FilePath)).getText().toString());

		// The first back press from a file list returns to the folder list without finishing; only
		// a second press at folder level finishes the activity.
		activity.onBackPressed();
		assertFolderList(activity, "2024-05-02", "2024-05-01");
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recycledRowGetsNoLateThumbnailOfItsOldFile() {
		List<Runnable> tasks = new ArrayList<>();
		// Queuing the tasks instead of running them lets the test choose the order in which the
		// thumbnail loads complete.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		PlayActivity activity = start();
		shadowOf(activity.getListView()).performItemClick(1);
		// The row built for the photo at position 0 is passed back as convertView for the video at
		// position 1, the way a scrolling list recycles rows.
		View row = activity.getListAdapter().getView(0, null, activity.getListView());
		activity.getListAdapter().getView(1, row, activity.getListView());
		// Running the queued tasks from last to first makes the photo's stale load finish after
		// the video's, so the check below fails if a late result is not discarded.
		for (int i = tasks.size() - 1; i >= 0; i--) {
			tasks.get(i).run();
		}
		ShadowLooper.idleMainLooper();
		// the video's thumbnail is empty here; the photo's, from the task that ended last, is not
		assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.list_image)).getDrawable()).getBitmap());
	}

	@Test
	public void deletesVideoWithTrackAndFolder() {
		PlayActivity activity = start();
		shadowOf(activity.getListView()).performItemClick(1);
		// Position 2 is a.mp4; deleting it must also remove a.xml, keep b.mp4 and leave two rows.
		chooseAndConfirm(activity, R.id.delete, 2);
		assertFalse(new File(newest, "a.mp4").exists());
		assertFalse(new File(newest, "a.xml").exists());
		assertTrue(new File(newest, "b.mp4").exists());
		assertEquals(2, activity.getListAdapter().getCount());

		activity.onBackPressed();
		// Back at the folder list, position 1 is the newest folder; deleting it removes the folder
		// with its contents and leaves only the older one.
		chooseAndConfirm(activity, R.id.delete_dir, 1);
		assertFalse(newest.exists());
		assertFolderList(activity, "2024-05-01");
	}
}
