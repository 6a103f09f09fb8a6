/*
 * Runs the full-screen recording screen: it shows the camera preview, starts and stops video
 * recording, and overlays location, speed, date and a status menu. onCreate reads the preferences
 * and wires the views and listeners; onResume opens the camera and registers for location updates
 * and broadcasts; onPause undoes both and releases the camera. Recording starts from a tap, the
 * menu, a broadcast, or the first GPS fix, depending on the GPS requirement setting. A one-second
 * Timer posts roadTimer to the UI thread, and roadTimer was given this activity as its callback.
 * The integer menu_option selects which status item the action bar shows, and it is rebuilt after
 * every change.
 */
package pl.com.solrolia.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ZoomControls;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import pl.com.solrolia.Events;
import pl.com.solrolia.MyApplication;
import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.dialogs.ErrorDialog;
import pl.com.solrolia.dialogs.ExitDialog;
import pl.com.solrolia.dialogs.GpsDisabledDialog;
import pl.com.solrolia.helpers.AudioManagerStatusKeeper;
import pl.com.solrolia.helpers.LocationAsyncTask;
import pl.com.solrolia.helpers.RoadLocationListener;
import pl.com.solrolia.helpers.RoadMediaRecorder;
import pl.com.solrolia.helpers.RoadTimer;
import pl.com.solrolia.helpers.StopRecordingReceiver;
import pl.com.solrolia.helpers.ToastGenerator;
import pl.com.solrolia.interfaces.AutoStopInterface;
import pl.com.solrolia.interfaces.LocationInterface;
import pl.com.solrolia.interfaces.TimerInterface;
import pl.com.solrolia.services.RecordingService;

public class RecordingActivity extends Activity implements SurfaceHolder.Callback, LocationInterface, TimerInterface, AutoStopInterface {

    Tracker tracker = null;
    AudioManagerStatusKeeper amsKeeper = null;
    ToastGenerator toastGenerator = null;

    RoadTimer roadTimer = null;
    StopRecordingReceiver stopRecordingReceiver = null;

    Timer myTimer = null;
    /**
     * Zoom level last sent to the camera. It moves in steps of 10 between 0 and maxZoomLevel,
     * which surfaceChanged reads from the camera parameters.
     */
    private int currentZoomLevel = 0;
    private int maxZoomLevel = 0;
    private ZoomControls zoomControls;
    private TextView gps = null;
    private TextView speed = null;
    private TextView dateText = null;
    private TextView location = null;
    /**
     * Set to true on each resume. The first location fix after a resume starts recording once and
     * then clears this flag. runEverySecond sets it again after a signal loss stops recording in
     * strict GPS mode.
     */
    private boolean firstRecord = true;


    /**
     * Set from the "autoStart" intent extra only when isPro() returns true. It is cleared when GPS
     * is required, and it is acted on once the preview surface reports its size.
     */
    private boolean autoStartByEvent = false;
    /**
     * Holds whether recording was active when the activity paused, so that surfaceChanged can
     * restart it once the surface is ready again.
     */
    private boolean startRecordingAfterRender = false;
    /**
     * Parsed from a string preference. Below 1, recording is started by touch and GPS is not used.
     * At 1 or more, location updates drive recording. Exactly 1 also stops recording when
     * runEverySecond reports signal status 1.
     */
    private int requireGps = 2;
    private String emergencyNumber = null;

    private boolean showSpeed = true;
    boolean showCoordinates = true;
    boolean showDateAndTime = true;
    boolean showPhotoButton = true;
    boolean showZoomButton = true;
    boolean batteryWarning = false;
    boolean showLocation = true;
    boolean gpsAlert = true;
    int reverseCamera = 0; /*0 normal 90 left right 180 down up*/

    /**
     * Window brightness from 0 to 1. A stored value below 0.1 is turned into 0, and onCreate then
     * leaves the system brightness in place.
     */
    private float brightness = 0.5f;
    /**
     * Camera focus mode string. It keeps "off" unless advanced preferences are on, and
     * surfaceChanged skips focus setup when it contains "off".
     */
    private String focus = "off";

    private boolean isNightMode = false;
    private boolean isFlashlight = false;

    private LocationManager locManager;
    private LocationListener locationListener;
    private RoadMediaRecorder recorder = null;
    private Camera mCamera;

