/*
 * Extends MediaRecorder to record camera video into one folder per day, cycling through a fixed
 * ring of file slots. When a slot is reused, its old video and the matching .xml file are deleted.
 * It also takes JPEG stills from a broadcast or a repeating timer. The constructor reads
 * preferences, schedules the delete alarm and the photo timer, and registers the receiver, and
 * release undoes all three. Expected order: setCamera to store the camera for stills, then prepare
 * and the inherited start for each file, then stopRecord, and finally release.
 */
package pl.com.solrolia.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import pl.com.solrolia.Constants;
import pl.com.solrolia.MyApplication;
import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.services.DeletingService;

public class RoadMediaRecorder extends MediaRecorder implements Camera.ShutterCallback, Camera.PictureCallback {

	private Context context = null;
	private Camera camera = null;
	private BroadcastReceiver bcr = null;
	/**
	 * Guards release so the receiver is unregistered at most once.
	 */
	boolean isBcrRegistered = false;
	private boolean sound = true;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private int bitrate = 3000000;
	private int frameRate = 30;
	private int maxDuration = 0;
	private int reverseCamera = 0;
	private String path = "";
	/**
	 * Number of ring slots; a stored 0 becomes 1 slot with noLimitFiles set, so no file is ever
	 * deleted.
	 */
	private int bufferCount = 1;
	private int deleteInterval = 0;
	private int autoPhotosInterval = 0;
	private String fileNameFormat = null;
	/**
	 * Null until the first photo; Calendar.before(null) returns false, so the first manual photo
	 * is never rate-limited.
	 */
	private Calendar lastTakenPhoto = null; 
	private boolean noLimitFiles = false;
	private Timer photosTimer;
	private Handler mHandler = null;
	/**
	 * 1-based slot of the latest prepare; 0 before any prepare.
	 */
	private int currentBuffer = 0;
	/**
	 * Path per slot; null means the slot is empty or was kept by keepCurrentVideo.
	 */
	private String buffers [];
	private String txtFile = "";
	private int resolutionWidth = 640;
	private int resolutionHeight = 480;
	private PendingIntent pintent = null;
	private AlarmManager alarm = null;
	/**
	 * Set before takePicture and cleared in onPictureTaken or on failure, so requests cannot
	 * overlap.
	 */
	private boolean isPictureTaking = false;
	private boolean isRunFromService = false;

	public RoadMediaRecorder (Context context, boolean runFromService) {
		this.context = context;
		this.isRunFromService = runFromService;
		
		// Must run first, because the alarm, the timer and the buffers size all depend on the
		// loaded values.
		loadSettings();
		runDeleteService();
		runAutoTakingPhotos();
		
		currentBuffer = 0;
		buffers = new String[bufferCount];
		
		// Moves timer ticks from the Timer thread to the thread that built this object, and marks
		// them as automatic so the free limit does not apply.
		mHandler = new Handler() {
	    	 @Override
		     public void handleMessage(Message msg) {
	    		 takePhoto(false);
	    	 }
	    };

		// Each Constants.TAKE_PICTURE broadcast counts as a manual photo.
		bcr = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				takePhoto(true);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.TAKE_PICTURE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Not exported, so only broadcasts from this app's own UID reach the receiver.
			this.context.registerReceiver(bcr, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.context.registerReceiver(bcr, filter);
		}
		isBcrRegistered = true;
	}
	
    public void stopRecord () {
    	try {
 			// stop() throws a RuntimeException when no valid data was recorded; reset() still runs
 			// below, so the next prepare starts from a clean state.
 			stop();
		} catch (RuntimeException stopException) {
			Logger.error("Failed to record" , stopException);

		}
		reset();
    }
    
