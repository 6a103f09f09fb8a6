/*
 * Tells the user that the chosen path cannot be used. It cannot be cancelled, so the OK handler
 * always runs, and that handler resets the list preference to StaticFunctions.getFirstPath(). The
 * summary is then copied from the stored value so that it matches what was saved.
 */
package pl.com.solrolia.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;

import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;

public class WrongPathDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener
{     
   ListPreference listPreference = null;
   public WrongPathDialog(Context context, ListPreference listPreference)
   {
      super(context);      
      this.listPreference = listPreference;
      setTitle(R.string.wrong_path_info);
      setMessage(R.string.wrong_path_message);      
      setPositiveButton(android.R.string.ok, this);
      setCancelable(false);
   }
           
   public void display()
   {     
      AlertDialog dialog = this.create();
      dialog.show();      
      StaticFunctions.brandAlertDialog(dialog);
   }

   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      switch (which)
      {      
      case DialogInterface.BUTTON_POSITIVE:
         listPreference.setValue(StaticFunctions.getFirstPath());
         listPreference.setSummary(listPreference.getValue());
         break; 
      }
   }
}
