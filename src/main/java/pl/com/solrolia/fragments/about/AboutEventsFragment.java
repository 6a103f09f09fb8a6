/*
 * Fills the about screen's event reference with two sections of event names and descriptions,
 * where tapping a row copies its event name to the clipboard. For each section, onCreateView
 * builds a map from name string resource to description string resource and copies the map's keys
 * into an array field. It then inflates one event_row per key into that section's LinearLayout.
 * The second section repeats the first one's steps with different map contents and a different
 * target layout.
 */
package pl.com.solrolia.fragments.about;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import pl.com.solrolia.R;

public class AboutEventsFragment extends Fragment
{
    /**
     * Keys of each section's map, in the order their rows are added; both arrays are rebuilt on
     * every onCreateView call.
     */
    Integer[] outgoingArr;
    Integer[] incomingArr;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.about_events, container, false);
        final Context ctx = getActivity();

        HashMap<Integer, Integer> outgoingMap = new HashMap<>();

        // Keys are name string ids and values are description string ids; a repeated key would
        // replace the earlier entry and drop a row.
        outgoingMap.put(R.string.event1, R.string.event1_description);
        outgoingMap.put(R.string.event2, R.string.event2_description);
        outgoingMap.put(R.string.event8, R.string.event8_description);
        outgoingMap.put(R.string.event9, R.string.event9_description);

        // Rows follow HashMap iteration order, which is not tied to the order of the put calls, so
        // the screen order can differ from the order written here.
        outgoingArr = new Integer[outgoingMap.size()];
        int it = 0;
        for(Integer key: outgoingMap.keySet())
        {
            outgoingArr[it] = key;
            it++;
        }

        LinearLayout firstList = (LinearLayout) rootView.findViewById(R.id.firstLinearLayout);
        for (int i = 0; i < outgoingArr.length; i++)
        {
            View row = inflater.inflate(R.layout.event_row, null);
            TextView eventName = (TextView) row.findViewById(R.id.eventName);
            TextView eventDescription = (TextView) row.findViewById(R.id.eventDescription);
            // Final so the anonymous listener can capture it and copy this row's name later.
            final Integer key = outgoingArr[i];
            Integer value = outgoingMap.get(outgoingArr[i]);

            // The Integers unbox to setText(int), which looks them up as string resources rather
            // than printing the numbers.
            eventName.setText(key);
            eventDescription.setText(value);

            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onClick(View v)
                {
                    // Only the event name is copied, not its description.
                    String txt = getString(key);
                    // Below Honeycomb (API 11) only the text ClipboardManager exists; from API 11
                    // the content ClipboardManager takes a ClipData holding one plain-text item
                    // under the label "label".
                    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(txt);
                    }
                    else
                    {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label", txt);
                        clipboard.setPrimaryClip(clip);
                    }
                    // Confirms the copy by showing the localized "copied" string, a colon and the
                    // copied text.
                    Toast.makeText(ctx, getString(R.string.copied) + ": " + txt, Toast.LENGTH_LONG).show();
                }
            });
            firstList.addView(row);
        }

        // Second section, built exactly like the first and added to secondLinearLayout.
        HashMap<Integer, Integer> incomingMap = new HashMap<>();
        incomingMap.put(R.string.event3, R.string.event3_description);
        incomingMap.put(R.string.event4, R.string.event4_description);
        incomingMap.put(R.string.event5, R.string.event5_description);
        incomingMap.put(R.string.event6, R.string.event6_description);
        incomingMap.put(R.string.event7, R.string.event7_description);

        incomingArr = new Integer[incomingMap.size()];
        it = 0;
        for(Integer key: incomingMap.keySet())
        {
            incomingArr[it] = key;
            it++;
        }

        LinearLayout secondList = (LinearLayout) rootView.findViewById(R.id.secondLinearLayout);
        for (int i = 0; i < incomingArr.length; i++)
        {
            View row = inflater.inflate(R.layout.event_row, null);
            TextView eventName = (TextView) row.findViewById(R.id.eventName);
            TextView eventDescription = (TextView) row.findViewById(R.id.eventDescription);

            final Integer key = incomingArr[i];
            Integer value = incomingMap.get(incomingArr[i]);

            eventName.setText(key);
            eventDescription.setText(value);

            row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Same copy-and-toast steps as the first section's listener.
                    String txt = getString(key);
                    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(txt);
                    }
                    else
                    {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label", txt);
                        clipboard.setPrimaryClip(clip);
                    }
                    Toast.makeText(ctx, getString(R.string.copied) + ": " + txt, Toast.LENGTH_LONG).show();
                }


            });
            secondList.addView(row);
        }

        return rootView;
    }
}
