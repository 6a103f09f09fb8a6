/*
 * Plays a recorded video file and, when a matching XML track file sits beside it and Play services
 * are available, shows the recorded route on a Google map with a marker that follows playback.
 * onCreate reads the path, picks a layout with or without a map, and parses the track into
 * parallel lists of points, dates and speeds. It then starts a one-second timer whose ticks hop to
 * the UI thread and look up the entry for the current second of video. The options submenu appears
 * only after a track with points was drawn. It offers marker following, route hiding, full screen,
 * and export of the same lists to KML, GPX or SRT files next to the video.
 */
package pl.com.solrolia.activities;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.solrolia.MyApplication;
import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;

/**
 * This class displays the video. The driver's movement on the map is also presented in sync.
 */
public class VideoActivity extends FragmentActivity {

    /**
     * Bundle keys under which onSaveInstanceState stores playback state and onCreate reads it back
     * after recreation.
     */
    public static final String IS_PLAYING = "isPlaying";
    public static final String CURRENT_PLAYER_POSITION = "pos";

    Tracker tracker = null;

    private VideoView videoView = null;
    private SupportMapFragment mapFragment = null;

    /**
     * Parallel lists filled by parseXML, one entry per track sample; the entry at index n is shown
     * during second n of the video. date and speed grow independently of points, so their lengths
     * may differ.
     */
    private ArrayList<LatLng> points = null;
    private ArrayList<String> date = null;
    private ArrayList<String> speed = null;

    /**
     * is_xml turns true only after parseXML drew at least one point, and gates the options
     * submenu; xml_damaged keeps the timer from being started when parsing threw.
     */
    private boolean is_xml = false;
    private boolean xml_damaged = false;
    /**
     * Whether each timer tick recentres the camera on the marker; toggled by menu item 0.
     */
    private boolean follow_marker = true;

    /**
     * Drives the once-per-second sync; created only when the track parsed without error and
     * cancelled in onDestroy.
     */
    private Timer myTimer;

    private Marker marker;
    private Polyline polyline;

    /**
     * Receives every parsed point and becomes the drawn polyline once parsing ends.
     */
    private PolylineOptions route;

    private GoogleMap googleMap;

    /**
     * width and height hold the video view's size from before full screen was entered, so leaving
     * full screen can restore it.
     */
    private boolean isFullScreen = false;
    int width, height;

    /**
     * Path of the video file, passed as the "url" extra; the track and export file names are
     * derived from it.
     */
    private String url = null;

    /**
     * Created and loaded only in the free build; onBackPressed shows it once loading has finished.
     */
    private InterstitialAd interstitial;

