/*
 * Offers three choices when the license is missing: buy, recheck and exit. It cannot be cancelled,
 * so the user must pick one. Buy opens the store page for the pro app and finishes the activity.
 * Recheck starts the license check again, and the outcome is handled by that checker. Exit
 * finishes the activity.
 */
package pl.com.solrolia.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.helpers.GPLicenseChecker;

public class NoLicenseDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener
{
   Activity activity = null;
   Context context = null;
   GPLicenseChecker gpLicenseChecker = null;
   public NoLicenseDialog(Context context, Activity activity, GPLicenseChecker gpLicenseChecker)
   {
      super(context);
      setTitle(R.string.no_license_title);
      setMessage(R.string.unlicensed_app_message);
      setCancelable(false);
      setNeutralButton(R.string.recheck, this);
      setPositiveButton(R.string.buy, this);
      setNegativeButton(R.string.exit, this);      
      this.activity = activity;
      this.context = context;
      this.gpLicenseChecker = gpLicenseChecker;
   }

   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      switch (which)
      {      
      case DialogInterface.BUTTON_POSITIVE:
         Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=eu.solrolia.pro"));
         context.startActivity(marketIntent);
         // The store page is started first, and then the activity finishes so that the unlicensed
         // screen does not stay behind it.
         activity.finish();
         break;
      case DialogInterface.BUTTON_NEUTRAL:
         // The dialog closes after this button, and the activity keeps running while the check is
         // done.
         gpLicenseChecker.check();
         break;
      case DialogInterface.BUTTON_NEGATIVE:         
         activity.finish();
         break;
      default:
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
