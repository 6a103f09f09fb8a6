/*
 * Tells the user that the resolution has changed. The dialog offers only an OK button, which
 * closes it.
 */
package pl.com.solrolia.dialogs;

import android.app.AlertDialog;
import android.content.Context;

import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;

public class PreferenceChangedDialog extends AlertDialog.Builder
{     
   
   public PreferenceChangedDialog(Context context)
   {
      super(context);      
      setTitle(R.string.important);
      setMessage(R.string.resolution_changed);      
      setPositiveButton(android.R.string.ok, null);
   }
           
   public void display()
   {
      AlertDialog dialog = this.create();
      dialog.show();
      StaticFunctions.brandAlertDialog(dialog);
   }
}
