/*
 * Builds a non-cancelable dialog with a text field in which the user types a storage directory. On
 * OK, the path is created if it is missing and tested for read and write access. A usable path
 * becomes the list preference's value and summary and is added as a new choice. A path that fails
 * the test opens WrongPathDialog. Cancel resets the preference to StaticFunctions.getFirstPath().
 */
package pl.com.solrolia.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.view.LayoutInflater;
import android.widget.EditText;

import java.io.File;

import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;

public class ChangePathDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener
{
   private ListPreference listPreference = null;
   private Context context = null;
   private EditText input = null;
   public ChangePathDialog(Context context, ListPreference listPreference)
   {
      super(context);
      this.listPreference = listPreference;
      this.context = context;
      setTitle(R.string.add_path);
      setMessage(R.string.dialog_path_preference);
      setPositiveButton(android.R.string.ok, this);
      setNegativeButton(R.string.cancel, this);
      // Because the dialog is not cancelable, only the two buttons close it, so one of the two
      // branches in onClick always runs.
      setCancelable(false);

      LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      input = (EditText) li.inflate(R.layout.simple_edittext, null);
      setView(input);
   }

   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      String value = null;
      File dir = null;
      CharSequence[] entries = null;
      switch (which)
      {
      case DialogInterface.BUTTON_POSITIVE:         
         value = input.getText().toString();
         dir = new File(value);
         // mkdir creates only the last directory. When a parent is missing, the directory is not
         // created and the path fails the access check below.
         if(!dir.exists()) dir.mkdir();
         if(dir.canRead() && dir.canWrite())
         {
            
            listPreference.setValue(value);
            listPreference.setSummary(value);

            entries = listPreference.getEntries();
            // The array is one slot longer than the current choices. For example, 2 entries give 3
            // slots, and the new path goes into index 2. A path that is already listed is added
            // again.
            String[] newEntries = new String[entries.length + 1];
            int i;
            for (i = 0; i < entries.length; ++i)
            {

               newEntries[i] = entries[i].toString();
            }

            // After the loop, i equals entries.length, which is the extra slot.
            newEntries[i] = value;
            listPreference.setEntries(newEntries);
            // Entries and values share one array, so the label shown for each choice equals the
            // path that is stored.
            listPreference.setEntryValues(newEntries);
         }
         else
         {  
            WrongPathDialog wrongPathDialog = new WrongPathDialog(context, listPreference);
            wrongPathDialog.display();
         }
         break;

      case DialogInterface.BUTTON_NEGATIVE:
         // The summary is read back from getValue, so it shows exactly what was stored.
         listPreference.setValue(StaticFunctions.getFirstPath());
         listPreference.setSummary(listPreference.getValue());
         break;
      }

   }

   public void display()
   {
      AlertDialog dialog = this.create();
      dialog.show();
      StaticFunctions.brandAlertDialog(dialog);
   }

}
