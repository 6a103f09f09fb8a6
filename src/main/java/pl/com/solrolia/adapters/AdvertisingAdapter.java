/*
 * Adapts a list of file paths for a list view and puts one banner ad row ahead of them at position
 * 0. getCount adds one row for the ad, and getItem and getItemId shift every later position back
 * by one. For example, with files ["a", "b"] the count is 3, and position 2 maps to files.get(1),
 * which is "b". The ad row starts 1 pixel tall and grows to banner height once its ad has loaded.
 */
package pl.com.solrolia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class AdvertisingAdapter extends BaseAdapter
{
   private final Activity activity;
   /**
    * The list passed to the constructor is used directly, so add() changes the caller's list too.
    */
   private final ArrayList<String> files;
   
   public AdvertisingAdapter(Activity activity, ArrayList<String> files)
   {
      this.activity = activity;
      this.files = files;
   }
   
   /**
    * Fixed at 0. getItem, getItemId and getView compare positions against this value.
    */
   public int getAdPosition()
   {
      return 0;
   }
   
   public void add(String file)
   {
      files.add(file);
   }
   
   @Override
   public int getCount()
   {
      return files.size() + 1;
   }
 
   @Override
   public Object getItem(int position)
   {
      // Positions after the ad subtract one to skip the ad row. For example, position 1 reads
      // files.get(0).
      return position > getAdPosition() ? files.get(position - 1) : files.get(position);
   }
 
   @Override
   public long getItemId(int position)
   {
      return position > getAdPosition() ? position - 1 : position;
   }
 
   @Override
   public boolean areAllItemsEnabled()
   {
      // Returning false makes the list ask isEnabled for each row, which lets the ad row be the
      // one row that cannot be selected or clicked.
      return false;
   }
 
   @Override
   public boolean isEnabled(int position)
   {
      return position != 0;
   }
 
   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      View view = null;
 
      if (position == getAdPosition())
      {
         // A recycled AdView is returned as it is, so scrolling does not build a new banner or
         // load a new ad.
         if (convertView instanceof AdView)
         {
            view = convertView;
         }
         else
         {        
            final AdView adView = new AdView(activity);
            view = adView;
            // Focus is turned off on the ad and on its children so that it does not take focus
            // away from the file rows.
            for(int i = 0; i < adView.getChildCount(); i++)
            {
               adView.getChildAt(i).setFocusable(false);
            }
            
            adView.setFocusable(false);
            // One pixel tall so that the row is almost invisible until an ad actually arrives.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1);
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("TEST_DEVICE_ID").build();
            adView.setAdListener(new AdListener()
            {
               @Override
               public void onAdLoaded()
               {
                  float scale = activity.getResources().getDisplayMetrics().density;
                  // The banner height in dp is scaled to pixels. For example, the 50dp banner at
                  // density 2.0 becomes 100 px.
                  int height = Math.round(AdSize.BANNER.getHeight() * scale);
                  // Grow the row from its 1px placeholder height to the banner height
                  AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
                  adView.setLayoutParams(params);
 
               }
            });
            
            // The unit id and the size are set before loadAd, because the ad library needs both
            // before a request is made.
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdSize(AdSize.BANNER);
            adView.setLayoutParams(params);
            adView.loadAd(adRequest);
         }
      }
      else
      {
         // Only the last part of the stored path is shown. For example, "/sdcard/v/clip.mp4" shows
         // as "clip.mp4".
         File f = new File((String) getItem(position));
          
         LayoutInflater inflater = LayoutInflater.from(activity);
         view = inflater.inflate(android.R.layout.simple_list_item_1, null);
         TextView name = (TextView) view.findViewById(android.R.id.text1);
         name.setText(f.getName());
      }
 
      return view;
   }

}
