package pl.com.solrolia.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

import pl.com.solrolia.Constants;
import pl.com.solrolia.Events;
import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.activities.MainActivity;
import pl.com.solrolia.dialogs.GpsDisabledDialog;
import pl.com.solrolia.helpers.AudioManagerStatusKeeper;
import pl.com.solrolia.helpers.Logger;
import pl.com.solrolia.helpers.RoadLocationListener;
import pl.com.solrolia.helpers.RoadMediaRecorder;
import pl.com.solrolia.helpers.RoadTimer;
import pl.com.solrolia.helpers.StopRecordingReceiver;
import pl.com.solrolia.helpers.ToastGenerator;
import pl.com.solrolia.interfaces.AutoStopInterface;
import pl.com.solrolia.interfaces.LocationInterface;
import pl.com.solrolia.interfaces.TimerInterface;
import pl.com.solrolia.widgets.WidgetProvider;

/**
 * Background service responsible for recording, time counting, auto stop recording, notifications, etc.
 */
public class RecordingService extends Service implements SurfaceHolder.Callback, LocationInterface, TimerInterface, AutoStopInterface {
    /**
     * For notification purpose
     */
    NotificationCompat.Builder mBuilder;
    /**
     * AudioManagerStatusKeeper instance
     */
    AudioManagerStatusKeeper amsKeeper = null;
    /**
     * ToastGenerator instance
     */
    ToastGenerator toastGenerator = null;
    /**
     * RoadTimer instance
     */
    RoadTimer roadTimer = null;
    /**
     * Handler for timer responsible for counting time and call RoadTimer run method
     */
    Handler timerHandler = null;
    /**
     * Receiver - for stopping recording, power disconnection and recording status requests
     */
    StopRecordingReceiver stopRecordingReceiver = null;
    /**
     * Is stopRecordingReceiver registered in OS
     */
    boolean isStopRecordingReceiverRegistered = false;
    /**
     * Camera used for preview and recording
     */
    private Camera mCamera;
    /**
     * Display orientation of the camera preview
     */
    private int reverseCamera = 0;
    /**
     * Require GPS signal
     */
    private int requireGps = 2;
    /**
     * Focus mode to set, "off" means none
     */
    private String focus = "off";
    /**
     * Show start stop notification toast
     */
    private boolean startStopNotification = true;
    /**
     * Night mode enabled?
     */
    private boolean nightModeEnabled = false;
    /**
     * Surface for the camera preview
     */
    private SurfaceView mSurfaceView;
    /**
     * If first recording - need to start recording when GPS signal is ready.
     */
    private boolean firstRecord = true;
    /**
     * LocationManager to request locations from the GPS provider.
     */
    private LocationManager locManager;
    /**
     * LocationListener - our custom listener listen to location and status changes.
     */
    private LocationListener locationListener;
    /**
     * Recording instance
     */
    private RoadMediaRecorder recorder = null;
    /**
     * Holder of the preview surface.
     */
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Is currently recording ?
     */
    private boolean isRecording = false;
    /**
     * WindowManager responsible to display SurfaceView with camera.
     */
    private WindowManager windowManager;
    /**
     * NotificationManager to display notification.
     */
    private NotificationManager notificationManager = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void loadPreferences() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        requireGps = Integer.parseInt(settings.getString("gps_require_preference", "2"));
        reverseCamera = Integer.parseInt(settings.getString("cam_orientation_preference", "0"));
        startStopNotification = settings.getBoolean("start_stop_notification_preference", true);
        nightModeEnabled = settings.getBoolean("night_mode_in_background_preference", false);
        boolean advancedPreferences = settings.getBoolean("advanced_preference", false);
        if (advancedPreferences) {
            focus = settings.getString("focus_preference", "off");
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        loadPreferences();
        //Load classes responsible for everything in this service
        amsKeeper = new AudioManagerStatusKeeper(getApplicationContext());
        toastGenerator = new ToastGenerator(getApplicationContext());
        roadTimer = new RoadTimer(getApplicationContext(), toastGenerator, this);
        stopRecordingReceiver = new StopRecordingReceiver(getApplicationContext(), this);
        /** We can open camera now! */
        try {
            mCamera = Camera.open();
        } catch (Exception e) {
            toastGenerator.create(R.string.camera_error, "", "");
            e.printStackTrace();
            return;
        }
        /** Set parameters and start camera preview */
        if (mCamera != null) {
            if (nightModeEnabled) {
                final Camera.Parameters p = mCamera.getParameters();
                p.setExposureCompensation(p.getMaxExposureCompensation());
                p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                try {
                    mCamera.setParameters(p);
                } catch (Exception e) {
                    toastGenerator.create(R.string.camera_operation_error, "", "");
                }
            }
            mCamera.setDisplayOrientation(reverseCamera);
            mCamera.startPreview();
        }
        /** Create the camera SurfaceView for the service with dimensions
         * 1 x 1 and a translucent format
         * */
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mSurfaceView = new SurfaceView(getApplicationContext());
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                1, //1 pixel
                1, //1 pixel
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT
        );
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(mSurfaceView, layoutParams);
        mSurfaceView.getHolder().addCallback(this);
        //Notification manager for the OS statusbar
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        //Check if SD is mounted, if is - go on, if not - do nothing
        if (StaticFunctions.isSdPresent()) {
            //Create instance of our recorder
            recorder = new RoadMediaRecorder(getApplicationContext(), true);
            recorder.setCamera(mCamera);
            //If GPS needed - initialize listener
            if (requireGps >= 1) {
                locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                locationListener = new RoadLocationListener(this);
                locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            }
            // Start main timer handler
            timerHandler = new Handler();
            //Run immediately
            timerHandler.postDelayed(roadTimer, 0);
        } else {
            toastGenerator.create(R.string.no_sd_card, "", "");
        }

//Register power disconnection, stop background and status receivers
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED); //This event is fired when power is disconnected
        filter.addAction("eu.solrolia.pro.STOP_BACKGROUND_RECORDING");
        filter.addAction("eu.solrolia.pro.CHECK_RECORDING_STATUS");
        registerReceiver(stopRecordingReceiver, filter);
        isStopRecordingReceiverRegistered = true;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (!isRecording) {

            Context context = getApplicationContext();
            //Notification click opens the main activity
            Intent notificationIntent = new Intent(context, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            //Widget click to stop recording intent
            Intent clickIntent = new Intent(context, WidgetProvider.class);
            clickIntent.setAction(Constants.CLICK_WIDGET);
            PendingIntent pendingClickIntent = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
            //Take photo intent
            Intent takePictureIntent = new Intent(Constants.TAKE_PICTURE);
            PendingIntent pendingTakePictureIntent = PendingIntent.getBroadcast(context, 0, takePictureIntent, 0);
            //Notification
            mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(android.R.drawable.ic_menu_camera)
                    .setTicker(context.getText(R.string.app__name))
                    .setContentIntent(contentIntent)
                    .setOngoing(true)
                    .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop_recording), pendingClickIntent)
                    .addAction(android.R.drawable.ic_menu_camera, getString(R.string.photo), pendingTakePictureIntent)
                    .setLights(getResources().getColor(R.color.orange), 1000, 1000);
            setNotification(getResources().getString(R.string.initialization));
        }
        //START_STICKY lets the system restart the service after it has been killed.
        return Service.START_STICKY;
    }

    /**
     * Set ongoing notification in statusbar
     *
     * @param contentText text shown in the notification
     */
    private void setNotification(String contentText) {
        String contentTitle = getApplicationContext().getText(R.string.app_name).toString();

        if (mBuilder != null && notificationManager != null) {
            mBuilder.setContentText(contentText);
            mBuilder.setContentTitle(contentTitle);
            notificationManager.notify(10001, mBuilder.build());
        }
    }

    @Override
    public boolean startRecording() {

        long freeSpace = StaticFunctions.checkDiskSpace();
        if (freeSpace > 1) {
            amsKeeper.mute();
            try {
                recorder.prepare(mCamera, mSurfaceHolder);
                roadTimer.reset(recorder.getTextFilePath());
                recorder.start();
                isRecording = true;
                roadTimer.setRecording(true);
            } catch (IOException e) {
                toastGenerator.create(R.string.busy_device, "", "");
                amsKeeper.unmute();
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("SolroLia", e.toString());
                toastGenerator.create(R.string.wrong_settings, "", "");
                recorder.release();
                amsKeeper.unmute();
                //The released recorder cannot record again, so a later GPS fix does not retry
                firstRecord = false;
                return false;

            }
            Logger.debug("Recording started: " + isRecording);
            amsKeeper.unmute();
            Events.sendStartRecordingIntent(getApplicationContext(), roadTimer.isReloadTime());
        }
        return isRecording;
    }

    @Override
    public void onDestroy() {
        if (stopRecordingReceiver != null && isStopRecordingReceiverRegistered) {
            unregisterReceiver(stopRecordingReceiver);
            isStopRecordingReceiverRegistered = false;
        }
        if (isRecording) {
            stopRecording();
            if (startStopNotification) {
                toastGenerator.create(R.string.recording_stopped, "", "");
            }
        }
        //Stop the timer, which goes on while waiting for GPS
        if (timerHandler != null) {
            timerHandler.removeCallbacks(roadTimer);
        }
        Intent i = new Intent("solrolia.intent.action.ACTION_RECORDING_STOPPED");
        sendBroadcast(i);
        //Release the camera
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
        //Remove the notification
        if (notificationManager != null) {
            notificationManager.cancel(10001);
        }
        //If recorder still exists, release it and it's references
        if (recorder != null) {
            recorder.release();
        }
        //Stop GPS updates
        if (requireGps >= 1 && locManager != null) {
            locManager.removeUpdates(locationListener);
        }
        //Destroy surface
        if (mSurfaceView != null) {
            windowManager.removeView(mSurfaceView);
        }
        super.onDestroy();
    }

    @Override
    public void runEverySecond(int seconds, boolean stopBecauseOfNoSpaceOnDisk, int signalCurrentStatus) {
        if (isRecording) {
            setNotification("[" + getResources().getString(R.string.recording) + "] " + roadTimer.getTimeToShow());
            //If config is -require GPS- and there is no signal, stop and change first_record variable to run again when the signal comes back
            if (signalCurrentStatus == 1 && requireGps == 1) {

                setNotification(getResources().getString(R.string.notification_searching));
                stopRecording();
                firstRecord = true;
            }

            if (stopBecauseOfNoSpaceOnDisk) {
                setNotification(getResources().getString(R.string.lack_of_disc_space));
                stopRecording();
            }

        }


        timerHandler.postDelayed(roadTimer, 1000);
    }

    @Override
    public void stopRecording() {
        if (isRecording) {
            isRecording = false;
            roadTimer.setRecording(false);
            timerHandler.removeCallbacks(roadTimer); //Stop all timer actions
            amsKeeper.mute();

            recorder.stopRecord();
            Events.sendStopRecordingIntent(getApplicationContext(), roadTimer.isReloadTime());
            mCamera.lock();
            amsKeeper.unmute();
        }
    }

    @Override
    public void restartRecording() {
        stopRecording();
        try {
            startRecording();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProviderEnabled() {
        if (requireGps >= 1) {
            setNotification(getResources().getString(R.string.notification_searching));
        }
    }

    @Override
    public void onProviderDisabled() {
        if (requireGps >= 1) {
            setNotification(getResources().getString(R.string.gps_off));
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (loc != null) {

            if (!isRecording && firstRecord) {
                try {
                    //If the start fails, the next fix tries again
                    if (startRecording()) {
                        firstRecord = false;
                        if (startStopNotification) {
                            toastGenerator.create(R.string.recording_started, "", "");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            roadTimer.setLocationData(loc.getLatitude(), loc.getLongitude(), loc.getSpeed());
        }
    }

    @Override
    public void onStatusChanged() {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        /** If SD card is not mounted, say something to user  */
        if (!StaticFunctions.isSdPresent()) {
            setNotification(getResources().getString(R.string.no_sd_card));
        } else {
            if (mCamera != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                /** If focus mode is required */
                if (!focus.contains("off")) {
                    boolean hasAutoFocus = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
                    if (hasAutoFocus) {
                        if (StaticFunctions.isGreaterEqualApi(Build.VERSION_CODES.GINGERBREAD) || !focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            parameters.setFocusMode(focus);
                        }
                    }
                }
                try {
                    mCamera.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                /** Attach the preview surface to the camera */
                try {
                    mCamera.setPreviewDisplay(holder);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                mSurfaceHolder = holder;
                /** And start recording if GPS option is 0 = do not require */
                if (requireGps < 1) {
                    if (startRecording() && startStopNotification) {
                        toastGenerator.create(R.string.recording_started, "", "");
                    }

                } else {
                    if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        setNotification(getResources().getString(R.string.gps_off));
                        toastGenerator.create(R.string.gps_off, "", "");

                        GpsDisabledDialog dialog = new GpsDisabledDialog(getApplicationContext(), null);
                        dialog.display();
                    } else {
                        setNotification(getResources().getString(R.string.notification_searching));
                        toastGenerator.create(R.string.notification_searching, "", "");
                    }
                }
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    public void autoStopRecording() {
        if (isRecording) {
            stopRecording();
        }
        stopSelf();

        Intent updateWidgetIntent = new Intent(getApplicationContext(), WidgetProvider.class);
        updateWidgetIntent.setAction(Constants.UPDATE_WIDGET);
        getApplicationContext().sendBroadcast(updateWidgetIntent);
    }

    @Override
    public void autoStartRecording() {

    }

    @Override
    public void sendRecordingStatus() {
        Events.sendRecordingStatusIntent(getApplicationContext(), isRecording);
    }
}
