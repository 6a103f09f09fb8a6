/*
 * Offers a discount on the pro version with three buttons and cannot be cancelled. Buy opens the
 * store page and Not now turns the message off. Later changes nothing, so the stored flag stays as
 * it was. The flag is kept in the default shared preferences.
 */
package pl.com.solrolia.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;

public class ProDiscountDialog extends AlertDialog.Builder implements
      DialogInterface.OnClickListener
{
   private Context context;

   public ProDiscountDialog(Context context)
   {
      super(context);

      this.context = context;

      setTitle(R.string.sale);
      setMessage(R.string.pro_discount);

      setCancelable(false);

      setPositiveButton(R.string.buy, this);
      setNegativeButton(R.string.no_thanks, this);
      setNeutralButton(R.string.later, this);

   }

   @Override
   public void onClick(DialogInterface dialogInterface, int which)
   {
      Intent i;
      switch (which)
      {
      case DialogInterface.BUTTON_POSITIVE:
         String url = "https://play.google.com/store/apps/details?id=eu.solrolia.pro";
         i = new Intent(Intent.ACTION_VIEW);
         i.setData(Uri.parse(url));
         context.startActivity(i);   
         disableDiscountMessage();
         break;         
      // Declining turns the message off just as buying does. The neutral Later button has no case
      // here and leaves the preference unchanged.
      case DialogInterface.BUTTON_NEGATIVE:
         disableDiscountMessage();
         break;

      }
   }
   
   public void display()
   {
      AlertDialog dialog = this.create();
      dialog.show();
      StaticFunctions.brandAlertDialog(dialog);
   }
   
   /**
    * Stores false under "pro_discount_message_2_preference". apply() updates the in-memory
    * preferences at once and writes them to disk in the background.
    */
   private void disableDiscountMessage()
   {
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
      SharedPreferences.Editor editor = settings.edit();
      editor.putBoolean("pro_discount_message_2_preference", false);
      editor.apply();
   }

}
