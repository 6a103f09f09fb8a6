/*
 * Asks what to do when the user exits during recording. Stop and exit finishes the activity.
 * Background start also finishes it and then sends a CLICK_WIDGET broadcast to WidgetProvider.
 * Cancel only closes the dialog. The dialog cannot be dismissed any other way.
 */
package pl.com.solrolia.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import pl.com.solrolia.Constants;
import pl.com.solrolia.R;
import pl.com.solrolia.widgets.WidgetProvider;

public class ExitDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener 
{
   Activity activity = null;
   Context context = null;   
   
   public ExitDialog(Context context, Activity activity)
   {
      super(context);
      setMessage(R.string.exit_when_recording);
      setCancelable(false);
      setNeutralButton(R.string.background_start, this); 
      setPositiveButton(R.string.stop_exit, this);
      setNegativeButton(R.string.cancel, this);    
      this.activity = activity;
      this.context = context;   
      
   }
   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      switch (which)
      {      
      case DialogInterface.BUTTON_POSITIVE:
         activity.finish();         
         break;
      case DialogInterface.BUTTON_NEUTRAL:
         activity.finish();
         // The broadcast is sent after finish(), using the context that was passed in, so it no
         // longer depends on the activity.
         Intent intent = new Intent(context, WidgetProvider.class);
         intent.setAction(Constants.CLICK_WIDGET);
         context.sendBroadcast(intent);
         break;
      case DialogInterface.BUTTON_NEGATIVE:
         dialog.cancel();
         break;
      default:
         break;
      }
   }
   
   public void display()
   {       
      AlertDialog dialog = this.create();
      // The window type must be set before show(). A system alert window is drawn above other
      // apps' windows and needs the matching overlay permission.
      dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
      dialog.show();
   }
}
