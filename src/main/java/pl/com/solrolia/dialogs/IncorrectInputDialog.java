/*
 * Shows a dismiss-only message saying that an empty parameter is not allowed. The OK button has no
 * listener and only closes the dialog.
 */
package pl.com.solrolia.dialogs;

import android.app.AlertDialog;
import android.content.Context;

import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;

public class IncorrectInputDialog extends AlertDialog.Builder
{     
   
   public IncorrectInputDialog(Context context)
   {
      super(context);
      setTitle(R.string.invalid_input);
      setMessage(R.string.empty_parameter_forbidden);           
      setPositiveButton(android.R.string.ok, null);
   }
           
   public void display()
   {
      AlertDialog dialog = this.create();
      dialog.show();
      StaticFunctions.brandAlertDialog(dialog);
   }
}
