/*
 * Supplies the three pages of a preference pager: recording at index 0, display at 1 and other at
 * 2. Each page is a new fragment created on request.
 */
package pl.com.solrolia.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.preference.PreferenceFragment;

import pl.com.solrolia.fragments.preferences.PreferenceDisplayFragment;
import pl.com.solrolia.fragments.preferences.PreferenceOtherFragment;
import pl.com.solrolia.fragments.preferences.PreferenceRecordingFragment;

public class TabsPreferencesAdapter extends FragmentPagerAdapter
{

   public TabsPreferencesAdapter(FragmentManager fm)
   {
      super(fm);
   }

   @Override
   public PreferenceFragment getItem(int index)
   {
      PreferenceFragment fragment = null;
      // Any index outside 0 to 2 returns null. getCount keeps the pager from asking for more than
      // three pages.
      switch (index)
      {
      case 0:
         fragment = new PreferenceRecordingFragment();
         break;
      case 1:
         fragment = new PreferenceDisplayFragment();
         break;
      case 2:
         fragment = new PreferenceOtherFragment();
         break;
      }
      return fragment;
   }

   @Override
   public int getCount()
   {
      return 3;
   }

}
