/*
 * Robolectric tests of the about screen, each starting from an AboutActivity built through setup.
 * page() swipes the pager to a tab and returns that page's fragment view. One test checks the tab
 * count and that tapping an event row copies its name to the clipboard. The other checks that the
 * mail button starts a chooser wrapping a mailto send intent.
 */
package pl.com.solrolia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import pl.com.solrolia.activities.AboutActivity;
import pl.com.solrolia.fragments.about.AboutContactFragment;
import pl.com.solrolia.fragments.about.AboutEventsFragment;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	private AboutActivity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
	}

	private View page(int index, Class<? extends Fragment> type) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(index);
		// Runs the pending main-thread work so the pager has attached the page's fragment before
		// it is looked up.
		ShadowLooper.idleMainLooper();
		// FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and the
		// item index, so this finds the fragment made for that index; the cast fails if the page
		// holds another type.
		return type.cast(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index)).getView();
	}

	@Test
	public void fiveTabsAndTappedEventIsCopied() {
		assertEquals(5, activity.getActionBar().getTabCount());
		View events = page(3, AboutEventsFragment.class);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		for (int list : new int[] {R.id.firstLinearLayout, R.id.secondLinearLayout}) {
			// Takes the child at position 1 of each event list, so each list needs at least two
			// children.
			View row = ((ViewGroup) events.findViewById(list)).getChildAt(1);
			row.performClick();
			// Each click overwrites the clip, so each list's row is compared with the clip it just
			// produced.
			assertEquals(((TextView) row.findViewById(R.id.eventName)).getText().toString(),
					clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		}
	}

	@Test
	public void mailButtonOffersMailApps() {
		page(4, AboutContactFragment.class).findViewById(R.id.send_email).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		// The scheme-specific part of a mailto URI is the address, compared here with the
		// fragment's EMAIL constant.
		assertEquals(AboutContactFragment.EMAIL, mail.getData().getSchemeSpecificPart());
	}
}
