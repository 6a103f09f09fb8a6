package pl.com.solrolia.fragments.preferences;

import android.os.Bundle;
import android.support.v4.preference.PreferenceFragment;

import pl.com.solrolia.R;

/**
 * Other settings: stop on power loss, emergency number, night mode and automatic deletion.
 */
public class PreferenceOtherFragment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.other_preferences);
    }
}
