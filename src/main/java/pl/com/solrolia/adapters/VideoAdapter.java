package pl.com.solrolia.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore.Video.Thumbnails;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;

/**
 * Lists file names under dir, showing for each its start time, duration or photo label, a map icon
 * and a thumbnail.
 */
public class VideoAdapter extends ArrayAdapter<String>
{

   // declaring our ArrayList of items
   private final ArrayList<String> files;
   private final Context context;
   private final SimpleDateFormat date_time;
   private final File dir;

   /**
    * Static and replaced on every construction, so a new adapter drops thumbnails cached earlier;
    * keys are row positions, not paths.
    */
   private static HashMap<String, Bitmap> cacheBitmap;

   public VideoAdapter(Context context, int textViewResourceId, ArrayList<String> objects, SimpleDateFormat date_time, File dir)
   {
      super(context, textViewResourceId, objects);

      this.context = context;
      files = objects;
      this.date_time = date_time;
      this.dir = dir;

      cacheBitmap = new HashMap<String, Bitmap>(files.size());
   }

   private static class ViewHolder
   {
      public ImageView thumbnail;
      public ThumbnailTask task;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      // if it is not recycled, initialize some attributes
      View row = convertView;
      ViewHolder holder;
      if (row == null)
      {
          LayoutInflater inflater = LayoutInflater.from(context);
          row = inflater.inflate(R.layout.row_video,parent, false);
          holder = new ViewHolder();
          row.setTag(holder);
      }
      else
      {
          holder = (ViewHolder) row.getTag();
      }   
      
      TextView textfilePath = (TextView) row.findViewById(R.id.FilePath);
      TextView fileDuration = (TextView) row.findViewById(R.id.FileDuration);
      File temp = new File(dir, files.get(position));
      ImageView mapIcon = (ImageView) row.findViewById(R.id.xml_exists);
      
      // Reassigned on every bind, so the holder always points at this row's image view.
      holder.thumbnail = (ImageView)row.findViewById(R.id.list_image);
      // A recycled row drops the thumbnail still loading for the file it showed before.
      if (holder.task != null)
         holder.task.cancel(false);
      String absolutePath = temp.getAbsolutePath();
      // Only the file's extension decides the branch.
      if(absolutePath.endsWith(".mp4"))
      {

         // The "mp4" extension is replaced, e.g. /a/b.mp4 becomes /a/b.xml; the map icon shows
         // only if that file exists.
         String txtFile = temp.getAbsolutePath().replaceAll("mp4$", "xml");
         if(new File(txtFile).exists())
         {
            mapIcon.setVisibility(View.VISIBLE);
         }
         else
         {
            mapIcon.setVisibility(View.GONE);
         }
         try
         {
            long msec = 0;
            // API 10 and up read the duration from metadata; older devices use a MediaPlayer that
            // is released straight after.
            if(StaticFunctions.isGreaterEqualApi(Build.VERSION_CODES.GINGERBREAD_MR1))
            {
               MediaMetadataRetriever retriever = new MediaMetadataRetriever();
               retriever.setDataSource(temp.getAbsolutePath());
               // raw time of video
               String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
               retriever.release();
               msec = Long.parseLong(duration);
            }
            else
            {
               MediaPlayer mp = MediaPlayer.create(context, Uri.fromFile(temp));
               msec = mp.getDuration();
               mp.release();
            }
            // Formatted in UTC; durations of an hour or more show the hours: 3725000 ms is 01:02:05.
            SimpleDateFormat dt2 = new SimpleDateFormat(msec >= 3600000 ? "HH:mm:ss" : "mm:ss", Locale.US);
            dt2.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Start time is last-modified minus duration, e.g. modified 12:05:00 with 300000 ms
            // gives 12:00:00.
            textfilePath.setText(date_time.format(new Date(temp.lastModified() - msec)));
            fileDuration.setText(dt2.format(new Date(msec)));

            
          
            if (StaticFunctions.isAsyncAvailable())
            {
               // The position string is the cache key for the video thumbnail.
               new ThumbnailTask(holder).execute(dir + "/" + files.get(position), position+ "");
            }

            
         }
         catch (Exception e)
         {
            // The thumbnail task is then never started for this row; what a recycled row showed
            // before is cleared.
            e.printStackTrace();
            textfilePath.setText(date_time.format(new Date(temp.lastModified())));
            fileDuration.setText("");
            holder.thumbnail.setImageBitmap(null);
         }
      }
      else if(absolutePath.endsWith(".jpg"))
      {
         // Photos show their last-modified time with no duration offset.
         textfilePath.setText(date_time.format(new Date(temp.lastModified())));         
         fileDuration.setText(R.string.photo);
         mapIcon.setVisibility(View.GONE);
         if (StaticFunctions.isAsyncAvailable())
         {
            new ThumbnailTask(holder).execute(dir + "/" + files.get(position), position+"");
         }
      }

      return row;
   }
   
   /**
    * Two passes: the first reads only the dimensions, the second decodes downsampled toward 50x50.
    */
   public Bitmap decodeBitmap(String path)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Calculate inSampleSize
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(50, 50, options.outWidth, options.outHeight);
        return BitmapFactory.decodeFile(path, options);
    }
    
    /**
     * Largest power of two not above the smaller ratio: 640x480 gives ratios 12.8 and 9.6, so 8;
     * images under 100px on either side give 1.
     */
    private int calculateInSampleSize( int reqWidth, int reqHeight, int width, int height) {
        // Calculate ratios of height and width to requested height and width
        double widthRatio = (double) width / (double) reqWidth;
        double heightRatio = (double) height / (double) reqHeight;

        // Choose the smallest ratio as inSampleSize value, this will guarantee
        // a final image with both dimensions larger than or equal to the
        // requested height and width.
        double ratio = Math.min(widthRatio, heightRatio);
        float inSampleSize = 1;
        while(inSampleSize * 2f <= ratio) inSampleSize *= 2;
        return (int) inSampleSize;
    }
   
   /**
    * Async task for loading the images from the SD card.
    */
   private class ThumbnailTask extends AsyncTask<String, Void, Bitmap>
   {
      private ViewHolder mHolder;

      public ThumbnailTask(ViewHolder holder)
      {
         mHolder = holder;
         holder.task = this;
      }

      @Override
      protected void onPostExecute(Bitmap result)
      {
         super.onPostExecute(result);
         mHolder.thumbnail.setImageBitmap(result);
         mHolder.thumbnail.setVisibility(View.VISIBLE);
      }

      @Override
      protected Bitmap doInBackground(String... params)
      {
         Bitmap temp = null;
         // Any other path returns null, which clears the image.
         if (params[0].endsWith("mp4"))
         {

            // Only video thumbnails are cached; photos are decoded again on every bind.
            if (cacheBitmap.get(params[1]) != null)
               temp = cacheBitmap.get(params[1]);
            else
            {
               temp = ThumbnailUtils.createVideoThumbnail(params[0], Thumbnails.MICRO_KIND);
               cacheBitmap.put(params[1], temp);
            }

         }
         else if (params[0].endsWith("jpg"))
         {
            temp = decodeBitmap(params[0]);
         }
         return temp;
      }
   }

}
