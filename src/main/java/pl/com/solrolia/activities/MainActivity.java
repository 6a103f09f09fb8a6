/*
 * Serves as the app's home screen: six panels open the preferences, about, recording and playback
 * screens, turn a background RecordingService on or off, or send the task to the back. The
 * background and record images show whether that service is running. onResume sets them from the
 * current service state, and autoStartRecording and autoStopRecording update them through the
 * StopRecordingReceiver, which is given this activity as its AutoStopInterface. That receiver is
 * registered in onResume and unregistered in onPause, so broadcasts reach it only between those
 * calls. On creation the screen reads two preferences and sends an analytics hit; in the free
 * build it also loads a banner and may show a discount dialog.
 */
package pl.com.solrolia.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import pl.com.solrolia.Constants;
import pl.com.solrolia.MyApplication;
import pl.com.solrolia.R;
import pl.com.solrolia.SpecialFunctions;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.dialogs.ProDiscountDialog;
import pl.com.solrolia.helpers.StopRecordingReceiver;
import pl.com.solrolia.interfaces.AutoStopInterface;
import pl.com.solrolia.services.RecordingService;
import pl.com.solrolia.widgets.WidgetProvider;

public class MainActivity extends Activity implements AutoStopInterface {
	
	Tracker tracker = null;
	SharedPreferences settings = null;
	private AdView adView;
	StopRecordingReceiver stopRecordingReceiver = null;
	/**
	 * GPS level from the string preference "gps_require_preference", default "2". Any value of 1
	 * or more blocks background recording while the GPS provider is off.
	 */
	private int requireGps = 2;
	/**
	 * Set in onCreate and swapped by onResume and setButtonsForBackgroundRecording, so those calls
	 * rely on onCreate having run first.
	 */
	private ImageView background_button = null;
	private ImageView record_button = null;
	/**
	 * Read from a preference that defaults to true. Together with the free build, it decides
	 * whether the discount dialog appears when the activity is created.
	 */
	private boolean showProDiscountMessage = false;
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop, so Google Analytics sees the span during which
		// this screen is visible.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as a string, so it is parsed here. It is read again on each
		// background-panel click, so a change made in preferences applies without recreating this
		// activity.
		requireGps = Integer.parseInt(settings.getString("gps_require_preference", "2"));
		showProDiscountMessage = settings.getBoolean("pro_discount_message_2_preference", true);
		
