/*
 * Shows the fixed usage page by inflating fragment_about_usage in onCreateView, with no state and
 * no listeners.
 */
package pl.com.solrolia.fragments.about;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.com.solrolia.R;

public class AboutUsageFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_about_usage, container, false);
        return rootView;
    }
}
