/*
 * Shows the fixed news page: onCreateView only inflates fragment_about_news and returns it,
 * keeping no state and setting no listeners.
 */
package pl.com.solrolia.fragments.about;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.com.solrolia.R;

public class AboutNewsFragment extends Fragment
{

    public AboutNewsFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_about_news, container, false);
        return rootView;
    }
}
