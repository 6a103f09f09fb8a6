/*
 * Reports wrong settings. Its OK button releases the given recorder and then finishes the given
 * activity. The dialog is cancelable, so closing it with the back key skips onClick and leaves the
 * recorder and the activity alone.
 */
package pl.com.solrolia.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.helpers.RoadMediaRecorder;

public class ErrorDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener
{

   Activity activity = null;
   RoadMediaRecorder recorder = null;
   
   public ErrorDialog(Context context, Activity activity, RoadMediaRecorder recorder)
   {
      super(context);      
      setTitle(R.string.error);
      setMessage(R.string.wrong_settings);      
      setPositiveButton(android.R.string.ok, this);    
      this.recorder = recorder;      
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which)
   {
     recorder.release();
     activity.finish();

   }
   
   public void display()
   {
      AlertDialog dialog = this.create();
      dialog.show();
      StaticFunctions.brandAlertDialog(dialog);
   }

}
