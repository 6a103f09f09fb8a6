package pl.com.solrolia.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import pl.com.solrolia.R;
import pl.com.solrolia.adapters.TabsPreferencesAdapter;

/**
 * Settings screen: the recording, display and other settings, one tab each.
 */
public class PreferencesActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setUpTabs(this, new TabsPreferencesAdapter(getSupportFragmentManager()),
				R.string.tab_recording, R.string.tab_display, R.string.tab_other);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	/**
	 * Shows the adapter's pages in a ViewPager with one action bar tab each, kept in step with it.
	 * @param titles - string ids of the tab titles, in page order
	 */
	static void setUpTabs(FragmentActivity activity, FragmentPagerAdapter adapter, int... titles) {
		activity.setContentView(R.layout.activity_tabs);
		final ViewPager viewPager = (ViewPager) activity.findViewById(R.id.pager);
		viewPager.setAdapter(adapter);

		final ActionBar actionBar = activity.getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				viewPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};
		for (int title : titles) {
			actionBar.addTab(actionBar.newTab().setText(title).setTabListener(tabListener));
		}

		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
	}
}