    private SurfaceHolder holder = null;
    private boolean isRecording = false;

    /**
     * Static, so a dialog shown by an earlier instance is still reachable and can be dismissed
     * when a new instance is created.
     */
    private static GpsDisabledDialog gpsDisabledDialog = null;

    /**
     * Chooses the action-bar status item in onCreateOptionsMenu: 0 GPS off, 1 GPS searching, 2 GPS
     * fixed, 4 no SD card, 5 no memory, 6 tap to start, 7 tap to stop. Other values show only the
     * settings submenu.
     */
    private int menu_option = 6;

    /**
     * Copies the shared preferences into the fields. The GPS mode and camera orientation are
     * stored as strings, so Integer.parseInt throws on a stored value that is not an integer.
     */
    private void loadPreferences() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        showSpeed = settings.getBoolean("show_speed_preference", true);
        showCoordinates = settings.getBoolean("show_coordinates_preference", true);
        showDateAndTime = settings.getBoolean("show_datetime_preference", true);
        showLocation = settings.getBoolean("show_location_preference", true);
        showPhotoButton = settings.getBoolean("show_photo_button_preference", true);
        showZoomButton = settings.getBoolean("show_zoom_button_preference", true);
        requireGps = Integer.parseInt(settings.getString("gps_require_preference", "2"));
        batteryWarning = settings.getBoolean("empty_battery_preference", true);
        gpsAlert = settings.getBoolean("gps_alert_preference", true);
        reverseCamera = Integer.parseInt(settings.getString("cam_orientation_preference", "0"));
        brightness = settings.getFloat("brightness_preference", 0.8f);
        emergencyNumber = settings.getString("emergency_number_preference", "112");
        boolean advancedPreferences = settings.getBoolean("advanced_preference", false);

        // The focus preference is honoured only with advanced preferences. Otherwise focus keeps
        // its field value.
        if (advancedPreferences) {
            focus = settings.getString("focus_preference", "off");
        }
        if (brightness < 0.1f) brightness = 0f;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the visible lifetime to Google Analytics, paired with reportActivityStop in
        // onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be loaded first, because brightness, orientation, the GPS mode and
        // button visibility below all read the fields they fill.
        loadPreferences();

        tracker = ((MyApplication) getApplication()).getTracker();
        tracker.send(new HitBuilders.AppViewBuilder().build());

        amsKeeper = new AudioManagerStatusKeeper(getApplicationContext());
        toastGenerator = new ToastGenerator(getApplicationContext());
        roadTimer = new RoadTimer(getApplicationContext(), toastGenerator, this);
        stopRecordingReceiver = new StopRecordingReceiver(getApplicationContext(), this);

        // screenBrightness -1 tells the window to follow the system setting. It is replaced only
        // by a positive preference value, so a brightness of 0.05 becomes 0 and keeps the system
        // level, while 0.8 sets 80%.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = -1f;
        if (brightness > 0) {
            lp.screenBrightness = brightness;
        }
        getWindow().setAttributes(lp);

        Bundle b = getIntent().getExtras();
        if ((StaticFunctions.isPro()) && (null != b)) {
            autoStartByEvent = b.getBoolean("autoStart");
        }