    private void loadSettings () {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		sound = settings.getBoolean("sound_preference",true);
		// In minutes, e.g. "30" becomes 1,800,000 ms in prepare; Integer.parseInt throws on
		// non-numeric stored text.
		maxDuration = Integer.parseInt(settings.getString("duration_preference", "30"));
		reverseCamera = Integer.parseInt(settings.getString("cam_orientation_preference", "0"));
		path = settings.getString("path_preference", null);
		bufferCount = Integer.parseInt(settings.getString("record_files_preference", "2"));
		deleteInterval = Integer.parseInt(settings.getString("run_deleting_time_preference", "0"));
		fileNameFormat = settings.getString("file_name_format_preference", "HH-mm");
		autoPhotosInterval = Integer.parseInt(settings.getString("auto_taking_photos_preference", "0"));
		
		// no limitation for files
		if (bufferCount == 0) {
			bufferCount = 1;
			noLimitFiles = true;
		}
		
		// default settings
		if (path == null) {
			path = StaticFunctions.getDefaultPath();
		}

		boolean advancedPreferences = settings.getBoolean("advanced_preference", false);
		
		if (advancedPreferences) {
			bitrate = Integer.parseInt(settings.getString("bitrate_preference", "3000000"));
			// Passed unchanged to setVideoEncoder and setAudioEncoder, so the values must be
			// MediaRecorder encoder constants; 0 is DEFAULT for both.
			videoCodec = Integer.parseInt(settings.getString("quality_preference", "0"));
			audioCodec = Integer.parseInt(settings.getString("audio_quality_preference", "0"));
			// get video resolution
			String resolutionArr = settings.getString("resolution_preference", "640x480");
			frameRate = Integer.parseInt(settings.getString("frame_rate_preference", "30"));
			
			if (resolutionArr != null) {
				// Expects WIDTHxHEIGHT, e.g. "1280x720" gives 1280 and 720.
				String [] tmpDimensions = resolutionArr.split("x");
				resolutionWidth = Integer.parseInt(tmpDimensions[0]);
				resolutionHeight = Integer.parseInt(tmpDimensions[1]);
			}
		}
    }
    
    /**
     * keep the current file from being deleted when its buffer slot is reused
     */
    public void keepCurrentVideo () {
         Logger.debug("keepCurrentVideo");

    	// Requires an earlier prepare; when the ring returns to this slot, nothing is deleted.
    	buffers[currentBuffer-1] = null;
    }
    
    /**
     * create next file for saving
     * @param camera camera used for recording
     * @param holder surface for the preview
     * @throws IOException 
     */
	public void prepare(Camera camera, SurfaceHolder holder) throws IOException {
		String outputFile = "";
    	SimpleDateFormat time = new SimpleDateFormat(fileNameFormat, Locale.US);
		// E.g. at 14:05 with "HH-mm", this gives 14-05.mp4 and 14-05.xml in today's folder.
		String timeString = time.format(new Date());
		String pathString = getPath();
		
		outputFile = pathString + "/" + timeString + ".mp4";
		txtFile = pathString + "/" + timeString + ".xml";
		
		// With bufferCount 2, the slots go 1, 2, 1, 2 and so on.
		currentBuffer++;
		
		if (bufferCount != 0 && currentBuffer > bufferCount) {
			currentBuffer = 1;
		}

		Logger.debug("currentBuffer: " + currentBuffer + ", limit: " + bufferCount + ", noLimitFiles: " + noLimitFiles);
		
		File toRemove = null;
		String tempBuffer = null;
		
		//save temporary this file
		if (buffers[currentBuffer - 1] != null) {
			// The slot's previous path is taken before being overwritten, so the oldest file can
			// be removed.
			tempBuffer = buffers[currentBuffer - 1]; 
		}

		buffers[currentBuffer - 1] = outputFile;
		
		Logger.debug("tempBuffer: " + tempBuffer);
		// check, if allow to remove previous file
		if (tempBuffer != null && !tempBuffer.isEmpty() && !noLimitFiles) {
			toRemove = new File(tempBuffer);
		}
		
		if (toRemove != null && toRemove.exists()) {
			toRemove.delete();
			
			// "14-05.mp4" maps to "14-05.xml", the file built from txtFile for that video.
			File xmlToRemove = new File(toRemove.getParentFile(), toRemove.getName().replace("mp4", "xml"));
			if (xmlToRemove.exists()) {
				xmlToRemove.delete();
			}
		}
		
		if (camera != null) {
			// The camera is unlocked so MediaRecorder can use it, and it is attached via super
			// because setCamera here only stores it.
			camera.unlock();
		}
		super.setCamera(camera);
		// MediaRecorder needs this order: sources, then output format, then encoders and size,
		// then prepare; other orders throw IllegalStateException.
		setVideoSource(MediaRecorder.VideoSource.CAMERA);
		if (sound) {
			setAudioSource(MediaRecorder.AudioSource.MIC);
			setAudioEncodingBitRate(96000);
		}
		setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		setVideoEncodingBitRate(bitrate);
		if (sound) {
			setAudioEncoder(audioCodec);
		}
		setVideoFrameRate(frameRate);
		setVideoEncoder(videoCodec);
		
		setVideoSize(resolutionWidth, resolutionHeight);
		// A value of 0 gives 0 ms, which MediaRecorder treats as no limit.
		setMaxDuration(maxDuration * 60 * 1000);
		setPreviewDisplay(holder.getSurface());
		// In degrees, e.g. 0 or 180.
		setOrientationHint(reverseCamera);
		super.setOutputFile(outputFile);
		super.prepare();
    }
	
