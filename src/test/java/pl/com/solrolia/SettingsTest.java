/*
 * Checks PreferencesActivity: three action-bar tabs kept in step with a ViewPager of preference
 * fragments, the free-edition limits on duration and file count, frame-rate validation, and adding
 * a recording folder through the directory chooser. Each test gets a fresh activity from start()
 * and reaches a tab's fragment through tab(). It reads saved values back from the default shared
 * preferences with stored(). freeEdition resets the static pro flag afterwards.
 */
package pl.com.solrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import java.util.Arrays;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pl.com.solrolia.activities.PreferencesActivity;
import pl.com.solrolia.fragments.preferences.PreferenceDisplayFragment;
import pl.com.solrolia.fragments.preferences.PreferenceOtherFragment;
import pl.com.solrolia.fragments.preferences.PreferenceRecordingFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private PreferencesActivity activity;

	@Before
	public void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
	}

	@After
	public void freeEdition() {
		StaticFunctions.isProEdition = false;
	}

	private <T extends Fragment> T tab(int index, Class<T> type) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(index);
		ShadowLooper.idleMainLooper();
		// The tag has the form FragmentPagerAdapter gives its pages: the pager's id followed by
		// the page index.
		return type.cast(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index));
	}

	private String stored(String key) {
		// Returns null when the key was never stored.
		return PreferenceManager.getDefaultSharedPreferences(activity).getString(key, null);
	}

	@Test
	public void threeTabsFollowThePagerAndStoreWhatIsChosen() {
		ActionBar bar = activity.getActionBar();
		ViewPager pager = activity.findViewById(R.id.pager);
		assertEquals(3, bar.getTabCount());
		int[] titles = {R.string.tab_recording, R.string.tab_display, R.string.tab_other};
		for (int i = 0; i < 3; i++) {
			assertEquals(activity.getString(titles[i]), bar.getTabAt(i).getText());
		}
		// Tabs and pager stay in step both ways: choosing a tab moves the pager, and paging
		// selects the matching tab.
		bar.selectTab(bar.getTabAt(2));
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(1);
		assertEquals(1, bar.getSelectedNavigationIndex());

		assertNotNull(tab(0, PreferenceRecordingFragment.class).findPreference("duration_preference"));
		assertNotNull(tab(2, PreferenceOtherFragment.class).findPreference("autostop_preference"));
		ListPreference speed = (ListPreference) tab(1, PreferenceDisplayFragment.class).findPreference("speed_preference");
		// Setting the value through the preference writes it to the shared preferences at once.
		speed.setValue("1");
		assertEquals("1", stored("speed_preference"));
	}

	@Test
	public void freeEditionLimitsOfferThePro() {
		PreferenceRecordingFragment recording = tab(0, PreferenceRecordingFragment.class);
		ListPreference duration = (ListPreference) recording.findPreference("duration_preference");
		// In the free edition "0" is refused: the preference falls back to "30", which is also the
		// stored value, and a pro-only toast is shown.
		duration.setValue("0");
		assertEquals("30", duration.getValue());
		assertEquals("30", stored("duration_preference"));
		assertEquals(activity.getString(R.string.option_in_pro), ShadowToast.getTextOfLatestToast());
		// The refusal also starts an ACTION_VIEW intent for the pro edition's store page.
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=eu.solrolia.pro", store.getDataString());

		ListPreference files = (ListPreference) recording.findPreference("record_files_preference");
		// Choosing 5 files is capped in the free edition, and "2" is stored instead.
		files.setValue("5");
		assertEquals("2", stored("record_files_preference"));

		StaticFunctions.isProEdition = true;
		// With the pro flag set, the same "0" is accepted and stored.
		duration.setValue("0");
		assertEquals("0", stored("duration_preference"));
	}

	@Test
	public void emptyOrDecimalFrameRateIsRefusedAndSetTo30() {
		EditTextPreference frameRate = (EditTextPreference) tab(0, PreferenceRecordingFragment.class)
				.findPreference("frame_rate_preference");
		// An empty rate is refused with an invalid-input dialog, and the text is reset to 30.
		frameRate.setText("");
		assertEquals(activity.getString(R.string.invalid_input),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("30", frameRate.getText());
		assertEquals("30", stored("frame_rate_preference"));

		// A decimal rate is refused too, so the stored value stays 30.
		frameRate.setText("29.97");
		assertEquals("30", stored("frame_rate_preference"));
	}

	@Test
	public void addPathOpensChooserAndStoresTheChosenFolder() {
		ListPreference path = (ListPreference) tab(0, PreferenceRecordingFragment.class).findPreference("path_preference");
		// Choosing the add-path entry opens the directory chooser.
		path.setValue(activity.getString(R.string.add_path));
		ShadowLooper.idleMainLooper();
		DirectoryChooserFragment chooser = chooser();
		assertNotNull(chooser);

		// the chooser starts in "/", the app's initial folder
		chooser.getView().findViewById(net.rdrei.android.dirchooser.R.id.btnConfirm).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("/", stored("path_preference"));
		// Confirming stores the chosen folder, selects it and adds it to the entry values, and the
		// chooser then closes.
		assertEquals("/", path.getValue());
		assertTrue(Arrays.asList(path.getEntryValues()).contains("/"));
		assertNull(chooser());
	}

	private DirectoryChooserFragment chooser() {
		// The chooser is a platform fragment, so it is searched for in getFragmentManager, not in
		// the support manager that holds the tabs.
		for (android.app.Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment instanceof DirectoryChooserFragment) {
				return (DirectoryChooserFragment) fragment;
			}
		}
		return null;
	}
}
