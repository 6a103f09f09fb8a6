/*
 * Builds the about screen as five swipeable pages, each a fresh fragment made by an inline
 * FragmentPagerAdapter. The adapter and five tab titles go to PreferencesActivity.setUpTabs, which
 * sets the layout and keeps the action bar tabs and the pager in step. Back closes the screen with
 * a slide-out animation.
 */
package pl.com.solrolia.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import pl.com.solrolia.R;
import pl.com.solrolia.fragments.about.AboutContactFragment;
import pl.com.solrolia.fragments.about.AboutEventsFragment;
import pl.com.solrolia.fragments.about.AboutNewsFragment;
import pl.com.solrolia.fragments.about.AboutProblemsFragment;
import pl.com.solrolia.fragments.about.AboutUsageFragment;

/**
 * About screen: news, usage, problems, events and contact, one tab each, as on the settings screen.
 */
public class AboutActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int index) {
				// Index 4, and any higher index, falls to default, so contact is the last page;
				// the titles given to setUpTabs must keep this order.
				switch (index) {
				case 0:
					return new AboutNewsFragment();
				case 1:
					return new AboutUsageFragment();
				case 2:
					return new AboutProblemsFragment();
				case 3:
					return new AboutEventsFragment();
				default:
					return new AboutContactFragment();
				}
			}

			@Override
			public int getCount() {
				// Must equal the number of titles passed to setUpTabs, since each tab selects the
				// page at its own position.
				return 5;
			}
		};
		PreferencesActivity.setUpTabs(this, adapter, R.string.tab_news, R.string.tab_usage,
				R.string.tab_problems, R.string.tab_events, R.string.tab_contact);
	}

	@Override
	public void onBackPressed() {
		finish();
		// Called after finish so the closing screen slides out to the right instead of using the
		// default transition.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
}