		// Built before super.onCreate, with the application context and this activity as its
		// callback target. It receives nothing until onResume registers it.
		stopRecordingReceiver = new StopRecordingReceiver(getApplicationContext(), this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		if (getActionBar()!=null){
			getActionBar().hide();	
		}
		
		tracker = ((MyApplication) getApplication()).getTracker();
		// Sends one screen-view hit each time onCreate runs.
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
		//DISPLAY ADD IF APP IS FREE
		if (StaticFunctions.isFree()) {
			adView = (AdView) findViewById(R.id.adView);
			// If the layout has no banner view, ads are skipped and adView stays null; the
			// lifecycle methods below then skip it as well.
			if (adView != null) {
				AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("4258393032534A534847")
					.build();
				adView.loadAd(adRequest);
			}
		}
		//CHECK LICENSE
		SpecialFunctions.checkLicense(this);
		// The dialog is built only for the free build and only while the preference is true.
		if (StaticFunctions.isFree() && showProDiscountMessage) {
			new ProDiscountDialog(this).display();
		}
		
		LinearLayout recording_panel = (LinearLayout) findViewById(R.id.recording_panel);
		LinearLayout background_panel = (LinearLayout) findViewById(R.id.background_panel);
		LinearLayout preferences_panel = (LinearLayout) findViewById(R.id.preferences_panel);
		LinearLayout about_panel = (LinearLayout) findViewById(R.id.about_panel);
		LinearLayout play_panel = (LinearLayout) findViewById(R.id.play_panel);
		LinearLayout exit_panel = (LinearLayout) findViewById(R.id.exit_panel);
		background_button = (ImageView) findViewById(R.id.background_image);
		record_button = (ImageView) findViewById(R.id.record_image);
		// Final so the background-panel listener can check the GPS provider at the moment of each
		// click.
		final LocationManager locManager = (LocationManager) getSystemService(android.content.Context.LOCATION_SERVICE);
		
		
		
		preferences_panel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//START PREFERENCES ACTIVITY
				Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});
		
		about_panel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//START ABOUT ACTIVITY
				Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});
		
		
		recording_panel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// While the background service runs, a direct recording is not started on top of
				// it; only a toast appears.
				if (StaticFunctions.isMyServiceRunning(getApplicationContext())) {
					Toast.makeText(getBaseContext(), R.string.recording_in_progress, Toast.LENGTH_SHORT).show();
				}
				else {
					Intent intent = new Intent(getApplicationContext(), RecordingActivity.class);
					startActivity(intent);
				}
			}
		});
		
		play_panel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (StaticFunctions.isSdPresent()) {
					Intent intent = new Intent(getApplicationContext(), PlayActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
				else {
					Toast.makeText(getApplicationContext(), R.string.no_sd_card, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		background_panel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Works as a toggle: a running service is stopped, and otherwise the SD-card and
				// GPS checks must both pass before the service starts.
				if (StaticFunctions.isMyServiceRunning(getApplicationContext())) {
					stopService(new Intent(MainActivity.this, RecordingService.class));
					setButtonsForBackgroundRecording(false);
				}
				else {
					if (StaticFunctions.isSdPresent()) {
						requireGps = Integer.parseInt(settings.getString("gps_require_preference", "2"));
						
						// With the default "2", or with "1", and GPS off, only a toast appears.
						// With "0" the service starts whatever the GPS state is.
						if(requireGps >= 1 && !locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							Toast.makeText(getBaseContext(), R.string.gps_off, Toast.LENGTH_SHORT).show();
						} else {
							Intent intent = new Intent(MainActivity.this, RecordingService.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startService(intent);
							setButtonsForBackgroundRecording(true);
						}
					}
					else {
						Toast.makeText(getApplicationContext(), R.string.no_sd_card, Toast.LENGTH_SHORT).show();
					}
				}
				// UPDATE_WIDGET goes to WidgetProvider after every click, including clicks where a
				// check failed and nothing changed.
				Intent updateWidgetIntent = new Intent(getApplicationContext(), WidgetProvider.class);
				updateWidgetIntent.setAction(Constants.UPDATE_WIDGET);
				getApplicationContext().sendBroadcast(updateWidgetIntent);
			}
		});
		
		exit_panel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only hides the task and keeps this activity alive, whereas back finishes it.
				moveTaskToBack(true);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Syncs the images with the service state on every resume, since the service may have
		// started or stopped while the receiver was unregistered.
		if (StaticFunctions.isMyServiceRunning(getApplicationContext())) {
			background_button.setImageResource(R.drawable.background2_new);
			record_button.setImageResource(R.drawable.record_disabled);
		}
		else {
			background_button.setImageResource(R.drawable.background_new);
			record_button.setImageResource(R.drawable.record_new);
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		filter.addAction("eu.solrolia.pro.START_BACKGROUND_RECORDING");
		filter.addAction("eu.solrolia.pro.STOP_BACKGROUND_RECORDING");
		filter.addAction("solrolia.intent.action.ACTION_RECORDING_STOPPED");
		// Must stay paired with unregisterReceiver in onPause: unregistering a receiver that is
		// not registered throws.
		registerReceiver(stopRecordingReceiver, filter);
	
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}
	
	@Override
	public void onPause() {
		unregisterReceiver(stopRecordingReceiver);
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	
	@Override
    public void onDestroy() {
      if (adView != null) {
        adView.destroy();
      }
      super.onDestroy();
    }

	@Override
	public void onBackPressed() {
		finish();
	    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
	
	//Interface
	
	@Override
	public void autoStopRecording() {
		// Both callbacks only change the images; they leave the service itself alone.
		setButtonsForBackgroundRecording(false);
	}
	
	@Override
	public void autoStartRecording() {
		setButtonsForBackgroundRecording(true);
	}
	
	@Override
	public void sendRecordingStatus() {
		
	}
	
	/**
	   * Method for setting buttons appearance during background recording.
	   * @param isRecording - determines if it is recording
	   */
		private void setButtonsForBackgroundRecording(boolean isRecording) {
			// Same mapping as in onResume: while recording, background2_new and the disabled
			// record image are shown.
			if (isRecording) {
				background_button.setImageResource(R.drawable.background2_new);
				record_button.setImageResource(R.drawable.record_disabled);
			}
			else {
				background_button.setImageResource(R.drawable.background_new);
				record_button.setImageResource(R.drawable.record_new);
			}
		}
	
}