        // Maps the orientation preference to a screen orientation. 90 gives portrait. 180 gives
        // reverse landscape where the API is at least Gingerbread, which introduced that constant,
        // and plain landscape below it. Any other value gives landscape.
        if (reverseCamera == 90) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (reverseCamera == 180) {
            if (StaticFunctions.isGreaterEqualApi(Build.VERSION_CODES.GINGERBREAD)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (gpsDisabledDialog != null) {
            gpsDisabledDialog.dismiss();
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Set up the content view
        setContentView(R.layout.activity_recording);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getActionBar() != null) {
            // Portrait shows the time and the duration on two lines; landscape shows a single
            // combined string from roadTimer.
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                getActionBar().setTitle(roadTimer.getTime());
                getActionBar().setSubtitle(roadTimer.getDurationTime());
            } else {
                getActionBar().setTitle(roadTimer.getTimeToShow());
            }
            getActionBar().setDisplayShowHomeEnabled(false);
        }
        VideoView videoView = (VideoView) findViewById(R.id.videoView1);
        // Without the video view in the layout there is nothing to preview into, so the activity
        // closes.
        if (videoView == null) {
            finish();
        } else {
            gps = (TextView) findViewById(R.id.gps);
            speed = (TextView) findViewById(R.id.speed);
            dateText = (TextView) findViewById(R.id.date);
            location = (TextView) findViewById(R.id.location);
            zoomControls = (ZoomControls) findViewById(R.id.CAMERA_ZOOM_CONTROLS);

            ImageView takePhotoBtn = (ImageView) findViewById(R.id.photoImage);

            if (!showDateAndTime) dateText.setVisibility(View.GONE);
            if (!showPhotoButton) takePhotoBtn.setVisibility(View.GONE);
            if (!showZoomButton) zoomControls.setVisibility(View.GONE);

            // The preview surface, recorder and timer are set up only when
            // StaticFunctions.isSdPresent() returns true. Otherwise the menu shows the no-SD-card
            // status and a toast is raised.
            if (StaticFunctions.isSdPresent()) {
                holder = videoView.getHolder();
                // Registering the callback routes surfaceChanged and surfaceDestroyed to this
                // activity, and that is where the preview is attached.
                holder.addCallback(this);
                recorder = new RoadMediaRecorder(getApplicationContext(), false);

                if (showPhotoButton) {
                    takePhotoBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (recorder != null) {
                                recorder.takePhoto(true);
                            }
                        }

                    });
                }

                // In GPS mode the status starts at "searching", and recording waits for
                // onLocationChanged. The enabled-provider check shows the optional alert, but the
                // listener is created either way.
                if (requireGps >= 1) {
                    menu_option = 1;
                    invalidateOptionsMenu();

                    locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                    if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        if (gpsAlert) {
                            gpsDisabledDialog = new GpsDisabledDialog(getApplicationContext(), this);
                            gpsDisabledDialog.display();
                        }
                    }

