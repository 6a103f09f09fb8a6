/*
 * Shows the recording settings from an XML resource and keeps each entry's summary, value limits
 * and side dialogs in step with the stored preferences. onCreate loads the screen and fills the
 * storage path list. It sets that list to its first entry when the stored value is empty, then
 * sends every preference through updatePreference with isStarting true. Later changes arrive
 * through onSharedPreferenceChanged and call updatePreference with isStarting false, so the
 * resolution dialog, the directory chooser, the frame-rate dialog and the advanced toast appear
 * only after changes. A chooser result or a cancel goes through savePathPreference, which stores
 * the path and rebuilds the list.
 */
package pl.com.solrolia.fragments.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.preference.PreferenceFragment;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import pl.com.solrolia.R;
import pl.com.solrolia.SpecialFunctions;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.dialogs.IncorrectInputDialog;
import pl.com.solrolia.dialogs.PreferenceChangedDialog;

public class PreferenceRecordingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        DirectoryChooserFragment.OnFragmentInteractionListener
{
    /**
     * The storage path list; loadPathsToSpinner rewrites its entries, and savePathPreference
     * rewrites its value.
     */
    ListPreference pathListPreference = null;
    private DirectoryChooserFragment mDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.recording_preferences);

        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        pathListPreference = (ListPreference) findPreference("path_preference");
        // Must run before setValueIndex, because index 0 refers to the entries built here: the
        // writable external folder, then each app-specific folder, with the add-path label last.
        loadPathsToSpinner();

        // An empty stored value takes the first entry; if no storage folder was found, that first
        // entry is the add-path label itself.
        if(pathListPreference.getValue().length() == 0)
            pathListPreference.setValueIndex(0);

        reloadPreferences();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // findPreference returns null for a key not on this screen; updatePreference then matches
        // no branch and does nothing.
        updatePreference(findPreference(key), false);
    }

    private void reloadPreferences()
    {
        // Walks top-level entries and one level of groups; a group nested inside a group matches
        // none of updatePreference's three types and is skipped.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i)
        {
            Preference preference = getPreferenceScreen().getPreference(i);

            if (preference instanceof PreferenceGroup)
            {
                PreferenceGroup preferenceGroup = (PreferenceGroup) preference;

                for (int j = 0; j < preferenceGroup.getPreferenceCount(); ++j)
                    updatePreference(preferenceGroup.getPreference(j), true);
            }
            else
                updatePreference(preference, true);
        }
    }

    /**
     * Keys are matched with contains, so any key that includes the given text takes that rule.
     */
    private void updatePreference(Preference preference, boolean isStarting)
    {
        if (preference instanceof ListPreference)
        {
            ListPreference listPreference = ((ListPreference) preference);

            if(listPreference.getKey().contains("resolution_preference") && !isStarting)
            {
                PreferenceChangedDialog preferenceChangedDialog = new PreferenceChangedDialog(getActivity());
                preferenceChangedDialog.display();
            }

            // The add-path label is both an entry and its value, because loadPathsToSpinner uses
            // one array for both; selecting it opens the chooser.
            if (listPreference.getKey().contains("path_preference") &&
                    !isStarting &&
                    getText(R.string.add_path).toString().equals(listPreference.getValue()))
            {
                DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                        .newDirectoryName("SolroLia")
                        .allowNewDirectoryNameModification(true)
                        .initialDirectory("/")
                        .build();
                mDialog = DirectoryChooserFragment.newInstance(config);
                mDialog.setDirectoryChooserListener(this);
                // Back and outside taps do not close the chooser, so it ends through
                // onSelectDirectory or onCancelChooser, and both replace the label value with a
                // real path.
                mDialog.setCancelable(false);
                mDialog.show(getActivity().getFragmentManager(), null);
            }

            // When isFree() is true, "0" and "45" become "30"; setValue stores the new value,
            // which fires onSharedPreferenceChanged again, and "30" no longer matches on that
            // pass.
            if (listPreference.getKey().contains("duration_preference")
                    && StaticFunctions.isFree() && (listPreference.getValue().equals("0") || listPreference.getValue().equals("45")))
            {
                SpecialFunctions.showBuyProScreen(getActivity(), isStarting);

                //set "30 minutes"
                listPreference.setValue("30");
            }

            // Same pattern for record counts: with isFree() true, "0", "3", "5" or "10" become
            // "2".
            if (listPreference.getKey().contains("record_files_preference")
                    && StaticFunctions.isFree() && Arrays.asList(new String[]{"0", "3", "5", "10"}).contains(listPreference.getValue()))
            {
                SpecialFunctions.showBuyProScreen(getActivity(), isStarting);

                //set "2" of records
                listPreference.setValue("2");
            }

            // With isFree() true, "5", "10" or "20" become "0".
            if (listPreference.getKey().contains("auto_taking_photos_preference")
                    && StaticFunctions.isFree() && Arrays.asList(new String[]{"5", "10", "20"}).contains(listPreference.getValue()))
            {
                SpecialFunctions.showBuyProScreen(getActivity(), isStarting);

                listPreference.setValue("0");
            }

            // Runs after the rules above, so the summary shows the replacement entry, for example
            // the "30" label instead of the "45" one.
            listPreference.setSummary(listPreference.getEntry());
        }
        else if (preference instanceof EditTextPreference)
        {
            EditTextPreference editTextPreference = ((EditTextPreference) preference);

            if (editTextPreference.getKey().contains("empty_disc_preference"))
            {
                // For example, "500" shows as "500 mb".
                editTextPreference.setSummary(editTextPreference.getText() + " mb");
            }
            else
            {
                if (editTextPreference.getKey().contains("path_preference"))
                {
                    // An empty path defaults to the SolroLia folder on external storage, but
                    // only if that storage exists and is writable; otherwise it stays empty.
                    if (editTextPreference.getText().length() == 0)
                    {
                        File sdDir = Environment.getExternalStorageDirectory();
                        if (sdDir.exists() && sdDir.canWrite())
                            editTextPreference.setText(sdDir.getAbsolutePath() + "/SolroLia/");
                    }
                }
                else if (editTextPreference.getKey().contains("frame_rate_preference")
                        && (!editTextPreference.getText().matches("\\d{1,9}") || Integer.parseInt(editTextPreference.getText()) <= 0)
                        && !isStarting)
                {
                    // Frame rate must be a positive whole number. Other input is replaced by "30"
                    // after the user is told.
                    IncorrectInputDialog incorrectInputDialog = new IncorrectInputDialog(getActivity());
                    // The regex allows 1 to 9 digits only, so parseInt can get at most 999999999
                    // and is never reached for non-digits; "0" passes the regex but fails the
                    // positive check.
                    incorrectInputDialog.display();
                    editTextPreference.setText("30");
                }

                editTextPreference.setSummary(editTextPreference.getText());
            }
        }
        else if (preference instanceof CheckBoxPreference)
        {
            CheckBoxPreference checkboxPreference = ((CheckBoxPreference) preference);
            if (checkboxPreference.isChecked())
            {
                checkboxPreference.setSummary(R.string.enabled);

                // The enable toast appears only on a change, not on the initial load.
                if(checkboxPreference.getKey().contains("advanced_preference") && !isStarting)
                    Toast.makeText(preference.getContext(), R.string.advanced_enable, Toast.LENGTH_LONG).show();
            }
            else
            {
                checkboxPreference.setSummary(R.string.disabled);
            }
        }
    }

    private void loadPathsToSpinner()
    {
        // Returns one app-specific folder per storage volume, with null for a volume that is not
        // available; the loop skips those nulls.
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(getActivity().getApplicationContext(), null);
        ArrayList<String> paths = new ArrayList<String>();

        File sdDir = Environment.getExternalStorageDirectory();
        if(sdDir.exists() && sdDir.canWrite())
            paths.add(sdDir.getAbsolutePath() + "/SolroLia/");

        for( File file : externalFilesDirs)
        {
            if(file != null)
                paths.add(file.getAbsolutePath());
        }

        // A stored path that is not among the detected folders, such as one picked in the chooser,
        // is appended so it still matches an entry.
        if(pathListPreference.getValue().length() != 0)
        {
            boolean found = false;
            String oldValue = pathListPreference.getValue();
            for(String s: paths)
            {
                if(oldValue.equals(s))
                    found = true;
            }
            if(!found)
                paths.add(oldValue);
        }

        paths.add((String) getText(R.string.add_path));
        String arr[] = new String[paths.size()];
        for (int i=0;i<paths.size();i++)
        {
            arr[i]= paths.get(i);
        }
        // Entries and values are the same strings, so the stored value is the path itself and
        // getEntry gives that same text for the summary.
        pathListPreference.setEntries(arr);
        pathListPreference.setEntryValues(arr);
    }

    @Override
    public void onSelectDirectory(@NonNull String path)
    {
        savePathPreference(path);
        mDialog.dismiss();
    }

    @Override
    public void onCancelChooser()
    {
        // On cancel, StaticFunctions.getDefaultPath() is stored so the value does not stay on the
        // add-path label.
        savePathPreference(StaticFunctions.getDefaultPath());
        mDialog.dismiss();
    }

    private void savePathPreference(String path)
    {
        //set selected path
        pathListPreference.setValue(path);
        pathListPreference.setSummary(pathListPreference.getValue());

        //save path in settings
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // When this fires the listener, updatePreference sees the new path rather than the label,
        // so the chooser does not reopen.
        sharedPreferences.edit().putString("path_preference", path).apply();
        // Rebuilds the entries so a chosen path outside the detected folders appears in the list.
        loadPathsToSpinner();
    }
}