	/**
	 * @return directory for the current day, created if missing
	 */
	public String getPath () {
    	SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String dateString = date.format(new Date());
		
		File mainDir = new File(path);
		// mkdir creates only one level, and the path is returned even if creation fails.
		mainDir.mkdir();
		
		String pathString = mainDir.getAbsolutePath() + "/" + dateString;
		File dir2 = new File(pathString);
		dir2.mkdir();
		
		return pathString;
	}
	
	public String getTextFilePath () {
		return txtFile;
	}
	
	public void takePhoto (boolean isManually) {
		Logger.debug("Take picture");
		
		// when take a picture manually or automatically
		// when recording is running app is in the forground
		// this will avoid of taking picture when app is in the background
		if (!isRunFromService && !MyApplication.isRecordingActivityShown()) {
			Logger.debug("Activity is in background");
			return;
		}
		
		if (isPictureTaking) {
			Logger.debug("Picture is taking");
			return;
		}
		
		// Free builds allow one manual photo per 20 s: if the last one was at 12:00:10 and now is
		// 12:00:25, then 12:00:05 is before 12:00:10, so the request is refused.
		if (StaticFunctions.isFree() && isManually) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.SECOND, -20);

			if (calendar.before(lastTakenPhoto)) {
				String limit = context.getString(R.string.photo_limit_reached, 20);
				
				Toast.makeText(context, limit, Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		try {
			isPictureTaking = true;
			// This object is both the shutter and the JPEG callback. this.camera comes from
			// setCamera, and any exception ends up in the handler below.
			camera.takePicture(this, null, null, this);
		} catch (Exception e) {
			Toast.makeText(context, R.string.camera_operation_error, Toast.LENGTH_SHORT).show();
			isPictureTaking = false;
			// Stops the timer so automatic shots do not keep failing.
			stopAutoTakingPhotos();
		}
	}
	
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		SimpleDateFormat time = new SimpleDateFormat("HH-mm-ss", Locale.US);
		String timeString = time.format(new Date());
		
		Logger.debug("Picture taken");
		String pathString = getPath();
		
		String jpegFile = pathString + "/" + timeString + ".jpg";
		// The stream is closed by try-with-resources even if the write fails.
		try (FileOutputStream out = new FileOutputStream(jpegFile)) {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			Toast.makeText(context, R.string.error_write_xml, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
		if (StaticFunctions.isPro() && MyApplication.getLastKnownLocation() != null) {
			Logger.debug("Geotaging on");
			StaticFunctions.setGeoTag(jpegFile, 
					StaticFunctions.transformLocationToLatLng(MyApplication.getLastKnownLocation()));
		}
		
		// The flag is cleared even when the write failed, so later photos are not blocked.
		isPictureTaking = false;
		lastTakenPhoto = Calendar.getInstance();
		// The camera stops its preview after takePicture, so the preview is restarted here.
		this.camera.startPreview();
	}

	@Override
	public void onShutter() {
           Toast.makeText(context, R.string.picture_taken, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void setCamera(Camera camera) {
		// Only stores the camera for stills; prepare attaches it to the recorder.
		this.camera = camera;
	}
	
	@Override
	public void release() {
		stopDeleteService();
		stopAutoTakingPhotos();
		
		if (bcr != null && isBcrRegistered) {
			this.context.unregisterReceiver(bcr);
			isBcrRegistered = false;
		}
		
		super.release();
	}
	
	/**
	 * Run video files deleting service
	 */
	private void runDeleteService() {
		if (deleteInterval > 0) {
			Calendar cal = Calendar.getInstance();
			
			Intent intent = new Intent(this.context, DeletingService.class);
			// Request code 0 and flags 0; the alarm fires at once, then every deleteInterval
			// minutes (e.g. 15 gives 900,000 ms).
			pintent = PendingIntent.getService(this.context, 0, intent, 0);
			
			alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			
			
			// Start every deleteInterval minutes
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), deleteInterval * 60 * 1000, pintent);
		}
	}
	
	private void stopDeleteService() {
		// alarm is set only when the service was scheduled.
		if (alarm != null) {
			alarm.cancel(pintent);
		}
	}

	/**
	 * Run automatic taking photos
	 */
    private void runAutoTakingPhotos () {
    	if (autoPhotosInterval > 0) {
    	    // In seconds, e.g. 10 gives a first shot after 10,000 ms and then one every 10,000 ms.
    	    int interval = autoPhotosInterval * 1000;
    	    photosTimer = new Timer();
    	    photosTimer.schedule(new TimerTask() {			
    	      @Override
    	      public void run() {
    	        mHandler.obtainMessage().sendToTarget();
    	      }
    	    }, interval, interval);
        }
    }
    
    private void stopAutoTakingPhotos () {
    	if (photosTimer != null) {
    		// Timer.cancel can be called more than once without harm.
    		photosTimer.cancel();
    	}
    }
}
