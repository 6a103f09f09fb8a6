/*
 * Builds the about screen's contact panel and turns taps on it into outgoing intents. onCreateView
 * inflates the layout and makes this fragment the click listener for four image buttons and their
 * four caption texts, so each target can be reached from either view. onClick maps the tapped
 * view's id to one action: open a web page, open a social page, open one of two store listings, or
 * start a mail composer through a chooser.
 */
package pl.com.solrolia.fragments.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;

public class AboutContactFragment extends Fragment implements View.OnClickListener
{
    /**
     * Recipient address put into the mailto URI in onClick; EMAIL_TITLE below becomes that mail's
     * EXTRA_SUBJECT.
     */
    public static final String EMAIL = "contact@app-site.example";
    public static final String EMAIL_TITLE = "Road Recorder";

    /**
     * Empty public constructor, which the platform needs to recreate the fragment.
     */
    public AboutContactFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_about_dev, container, false);
        // The layout must define all eight ids looked up here, because each result is used at once
        // to set the listener.
        ImageButton email_button = (ImageButton) rootView.findViewById(R.id.send_email);
        email_button.setOnClickListener(this);

        ImageButton facebook_button = (ImageButton) rootView.findViewById(R.id.facebook);
        facebook_button.setOnClickListener(this);

        ImageButton play_button = (ImageButton) rootView.findViewById(R.id.google_play);
        play_button.setOnClickListener(this);

        ImageButton website_button = (ImageButton) rootView.findViewById(R.id.website);
        website_button.setOnClickListener(this);

        TextView play_text = (TextView) rootView.findViewById(R.id.google_play_text);
        play_text.setOnClickListener(this);

        TextView email_text = (TextView) rootView.findViewById(R.id.send_email_text);
        email_text.setOnClickListener(this);

        TextView facebook_text = (TextView) rootView.findViewById(R.id.facebook_text);
        facebook_text.setOnClickListener(this);

        TextView website_text = (TextView) rootView.findViewById(R.id.website_text);
        website_text.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent;
        String url;
        // Each button id falls through to its caption id, so both views share one action; an id
        // that matches no case does nothing.
        switch (v.getId())
        {
            case R.id.website:
            case R.id.website_text:
                url = "http://www.app-site.example";
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                break;
            case R.id.facebook:
            case R.id.facebook_text:
                url = "https://www.facebook.com/example.page";
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                break;
            case R.id.send_email:
            case R.id.send_email_text:
                // Uri.fromParts builds and encodes the mailto URI from the address, and
                // ACTION_SENDTO with that scheme is answered by apps that handle mailto links.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", EMAIL, null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, EMAIL_TITLE);
                // The chooser makes the user pick a mail app each time, under the given title.
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
                break;
            case R.id.google_play:
            case R.id.google_play_text:
                // StaticFunctions.isFree() picks the listing: true opens this app's own package,
                // false opens the other package.
                if (StaticFunctions.isFree())
                    url = "https://play.google.com/store/apps/details?id=pl.com.solrolia";
                else
                    url = "https://play.google.com/store/apps/details?id=eu.solrolia.pro";

                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                break;
        }
    }
}
