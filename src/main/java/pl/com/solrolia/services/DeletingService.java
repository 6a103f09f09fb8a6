/*
 * Started service that deletes old recordings under the configured folder and then stops itself.
 * Settings are read once in onCreate. Each start shows an ongoing notification and collects every
 * .mp4 and .jpg file in the folder tree. It then runs an age-based pass and a free-space pass,
 * each enabled by its own setting. Each deleted file also loses its .xml file of the same name,
 * and a folder left empty is removed. onDestroy removes the notification and, if enabled, toasts
 * that deletion has finished.
 */
package pl.com.solrolia.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.activities.MainActivity;
import pl.com.solrolia.helpers.Logger;
import pl.com.solrolia.helpers.ToastGenerator;

public class DeletingService extends Service {
    private NotificationManager notificationManager = null;
    ToastGenerator toastGenerator = null;

    private boolean deleteWhenOld = false;
    private boolean deleteWhenSpace = false;
    private boolean showNotification = false;
    /**
     * Age limit in days for the age-based pass.
     */
    private int days = 7;
    /**
     * Free-space threshold compared with StaticFunctions.checkDiskSpaceForFile on the recordings
     * folder.
     */
    private int space = 100;
    private String path = null;
    /**
     * Built in onStartCommand and reused by updateNotification, which must not run before it
     * exists.
     */
    NotificationCompat.Builder mBuilder;
    List<File> files = null;
    File parent = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void loadPreferences()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        deleteWhenOld = settings.getBoolean("deleting_old_preference", false);
        deleteWhenSpace = settings.getBoolean("deleting_space_preference", false);
        days = Integer.parseInt(settings.getString("days_offset_preference", "7"));
        space = Integer.parseInt(settings.getString("space_offset_preference", "100"));
        path = settings.getString("path_preference", null);
        showNotification = settings.getBoolean("auto_deleting_preference", false);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        loadPreferences();
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        toastGenerator = new ToastGenerator(getApplicationContext());
    }

    @Override
    public void onDestroy()
    {
        if(notificationManager != null) {
            // Same id as the progress notification posted in onStartCommand.
            notificationManager.cancel(10002);
        }

        if(showNotification)
            toastGenerator.create(R.string.auto_deleting_finished, "", "");

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        Logger.debug("Deleting service is running");
        int result = Service.START_STICKY;

        if(showNotification)
            toastGenerator.create(R.string.auto_deleting_started, "", "");

        // Without a configured folder nothing is deleted and the service does not stop itself
        // here.
        if(path == null) {
            result = Service.START_NOT_STICKY;
        }
        else {
            Context context = getApplicationContext();
            Intent notificationIntent = new Intent(context, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    notificationIntent, 0);

            mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(android.R.drawable.ic_menu_delete)
                            .setTicker(context.getText(R.string.app__name))
                            .setContentTitle(context.getText(R.string.app__name))
                            .setContentText(context.getText(R.string.deleting_files))
                            .setContentIntent(contentIntent)
                            .setProgress(10, 1, true)
                            .setOngoing(true);

            notificationManager.notify(10002, mBuilder.build());

            parent = new File(path);
            files = getListFiles(parent);

            if (!files.isEmpty()) {
                deleteOldFiles();
                // The list is rebuilt because the age pass deletes files on disk but leaves them
                // in the list.
                files = getListFiles(parent);
                deleteWhenNoSpace();
            }
            Logger.debug("All files deleted, stopping service");
            stopSelf();
        }
        return result;
    }

    private void deleteOldFiles()
    {
        if(deleteWhenOld)
        {
            Logger.debug("deleteOldFiles");
            Date now = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(now);
            // Cutoff is now minus the given number of calendar days; with days 7, only files last
            // modified before this moment a week ago are deleted.
            c.add(Calendar.DATE, -days);
            int it = 1;
            for(File f: files) {
                Date file_date = new Date(f.lastModified());
                if(file_date.before(c.getTime())) {
                    // The maximum is the whole list size while the count covers only deleted
                    // files, so the bar can stop short of full.
                    updateNotification(files.size(), it);
                    // Only a trailing "mp4" is replaced, e.g. clip.mp4 becomes clip.xml. A .jpg
                    // path is unchanged, so it points to the image just deleted and no extra
                    // delete happens.
                    String txtFile = f.getAbsolutePath().replaceAll("mp4$", "xml");
                    File dir = f.getParentFile();
                    f.delete();
                    File xmlFile = new File(txtFile);
                    Logger.debug("Deleting " + f.getName() + (xmlFile.exists() ? " with XML file" : " without XML file"));
                    if (xmlFile.exists())
                        xmlFile.delete();
                    Logger.debug("Dir " + dir.getName() + " is directory: " + dir.isDirectory() + " and has files: " + dir.listFiles().length);
                    // Only the file's own folder is removed, and only once it is empty; emptied
                    // parent folders above it remain.
                    if(dir.isDirectory() && dir.listFiles().length == 0)
                    {
                        Logger.debug("Deleting directory");
                        dir.delete();
                    }
                    it++;
                }
            }
        }

    }

    private void deleteWhenNoSpace()
    {
        if(deleteWhenSpace)
        {
            Logger.debug("deleteWhenNoSpace");
            // Sorting by last-modified time in ascending order puts the oldest file first, so the
            // loop deletes oldest first.
            Collections.sort(files, new Comparator<File>(){
                @Override
                public int compare(File o1, File o2) {
                    return Long.valueOf(o1.lastModified()).compareTo(o2.lastModified());
                }
            });
            // The loop also ends when the list runs out. With a threshold of 100 and 80 free, the
            // oldest file is deleted and free space is checked again.
            int maxIterations = 1000; // upper bound on deletions in one run
            while(StaticFunctions.checkDiskSpaceForFile(parent) < space && maxIterations > 0 && !files.isEmpty()) {
                File f = files.get(0);
                String txtFile = f.getAbsolutePath().replaceAll("mp4$", "xml");
                File dir = f.getParentFile();
                f.delete();
                File xmlFile = new File(txtFile);
                Logger.debug("Deleting " + f.getName() + (xmlFile.exists() ? " with XML file" : " without XML file"));
                if (xmlFile.exists())
                    xmlFile.delete();
                Logger.debug("Dir " + dir.getName() + " is directory: " + dir.isDirectory() + " and has files: " + dir.listFiles().length);
                if(dir.isDirectory() && dir.listFiles().length == 0)
                {
                    Logger.debug("Deleting directory");
                    dir.delete();
                }
                // Removing the head keeps the next-oldest file at index 0 for the next pass.
                files.remove(0);
                maxIterations--;
            }
        }
    }

    private void updateNotification(int max, int cnt)
    {
        mBuilder.setProgress(max, cnt, false);
        notificationManager.notify(10002, mBuilder.build());
    }

    /**
     * Walks the tree depth-first. A listFiles result of null, as for a non-directory or an
     * unreadable folder, gives an empty list. Extension matching is case-sensitive, so ".MP4" is
     * skipped.
     */
    private List<File> getListFiles(File parentDir)
    {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        if(files == null || files.length == 0)
            return inFiles;
        for (File file : files) {
            if (file.isDirectory()) {
                inFiles.addAll(getListFiles(file));
            } else {
                if(file.getName().endsWith(".mp4") || file.getName().endsWith(".jpg"))
                    inFiles.add(file);
            }
        }
        return inFiles;
    }
}
