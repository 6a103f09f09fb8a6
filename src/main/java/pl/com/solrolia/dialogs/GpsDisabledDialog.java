/*
 * Tells the user that GPS is off and is not cancelable. Turn on opens the system location
 * settings. Exit finishes the activity, or just cancels the dialog when no activity was passed.
 * display() keeps the created dialog so that dismiss() can close it later.
 */
package pl.com.solrolia.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import pl.com.solrolia.R;

public class GpsDisabledDialog extends AlertDialog.Builder implements
      DialogInterface.OnClickListener
{
   Context context = null;
   Activity activity = null;
   AlertDialog gpsDisabledDialog = null;
   public GpsDisabledDialog(Context context, Activity activity)
   {
      super(context);
      setMessage(R.string.gps_title_off);
      setCancelable(false);
      setPositiveButton(R.string.turn_on, this);      
      setNegativeButton(R.string.exit, this);
      this.context = context;
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      switch (which)
      {
      case DialogInterface.BUTTON_POSITIVE:
         Intent gpsOptionsIntent = new Intent(
               Settings.ACTION_LOCATION_SOURCE_SETTINGS);
         // The new-task flag is needed when the given context is not an activity, because such a
         // context cannot start an activity without it.
         gpsOptionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         context.startActivity(gpsOptionsIntent);
         break;
         
      case DialogInterface.BUTTON_NEGATIVE:
         // The activity may be null, which lets this dialog be used from a context that has no
         // activity to close.
         if(activity != null)
         {
            activity.finish();
         }
         else
         {
            dialog.cancel();
         }
         break;
      default:
         break;
      }
   }

   public void display()
   {         
      gpsDisabledDialog = this.create();
      gpsDisabledDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
      gpsDisabledDialog.show();
   }
   
   /**
    * display() must be called first, because gpsDisabledDialog is only assigned there.
    */
   public void dismiss()
   {  
      gpsDisabledDialog.dismiss();            
   }

}