    @Override
    protected void onStart()
    {
        super.onStart();
        // Start and stop are reported to analytics so the visible period of this screen is
        // measured.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // One app-view hit is sent on each creation, including recreation after rotation.
        tracker = ((MyApplication) getApplication()).getTracker();
        tracker.send(new HitBuilders.AppViewBuilder().build());

        if (StaticFunctions.isFree()) {
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            AdRequest adRequestInterstitial = new AdRequest.Builder().build();
            interstitial.loadAd(adRequestInterstitial);
        }

        Bundle extras = getIntent().getExtras();
        // The extras must hold a "url" entry; its value serves both as a file path and as the
        // video path.
        url = extras.getString("url");
        getActionBar().setDisplayHomeAsUpEnabled(true);

        File file = new File(url);

        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        getActionBar().setTitle(dt.format(new Date(file.lastModified())));

        // Only the "mp4" extension is replaced. The exports below derive their file names the same
        // way.
        File txtFile = new File(url.replaceAll("mp4$", "xml"));

        // The map layout is used only when the track file exists and Play services report SUCCESS;
        // each other path falls back to the layout without a map.
        if (txtFile.exists())
        {
            //create a int result and make a request to the SDK
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            //if the result is SUCCESS then proceed the normal flow
            if (resultCode == ConnectionResult.SUCCESS) {
                setContentView(R.layout.activity_video);
                // receive the fragment
                mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapView));
                // create a map object
                googleMap = mapFragment.getMap();

                route = new PolylineOptions();

                // The stream is closed by try-with-resources whether or not parsing succeeds.
                try (FileInputStream in = new FileInputStream(txtFile)) {
                    //create the pull parser
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    // set the things we want
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(in, null);

                    // parseXML also adds the marker and polyline, so googleMap and route must be
                    // set before this call.
                    parseXML(parser);
                }
                catch (Exception e){
                    // Any exception while opening or parsing lands here, including a
                    // NumberFormatException from a bad coordinate. googleMap is cleared so later
                    // code treats the map as absent.
                    xml_damaged = true;
                    googleMap = null;
                    //show the layout without map
                    setContentView(R.layout.activity_video_no_map);
                    Toast.makeText(getApplicationContext(), R.string.xml_damaged, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                if (!xml_damaged){
                    // Ticks start after one second and repeat at one-second intervals, matching
                    // the one-entry-per-second layout of the lists.
                    myTimer = new Timer();
                    myTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            TimerMethod();
                        }
                    }, 1000, 1000);
                }
            }
            else {
                //show the layout without map
                setContentView(R.layout.activity_video_no_map);
                //set the dialog errors on the sdk according to the result code
                GooglePlayServicesUtil.getErrorDialog(resultCode,
                        this, 1122).show();
                Toast.makeText(getApplicationContext(), R.string.services_out_of_date, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            //show the layout without map
            setContentView(R.layout.activity_video_no_map);
            if (savedInstanceState == null) //not after a screen rotation
                Toast.makeText(getApplicationContext(), R.string.no_xml_file, Toast.LENGTH_LONG).show();
        }

        // Rebuilds the options menu now that is_xml reflects the parse result.
        invalidateOptionsMenu();

        // Both layouts must contain R.id.videoView, since this lookup runs after either one was
        // set.
        videoView = (VideoView) findViewById(R.id.videoView);

        videoView.setVideoPath(url);
        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
        // When the saved position was 0, onSaveInstanceState stored neither key. getInt then gives
        // 0 and getBoolean gives false, so playback stays stopped.
        if(savedInstanceState != null){
            int pos = savedInstanceState.getInt(CURRENT_PLAYER_POSITION);
            videoView.seekTo(pos);
            if(googleMap != null) {
                // Milliseconds become a list index: a saved position of 12,500 ms gives index 12,
                // the sample for the thirteenth second.
                int p = pos / 1000;
                if (p < points.size()) {
                    CameraUpdate center = CameraUpdateFactory.newLatLng(points.get(p));
                    googleMap.moveCamera(center);
                }
            }
            if(savedInstanceState.getBoolean(IS_PLAYING))
                videoView.start();
        }
        else {
            videoView.start();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // While the map is shown, the video view is pinned to its current measured size and
        // centred, replacing the size the layout had given it.
        if (mapFragment != null && mapFragment.getView() != null && mapFragment.getView().getVisibility() == View.VISIBLE) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(videoView.getWidth(), videoView.getHeight());
            params.gravity = Gravity.CENTER;
            videoView.setLayoutParams(params);
        }
    }

    /**
     * Walks the whole document once, building points, date, speed and route, then draws the start
     * marker and the line. Errors from the parser or from Double.parseDouble propagate to the
     * catch in onCreate.
     */
    private void parseXML(XmlPullParser parser) throws XmlPullParserException,IOException
    {
        int eventType = parser.getEventType();
        String lat = "";
        String lng = "";
        while (eventType != XmlPullParser.END_DOCUMENT){
            switch (eventType){
                case XmlPullParser.START_DOCUMENT:
                    // The parser reports START_DOCUMENT first, so the lists exist before any tag
                    // is handled.
                    points = new ArrayList<>();
                    date = new ArrayList<>();
                    speed = new ArrayList<>();

                    break;
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    // Tag names are matched by substring, so any name containing x_loc counts; its
                    // text is held until the next y_loc.
                    if(name.contains("x_loc")){
                        lat = parser.nextText();
                    }
                    // A point is added only on y_loc, paired with the latest x_loc. A y_loc before
                    // any x_loc parses the empty string and throws NumberFormatException.
                    if(name.contains("y_loc")){
                        lng = parser.nextText();
                        LatLng p = new LatLng(Double.parseDouble(lat),Double.parseDouble(lng));
                        points.add(p);
                        route.add(p);
                    }
                    if(name.contains("date")){
                        date.add(parser.nextText());
                    }
                    if(name.contains("speed")){
                        speed.add(parser.nextText());
                    }
                    break;

                case XmlPullParser.END_TAG:
                    break;
            }
            // nextText leaves the parser on the matching end tag, and next() moves past it.
            eventType = parser.next();
        }
        // With no points the map stays empty and is_xml stays false, so no submenu is offered.
        if (googleMap != null && points.size() > 0) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(points.get(0)));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));

            // The marker starts at the first sample and is moved by each timer tick.
            marker =  googleMap.addMarker(new MarkerOptions().position(points.get(0))
                    .flat(true).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
            polyline = googleMap.addPolyline(route.color(Color.rgb(255, 102, 0)));
            is_xml = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(videoView != null)
            videoView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are told apart by their ids, 0 to 4 and 6, which onOptionsItemSelected switches
        // on.
        if (is_xml)
        {
            SubMenu sub = menu.addSubMenu(1, 5, Menu.NONE, R.string.menu);
            sub.setIcon(R.drawable.ic_more_vert_white_24dp);
            sub.add(0, 0, Menu.NONE, R.string.find_marker);
            sub.add(1, 1, Menu.NONE, R.string.hide_road);
            sub.add(3, 6, Menu.NONE, R.string.full_screen);
            sub.add(1, 2, Menu.NONE, R.string.export_to_kml);
            sub.add(2, 3, Menu.NONE, R.string.export_to_gpx);
            sub.add(2, 4, Menu.NONE, R.string.export_as_subtitles);
            // Only item 0 is in group 0, so it alone becomes a non-exclusive checkbox.
            sub.setGroupCheckable(0, true, false);
            sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Keeps the checkbox in step with follow_marker each time the menu is shown. When no item
        // 0 exists, findItem returns null and nothing is set.
        MenuItem followMarker = menu.findItem(0);
        if (followMarker != null)
            followMarker.setChecked(follow_marker);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //listener for enable/disable following a marker
            case 0:
                // The checked state is flipped here because tapping a checkable options item does
                // not toggle it.
                if (item.isChecked()) {
                    item.setChecked(false);
                    follow_marker = false;
                }
                else {
                    item.setChecked(true);
                    follow_marker = true;
                }
                break;

            //listener for showing/hiding road
            case 1:
                // Item 1 exists only when the polyline was drawn. Its title names the action the
                // next tap will take.
                if (polyline.isVisible()) {
                    polyline.setVisible(false);
                    item.setTitle(R.string.show_road);
                }
                else {
                    polyline.setVisible(true);
                    item.setTitle(R.string.hide_road);
                }
                break;
            case 2:
                exportToKml();
                break;
            case 3:
                exportToGpx();
                break;
            case 4:
                exportAsSubtitles();
                break;

            case 6:
                runFullScreenMode(item);
                break;
            // The home arrow enabled in onCreate goes through onBackPressed, so the ad and the
            // exit animation apply to it too.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // In the free build the interstitial is shown, if loaded, before the activity finishes;
        // the exit then slides out to the right.
        if (StaticFunctions.isFree())
            if (interstitial.isLoaded()) {
                interstitial.show();
            }
        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Toggles between the normal layout and a full-screen video. Entering stores the video view's
     * size and uses the display size; leaving restores the stored size and shows the map again.
     * The item title names the mode the next tap switches to.
     */
    private void runFullScreenMode(MenuItem item)
    {
        int tempWidth, tempHeight;
        if (isFullScreen){
            tempWidth = width;
            tempHeight = height;
            item.setTitle(R.string.full_screen);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (mapFragment != null && mapFragment.getView() != null) {
                mapFragment.getView().setVisibility(View.VISIBLE);
            }
        }
        else {
            width = videoView.getWidth();
            height = videoView.getHeight();
            Display display = getWindowManager().getDefaultDisplay();
            tempWidth = display.getWidth();
            tempHeight = display.getHeight();
            item.setTitle(R.string.show_map);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (mapFragment != null && mapFragment.getView() != null) {
                mapFragment.getView().setVisibility(View.GONE);
            }
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tempWidth, tempHeight);
        params.gravity = Gravity.CENTER;
        videoView.setLayoutParams(params);
        // The flag flips last, after the branch above has used its old value.
        isFullScreen = !isFullScreen;
    }

    private void exportToKml()
    {
        // Any earlier export with the same name is deleted first, so the file is always rewritten
        // from scratch.
        File kmlFile = new File(url.replaceAll("mp4$","kml"));
        if (kmlFile.exists()) {
            kmlFile.delete();
        }
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(kmlFile));
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<kml xmlns=\"http://www.opengis.net/kml/2.2\"\n" +
                    "xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n");
            out.write("<Placemark>\n");
            out.write("<name>Road Recorder</name>\n");
            out.write("<description>" + kmlFile.getName() + "</description>\n");
            out.write("<LineString>\n");
            out.write("<coordinates>\n");

            // KML coordinates go longitude first, one point per line: latitude 52.2 and longitude
            // 21.0 are written as 21.0,52.2.
            for (int i = 0; i < points.size(); i++) {
                out.write(points.get(i).longitude + "," + points.get(i).latitude + "\n");
            }
            out.write("</coordinates>\n</LineString>\n");
            out.write("</Placemark>\n");
            out.write("</kml>");
            out.close();
        } catch (IOException e) {
            // A write failure shows an error toast and returns before the success message.
            Toast.makeText(getApplicationContext(), R.string.error_write_xml, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.success_export)
                + "\n" + kmlFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
    }

    private void exportToGpx()
    {
        // Any earlier GPX with the same name is deleted, then each point is written as a trkpt in
        // list order.
        File gpxFile = new File(url.replaceAll("mp4$","gpx"));
        if (gpxFile.exists()) {
            gpxFile.delete();
        }
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(gpxFile));
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n" +
                    "\n" +
                    "<gpx version=\"1.0\" creator=\"Traceify\">\n" +
                    "<trk>\n");
            out.write("<name>Road Recorder</name>\n");
            out.write("<trkseg>\n");

            for (int i = 0; i < points.size(); i++) {
                // Speed and time are read at the point's index; a point past the end of either list
                // is written without it.
                out.write("<trkpt lat=\""+points.get(i).latitude+"\" lon=\""+points.get(i).longitude+"\">\n" +
                        (i < speed.size() ? "<speed>"+speed.get(i)+"</speed>\n" : "") +
                        (i < date.size() ? "<time>"+date.get(i)+"</time>\n" : "") +
                        "</trkpt>\n\n");
            }
            out.write("</trkseg>\n" +
                    "</trk>\n" +
                    "</gpx>");
            out.close();
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), R.string.error_write_xml, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.success_export)
                + "\n" + gpxFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
    }

    private void exportAsSubtitles()
    {
        // Writes one SubRip cue per point, each one second long, so the cue for index i covers the
        // same second of video that Timer_Tick maps to index i.
        File subtitlesFile = new File(url.replaceAll("mp4$","srt"));
        if (subtitlesFile.exists()) {
            subtitlesFile.delete();
        }
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(subtitlesFile));

            int seconds = 0;
            int minutes = 0;
            int hours = 0;

            // Cue numbers start at 1: the third point, i = 2, gives cue 3 starting at 0 h 0 min 2
            // s.
            for (int i = 0; i < points.size(); i++) {
                out.write((i + 1) + "\n" + StaticFunctions.makeTimeString(hours, minutes, seconds) + ",000 --> "
                        + StaticFunctions.makeTimeString(hours, minutes, seconds + 1) + ",000\n"
                        +"Date: " + (i < date.size() ? date.get(i) : "") +", speed: " + (i < speed.size() ? speed.get(i) : "")
                        + "\nLat: "+points.get(i).latitude +", long: "+ points.get(i).longitude +"\n\n");
                // seconds carries into minutes at 60, and minutes into hours at 60; after 3,600
                // points the counters read 1 h, 0 min, 0 s.
                if (++seconds == 60){
                    seconds = 0;
                    minutes++;
                }
                if (minutes == 60){
                    minutes = 0;
                    hours++;
                }
            }
            out.close();
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), R.string.error_write_xml, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.success_export)
                + "\n" + subtitlesFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    //called from the timer thread, hands the update over to the UI thread
    private void TimerMethod()
    {
        // Timer runs on its own thread, and views and map objects may be changed only on the UI
        // thread.
        this.runOnUiThread(Timer_Tick);
    }

    //a runnable for making changes on the UI thread
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            // Playback position in whole seconds selects the sample. Past the end of points, get
            // throws and the catch skips the rest of the tick.
            int p = videoView.getCurrentPosition() / 1000;
            try{
                marker.setPosition(points.get(p));
                // A date or speed list shorter than the points list leaves its text as it was.
                if (p < date.size())
                    getActionBar().setTitle(date.get(p));

                if (p < speed.size())
                    getActionBar().setSubtitle(speed.get(p));

                // Moving the camera without animation keeps the marker centred on each tick.
                if (follow_marker){
                    CameraUpdate center = CameraUpdateFactory.newLatLng(points.get(p));
                    googleMap.moveCamera(center);
                }
            }catch (IndexOutOfBoundsException e){
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A position of 0 is not saved, so recreation then falls back to the defaults noted in
        // onCreate.
        if (videoView.getCurrentPosition() != 0) {
            outState.putInt(CURRENT_PLAYER_POSITION, videoView.getCurrentPosition());
            outState.putBoolean(IS_PLAYING, videoView.isPlaying());
        }
    }

    @Override
    public void onDestroy(){
        // Cancelling stops further ticks from touching views once the activity is gone.
        if(myTimer != null)
            myTimer.cancel();
        super.onDestroy();
    }

}
