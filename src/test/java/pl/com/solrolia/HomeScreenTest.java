/*
 * Checks the home screen on a Robolectric runtime: what each panel opens, how the background panel
 * starts the service and swaps images, the start-up discount dialog and the licence dialog. Every
 * test builds a fresh MainActivity through start() after mountStorage has set external storage to
 * mounted. freeEdition clears the static pro flag afterwards, so a test that sets it does not
 * affect the next one.
 */
package pl.com.solrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pl.com.solrolia.activities.AboutActivity;
import pl.com.solrolia.activities.MainActivity;
import pl.com.solrolia.activities.PlayActivity;
import pl.com.solrolia.activities.PreferencesActivity;
import pl.com.solrolia.activities.RecordingActivity;
import pl.com.solrolia.services.RecordingService;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void freeEdition() {
		StaticFunctions.isProEdition = false;
	}

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void panelsOpenTheirScreens() {
		MainActivity activity = start();
		// The two arrays are paired by index: the panel at position i must start the screen at
		// position i, so a new panel needs its screen added at the same place.
		int[] panels = {R.id.recording_panel, R.id.preferences_panel, R.id.about_panel, R.id.play_panel};
		Class<?>[] screens = {RecordingActivity.class, PreferencesActivity.class, AboutActivity.class, PlayActivity.class};
		for (int i = 0; i < panels.length; i++) {
			activity.findViewById(panels[i]).performClick();
			// getNextStartedActivity consumes the intent it returns, so each pass of the loop sees
			// only the start caused by its own click.
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void backgroundPanelStartsRecordingServiceAndSwitchesImages() {
		MainActivity activity = start();
		activity.findViewById(R.id.background_panel).performClick();

		Application app = RuntimeEnvironment.getApplication();
		assertEquals(RecordingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ImageView background = activity.findViewById(R.id.background_image);
		ImageView record = activity.findViewById(R.id.record_image);
		// getCreatedFromResId tells which drawable resource a view now shows, so these two checks
		// prove that the click swapped both images.
		assertEquals(R.drawable.background2_new, shadowOf(background.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.record_disabled, shadowOf(record.getDrawable()).getCreatedFromResId());

		// the service tells the home screen when it stops
		app.sendBroadcast(new Intent("solrolia.intent.action.ACTION_RECORDING_STOPPED"));
		// The receiver runs on the main looper, so the looper must be drained before the
		// background image is checked again.
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.background_new, shadowOf(background.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void discountOfferShowsUntilDeclined() {
		start();
		// The dialog shown on a first launch is the discount offer.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pro_discount),
				shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();

		// Resetting clears the shadow's record of shown dialogs, so a null on the next launch
		// means that launch showed no dialog at all, not merely a different one.
		ShadowAlertDialog.reset();
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void licenceIsCheckedOnlyInProEdition() {
		String noLicence = RuntimeEnvironment.getApplication().getString(R.string.unlicensed_app_message);
		start();
		// In the free edition the launch still shows a dialog, since its message is read here, but
		// that message must not be the licence text.
		assertFalse(noLicence.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

		StaticFunctions.isProEdition = true;
		ShadowAlertDialog.reset();
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With the pro flag set, the launch must show the licence dialog and keep it open.
		assertTrue(dialog.isShowing());
		assertEquals(noLicence, shadowOf(dialog).getMessage().toString());
	}
}
