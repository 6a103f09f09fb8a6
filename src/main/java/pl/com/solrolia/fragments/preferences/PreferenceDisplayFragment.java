package pl.com.solrolia.fragments.preferences;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;

import pl.com.solrolia.R;

/**
 * Display settings: what the recording screen shows, units and messages.
 */
public class PreferenceDisplayFragment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.display_preferences);
    }
}
