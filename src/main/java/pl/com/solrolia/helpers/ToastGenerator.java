/*
 * Shows long toasts built from an optional prefix, free text, an optional string resource and a
 * suffix, with the prefix setting read once per generator.
 */
package pl.com.solrolia.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class ToastGenerator {

    Context  context = null;
    String prefix = null;
    boolean isPrefix = false;

    public ToastGenerator(Context context) {
        this.context = context;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        isPrefix = settings.getBoolean("is_prefix_preference", false);
        if(isPrefix)
            prefix = settings.getString("prefix_preference","")+" ";
        else
            prefix = "";
    }

    public void create(int id, String text, String suffix)
    {
        String msg = "";
        // An id of 0 means no resource text, so only prefix, text and suffix are shown.
        if(id != 0)
            msg = context.getResources().getString(id);
        Toast.makeText(context, prefix+text+msg+suffix, Toast.LENGTH_LONG).show();
    }
}