                    locationListener = new RoadLocationListener(this);
                    // Event-driven autostart is cancelled here because GPS mode starts recording
                    // on the first fix instead.
                    autoStartByEvent = false;
                } else {

                    // Without GPS, a tap on the preview toggles recording. Returning false leaves
                    // the touch event unconsumed.
                    videoView.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            if (isRecording) {
                                stopRecording();
                                menu_option = 6;
                                invalidateOptionsMenu();
                            } else {
                                startRecordingAndUpdateMenu();
                            }

                            return false;
                        }
                    });
                }
                // java.util.Timer runs on its own thread starting immediately and then every 1000
                // ms. runOnUiThread moves each tick onto the UI thread, because roadTimer's work
                // reaches views.
                myTimer = new Timer();
                myTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(roadTimer);
                    }
                }, 0, 1 * 1000);
            } else {
                menu_option = 4;
                dateText.setText(R.string.no_sd_card);
                invalidateOptionsMenu();
                toastGenerator.create(R.string.no_sd_card, "", "");
            }
        }

    }

    /**
     * The menu switches to "tap to stop" only when startRecording reports a new start. Exceptions
     * are printed and the menu is left as it was.
     */
    private void startRecordingAndUpdateMenu() {
        try {
            if (startRecording()) {
                menu_option = 7;
                invalidateOptionsMenu();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The status item is rebuilt from menu_option on every invalidateOptionsMenu. The GPS
        // items use id 5. The start, stop and no-storage items are added without an id, so they
        // get id 0, which onOptionsItemSelected handles.
        switch (menu_option) {
            case 0:
                menu.add(0, 5, 0, " " + getString(R.string.gps_off)).setIcon(R.drawable.ic_gps_off_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                break;
            case 1:
                menu.add(0, 5, 0, " " + getString(R.string.gps_search)).setIcon(R.drawable.ic_gps_not_fixed_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                break;
            case 2:
                menu.add(0, 5, 0, " " + getString(R.string.gps_on)).setIcon(R.drawable.ic_gps_fixed_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                break;
            case 4:
                menu.add(R.string.no_sd_card).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                break;
            case 5:
                menu.add(R.string.no_memory).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                break;
            case 6:
                menu.add(" " + getString(R.string.tap_to_start)).setIcon(R.drawable.ic_play_arrow_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                break;
            case 7:
                menu.add(" " + getString(R.string.tap_to_stop)).setIcon(R.drawable.ic_stop_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                break;
        }
        SubMenu sub = menu.addSubMenu(0, 1, 0, R.string.settings);
        sub.setIcon(R.drawable.ic_more_vert_white_24dp);
        // "Keep this file" is offered only while recording. Because the menu is rebuilt, the item
        // comes back enabled after keepCurrentVideo disables it.
        if (isRecording) {
            sub.add(0, 9, 0, R.string.keep_this_file);
        }
        sub.add(0, 3, 0, R.string.gps_settings);
        sub.add(0, 6, 0, R.string.call_emergency_number);
        // The flashlight entry appears only on devices that report a camera flash, and its title
        // reflects the current torch state.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            sub.add(0, 7, 0, isFlashlight ? R.string.turn_off_flashlight : R.string.turn_on_flashlight);
        }
        sub.add(0, 8, 0, isNightMode ? R.string.normal_mode : R.string.night_mode);
        sub.add(0, 4, 0, R.string.exit);
        sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item ids match the ones assigned in onCreateOptionsMenu. Id 0 toggles recording
        // according to menu_option, so tapping the no-SD or no-memory item (options 4 and 5) does
        // nothing.
        switch (item.getItemId()) {
            case 0:
                switch (menu_option) {
                    case 6:
                        startRecordingAndUpdateMenu();
                        // A manual start clears firstRecord, so a later location fix does not try
                        // to start recording again.
                        firstRecord = false;
                        break;
                    case 7:
                        stopRecording();
                        menu_option = 6;
                        invalidateOptionsMenu();
                        break;
                }
                break;
            case 2:
                finish();
                startService(new Intent(this, RecordingService.class));
                break;
            case 3:
                Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(gpsOptionsIntent);
                break;
            case 4:
                onBackPressed();
                break;
            case 5:
                // Tapping the GPS status item repeats its title as a toast.
                toastGenerator.create(0, item.getTitle() + "", "");
                break;
            case 6:
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call. The activity then finishes, and its onPause stops any recording.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + emergencyNumber));
                startActivity(intent);
                finish();
                break;
            case 7:
                runFlashLight(item);
                break;
            case 8:
                runNightMode(item);
                break;
            case 9:
                keepCurrentVideo(item);
            default:
                break;
        }

        return true;
    }

    /**
     * Only in the pro build. The recorder is asked to keep the current video, and the item is
     * disabled so it cannot be chosen twice until the menu is rebuilt.
     */
    private void keepCurrentVideo(MenuItem item) {
        if (StaticFunctions.isPro()) {
            if (recorder != null) {
                recorder.keepCurrentVideo();
            }
            item.setEnabled(false);
        } else {
            toastGenerator.create(R.string.option_in_pro, "", "");
        }
    }

    /**
     * Toggles night mode on the live camera. Turning it on raises exposure compensation to the
     * device maximum and sets auto white balance. Turning it off resets only exposure to 0.
     * Parameter errors become a toast.
     */
    private void runNightMode(MenuItem item) {
        if (mCamera != null) {
            Camera.Parameters p = mCamera.getParameters();
            if (isNightMode) {
                item.setTitle(R.string.night_mode);
                p.setExposureCompensation(0);
                isNightMode = false;
            } else {
                item.setTitle(R.string.normal_mode);
                p.setExposureCompensation(p.getMaxExposureCompensation());
                p.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                isNightMode = true;
            }
            try {
                mCamera.setParameters(p);
            } catch (Exception e) {
                toastGenerator.create(R.string.camera_operation_error, "", "");
            }
        }
    }

    /**
     * Toggles torch mode, which keeps the flash lit continuously rather than firing it for a
     * single shot. The menu title always names the next action.
     */
    private void runFlashLight(MenuItem item) {
        if (mCamera != null) {
            Camera.Parameters p = mCamera.getParameters();
            if (isFlashlight) {
                item.setTitle(R.string.turn_on_flashlight);
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                isFlashlight = false;
            } else {
                item.setTitle(R.string.turn_off_flashlight);
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                isFlashlight = true;
            }
            try {
                mCamera.setParameters(p);
            } catch (Exception e) {
                toastGenerator.create(R.string.camera_operation_error, "", "");
            }
        }
    }


    /**
     * Applies a zoom index through the camera parameters. Failures, such as no camera or an
     * unsupported value, end in a toast instead of an exception.
     */
    private void setZoom(int value) {
        if (mCamera != null) {
            try {
                Camera.Parameters params = mCamera.getParameters();
                params.setZoom(value);
                mCamera.setParameters(params);
            } catch (Exception e) {
                toastGenerator.create(R.string.camera_operation_error, "", "");
            }
        }
    }

    /**
     * Called once the surface has a size. It applies focus and zoom, attaches the preview, and
     * then carries out any pending autostart or post-resume restart. Nothing happens while mCamera
     * is null.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera != null) {
            Camera.Parameters parameters = null;

            try {
                parameters = mCamera.getParameters();

                if (!focus.contains("off")) {
                    // Continuous-video focus is set only at Gingerbread or above, the level that
                    // introduced the mode. Other modes need only an autofocus-capable device.
                    if ((getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) && (StaticFunctions.isGreaterEqualApi(Build.VERSION_CODES.GINGERBREAD) || (!focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)))) {
                        parameters.setFocusMode(focus);
                        mCamera.setParameters(parameters);
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // parameters stays null if getParameters threw, and the zoom controls are then hidden
            // just as on a camera without zoom.
            if ((parameters != null) && (parameters.isZoomSupported())) {

                maxZoomLevel = parameters.getMaxZoom();

                if (zoomControls.isShown()) {
                    zoomControls.setIsZoomInEnabled(true);
                    zoomControls.setIsZoomOutEnabled(true);

                    zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Zoom moves in steps of 10 and never reaches the maximum itself. With
                            // a maximum of 30, zoom in goes 0, 10, 20 and then stops, because 30
                            // is not below 30.
                            if ((currentZoomLevel + 10) < maxZoomLevel) {
                                currentZoomLevel = currentZoomLevel + 10;
                                setZoom(currentZoomLevel);
                            }
                        }
                    });
                    zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if ((currentZoomLevel - 10) >= 0) {
                                currentZoomLevel = currentZoomLevel - 10;
                                setZoom(currentZoomLevel);
                            }
                        }
                    });
                }
            } else {
                zoomControls.setVisibility(View.GONE);
            }

            try {
                // The preview display is attached before a pending start, because recorder.prepare
                // receives the same holder.
                mCamera.setPreviewDisplay(holder);
            } catch (IOException error) {
                error.printStackTrace();
            }
            // Each one-shot start flag is cleared after use so that a later surface change does
            // not start recording again.
            if (StaticFunctions.isPro() && autoStartByEvent) {
                startRecordingAndUpdateMenu();
                autoStartByEvent = false;
            }

            if (startRecordingAfterRender) {
                startRecordingAndUpdateMenu();
                startRecordingAfterRender = false;
            }
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Only the preview is stopped here. The camera itself is released in onPause.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * Opens the camera on every resume, because onPause released it. If opening fails, a toast is
     * shown and the activity finishes, leaving mCamera null for the rest of this method.
     */
    protected void onResume() {
        super.onResume();
        MyApplication.setIsRecordingActivityShown(true);
        try {
            mCamera = Camera.open();
        } catch (Exception e1) {
            toastGenerator.create(R.string.camera_error, "", "");
            e1.printStackTrace();
            finish();
        }

        // Each resume allows one more automatic start on the first GPS fix.
        firstRecord = true;

        if (requireGps >= 1 && locManager != null) {
            // Minimum time and distance of 0 request every GPS update the provider delivers.
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        }
        if (mCamera != null) {
            mCamera.setDisplayOrientation(reverseCamera);
            mCamera.startPreview();
            if (recorder != null) {
                // The recorder receives the newly opened camera, because any earlier instance was
                // released in onPause.
                recorder.setCamera(mCamera);
            }
        }
        // The receiver is registered for power disconnection and three custom recording actions,
        // and it is unregistered in onPause.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction("eu.solrolia.pro.STOP_RECORDING");
        filter.addAction("eu.solrolia.pro.START_RECORDING");
        filter.addAction("eu.solrolia.pro.CHECK_RECORDING_STATUS");

        registerReceiver(stopRecordingReceiver, filter);
    }

    protected void onPause() {
        super.onPause();
        MyApplication.setIsRecordingActivityShown(false);
        unregisterReceiver(stopRecordingReceiver);
        // Remembers whether recording was active before it is stopped, so surfaceChanged can
        // resume it. stopRecording must run before release because it reconnects and restarts the
        // preview on mCamera.
        startRecordingAfterRender = isRecording;
        if (isRecording) {
            stopRecording();
        }
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        if (requireGps >= 1 && locManager != null) {
            locManager.removeUpdates(locationListener);
            // While paused, GPS updates are removed, so the status drops back to "searching" until
            // a new fix arrives.
            menu_option = 1;
            invalidateOptionsMenu();
        }
    }

    protected void onDestroy() {
        // Cancelling the timer stops it from posting roadTimer ticks after the activity is gone.
        if (myTimer != null) {
            myTimer.cancel();
        }
        if (recorder != null) {
            recorder.release();
        }
        super.onDestroy();
    }


    /**
     * While recording, back shows ExitDialog instead of leaving. Otherwise the normal back
     * behaviour applies.
     */
    public void onBackPressed() {
        if (isRecording) {
            ExitDialog dialog = new ExitDialog(this, this);
            dialog.display();
        } else {
            super.onBackPressed();

        }
    }

    /**
     * Once-per-second update. It refreshes the date text, and while recording it handles the
     * location label, the GPS signal status, a full disk and the action-bar timer.
     */
    public void runEverySecond(int seconds, boolean stopBecauseOfNoSpaceOnDisk, int signalCurrentStatus) {
        if (showDateAndTime) {
            dateText.setText(roadTimer.getDateTimeString());
        }
        if (isRecording) {
            if (requireGps >= 1 && showLocation) {
                // The address lookup runs when seconds modulo 20 is 1, that is at 1, 21, 41 and so
                // on, so it is fetched about every 20 seconds instead of every tick.
                if (seconds % 20 == 1) {
                    if (StaticFunctions.isAsyncAvailable()) {
                        new LocationAsyncTask(getApplicationContext(), location).execute(roadTimer.getXLoc(), roadTimer.getYLoc());
                    }
                }
            }
            // Status 1 shows "searching". In strict GPS mode (requireGps 1) recording also stops,
            // and firstRecord is reset so the next fix restarts it. Status 2 shows "fixed".
            if (signalCurrentStatus == 1) {
                if (requireGps == 1) {
                    stopRecording();
                    firstRecord = true;
                }
                menu_option = 1;
                invalidateOptionsMenu();
            } else if (signalCurrentStatus == 2) {
                menu_option = 2;
                invalidateOptionsMenu();
            }
            if (stopBecauseOfNoSpaceOnDisk) {
                stopRecording();
                menu_option = 5;
                invalidateOptionsMenu();
            }
            if (getActionBar() != null) {
                if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    getActionBar().setTitle(roadTimer.getTime());
                    getActionBar().setSubtitle(roadTimer.getDurationTime());
                } else {
                    getActionBar().setTitle(roadTimer.getTimeToShow());
                }

            }
        }
    }

    /**
     * Stops and then starts recording, ignoring whether the start succeeded. menu_option is not
     * changed, so the menu is only redrawn.
     */
    public void restartRecording() {
        stopRecording();
        try {
            startRecording();
        } catch (Exception e) {
            e.printStackTrace();
        }
        invalidateOptionsMenu();
    }

    /**
     * Returns true only when this call starts a recording. It returns false if recording was
     * already on, if checkDiskSpace() is not above 1, or if prepare or start failed.
     */
    public boolean startRecording() {
        boolean ret = false;
        if (!isRecording) {
            if (StaticFunctions.checkDiskSpace() > 1) {
                amsKeeper.mute();
                // The preview is stopped before prepare, which is handed the camera and the
                // surface holder.
                if (mCamera != null) mCamera.stopPreview();
                try {
                    recorder.prepare(mCamera, holder);
                    // The timer is reset with the recorder's text file path between prepare and
                    // start.
                    roadTimer.reset(recorder.getTextFilePath());
                    recorder.start();

                } catch (IOException e) {
                    toastGenerator.create(R.string.busy_device, "", "");
                    e.printStackTrace();
                    amsKeeper.unmute();
                    if (mCamera != null) {
                        mCamera.lock();
                        mCamera.startPreview();
                    }
                    return ret;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("SolroLia", e.toString());
                    ErrorDialog dialog = new ErrorDialog(this, this, recorder);
                    dialog.display();
                    amsKeeper.unmute();
                    if (mCamera != null) {
                        mCamera.lock();
                        mCamera.startPreview();
                    }
                    return ret;
                }
                // State is set only after recorder.start succeeded, and a start broadcast is sent.
                isRecording = true;
                roadTimer.setRecording(true);
                amsKeeper.unmute();
                Events.sendStartRecordingIntent(getApplicationContext(), roadTimer.isReloadTime());

                if (getActionBar() != null) {
                    getActionBar().setDisplayShowHomeEnabled(true);
                    getActionBar().setIcon(R.drawable.recording);
                }

            } else {

                menu_option = 5;
                invalidateOptionsMenu();
                toastGenerator.create(R.string.empty_card_space, "", "");
            }
            ret = isRecording;
        }
        return ret;
    }

    /**
     * Does nothing unless recording. It stops the recorder and then calls reconnect(),
     * setPreviewDisplay and startPreview on mCamera, so mCamera must be non-null while isRecording
     * is true.
     */
    public void stopRecording() {
        if (isRecording) {
            amsKeeper.mute();
            if (getActionBar() != null) {
                getActionBar().setDisplayShowHomeEnabled(false);
            }
            isRecording = false;
            roadTimer.setRecording(false);
            recorder.stopRecord();
            Events.sendStopRecordingIntent(getApplicationContext(), roadTimer.isReloadTime());
            try {
                // reconnect lets this process use the camera again after the recorder stops, and
                // it must come before the preview is reattached.
                mCamera.reconnect();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                Log.d("SolroLia", "IOException nullifying preview display: " + e.getMessage());
                e.printStackTrace();
            }
            mCamera.setDisplayOrientation(reverseCamera);
            mCamera.startPreview();
            amsKeeper.unmute();
        }
    }

    /**
     * Provider changes affect the status item only in GPS mode.
     */
    public void onProviderEnabled() {
        if (requireGps >= 1) {
            menu_option = 2;
            invalidateOptionsMenu();
        }
    }

    public void onProviderDisabled() {
        if (requireGps >= 1) {
            gps.setText("");
            menu_option = 0;
            invalidateOptionsMenu();
        }
    }

    /**
     * On a fix while idle, the status becomes "fixed", and recording starts once if this is the
     * first fix since resume. The coordinates, timer location data and speed text are updated on
     * every fix.
     */
    public void onLocationChanged(Location loc) {
        if (loc != null) {
            if (!isRecording) {
                menu_option = 2;
                invalidateOptionsMenu();
                if (firstRecord) {
                    try {
                        startRecording();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    firstRecord = false;
                }

            }
            if (showCoordinates) {
                gps.setText(
                        getResources().getString(R.string.latitude_short) + ": " + loc.getLatitude() + "\n"
                                + getResources().getString(R.string.longitude_short) + ": " + loc.getLongitude());
            }
            // roadTimer keeps the latest latitude, longitude and speed, and the speed label is
            // formatted from it.
            roadTimer.setLocationData(loc.getLatitude(), loc.getLongitude(), loc.getSpeed());

            if (showSpeed) {
                speed.setText(
                        roadTimer.getSpeed());
            }
        }

    }

    public void onStatusChanged() {

    }


    /**
     * Stops any recording. In GPS mode with a location manager it also closes the activity.
     */
    public void autoStopRecording() {
        if (isRecording) {
            stopRecording();
        }
        if (requireGps >= 1 && locManager != null) {
            finish();
        }
    }

    /**
     * Starting on request applies only without GPS, because GPS mode starts on a location fix
     * instead.
     */
    public void autoStartRecording() {
        if (requireGps < 1) {
            startRecordingAndUpdateMenu();
        }
    }

    /**
     * Broadcasts the current isRecording value through Events.
     */
    public void sendRecordingStatus() {
        Events.sendRecordingStatusIntent(getApplicationContext(), isRecording);
    }

}
