/*
 * Each call to run is treated as one elapsed second of a recording session, and the class counts
 * hours, minutes and seconds as those calls arrive. While recording it writes one location node
 * per tick through a CoordinatesWriter, warns about low battery and disk space through toasts, and
 * reports a GPS status derived from whether the coordinates changed. setLocationData feeds the
 * latest fix that the next tick writes. reset must come before setRecording(true), because opening
 * the file uses the path that reset stores.
 */
package pl.com.solrolia.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.com.solrolia.R;
import pl.com.solrolia.StaticFunctions;
import pl.com.solrolia.interfaces.TimerInterface;

public class RoadTimer implements Runnable {
    SimpleDateFormat dateTimeFormat = null;
    Context context = null;
    ToastGenerator toastGenerator = null;
    TimerInterface timeClass = null;
    CoordinatesWriter writer = null;
    String txtFilePath = null;

    /**
     * Read by run to decide whether to check disk space, write nodes and advance the counters.
     */
    boolean isRecording = false;
    /**
     * True only while getTimeToShow is inside its restartRecording call, so code reached from that
     * call can tell an automatic restart apart.
     */
    boolean isReloadTime = false;

    /**
     * Recording limit in minutes, because getTimeToShow compares it with the minutes counter; 0
     * means no limit.
     */
    private int maxDuration = 0;
    /**
     * Last battery percentage that produced a warning, kept so the same level is not toasted
     * again.
     */
    private int batteryLevel = 0;
    boolean batteryWarning = false;
    private int spaceWarning;
    private int speedFormat = 0;

    private double lastLongitude = 0;
    private double lastLatitude = 0;
    /**
     * Number of consecutive ticks with unchanged coordinates, capped at 5.
     */
    private int noSignal = 0;

    private float speed;
    private double x_loc;
    private double y_loc;

    private int hours = 0;
    private int minutes = 0;
    private int seconds = 0;
    /**
     * Never wraps, unlike seconds, so the node written to file carries the total seconds since
     * reset.
     */
    private int secondsToFile = 0;

    /**
     * When below 1, no coordinate file is opened and run writes no nodes.
     */
    private int requireGps = 2;


    /**
     * Numeric settings are stored as strings and parsed here, so a non-numeric stored value makes
     * Integer.parseInt throw. Every setting is read once, so later preference changes apply only
     * to a new timer.
     */
    public RoadTimer(Context context, ToastGenerator toastGenerator, TimerInterface timeClass)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String dateFormat = settings.getString("date_format_preference", "yyyy-MM-dd");
        // The time part is appended to the user's date pattern, e.g. "yyyy-MM-dd HH:mm:ss", and
        // Locale.US keeps the digits fixed whatever the device language.
        dateTimeFormat = new SimpleDateFormat(dateFormat + " HH:mm:ss", Locale.US);
        maxDuration = Integer.parseInt(settings.getString("duration_preference", "30"));
        batteryWarning = settings.getBoolean("empty_battery_preference", true);
        spaceWarning = Integer.parseInt(settings.getString("empty_disc_preference", "50"));
        requireGps = Integer.parseInt(settings.getString("gps_require_preference", "2"));
        speedFormat = Integer.parseInt(settings.getString("speed_preference", "0"));
        this.context = context;
        this.toastGenerator = toastGenerator;
        this.timeClass = timeClass;
        this.writer = new CoordinatesWriter();
    }


    @Override
    public void run()
    {
        boolean stopBecauseOfNoSpaceOnDisk = false;
        int signalCurrentStatus = 0;
        Logger.debug(getTimeToShow() + ", isRecording = " + isRecording);

        // sprawdź stan baterii raz na minutę ze sprbią po 50 sekundzie
        if(batteryWarning && seconds == 50)
        {
            int status = StaticFunctions.getBatteryLevel(context);
            // A level under 20 is toasted only when it differs from the last toasted one, so 15%
            // is shown once and 14% shows again.
            if(status < 20 && status != batteryLevel)
            {
                batteryLevel = status;
                toastGenerator.create(R.string.low_battery, "", ": "+status+"%");
            }
        }

        if(isRecording) {

            long space = StaticFunctions.checkDiskSpace();
            if(space <= 1)
            {
                toastGenerator.create(R.string.lack_of_disc_space, "", "");
                stopBecauseOfNoSpaceOnDisk = true;
                Logger.debug("Timer: stopBecauseOfNoSpaceOnDisk");
            }
            else if(space < spaceWarning && seconds % 30 == 9)
            {
                toastGenerator.create(R.string.running_out_card_space, "", "");
            }

            if(requireGps >= 1) {
                String speed = StaticFunctions.generateCurrentSpeed(speedFormat, this.speed);
                String node = StaticFunctions.generateStringNodeToFile(secondsToFile, x_loc, y_loc, getDateTimeString(), speed);

                // Five unchanged ticks raise noSignal to 5. From the sixth on, each unchanged tick
                // reports status 1. The first change after that reports status 2 and resets the
                // count. Because last values start at 0, a first fix of exactly 0,0 also counts as
                // unchanged.
                if (x_loc == lastLatitude && y_loc == lastLongitude) {
                    if (noSignal == 5) {
                        signalCurrentStatus = 1;
                        Logger.debug("Timer: signalCurrentStatus NOT FOUND");
                    } else {
                        noSignal++;
                    }
                } else {
                    if (noSignal == 5) {
                        signalCurrentStatus = 2;
                        Logger.debug("Timer: signalCurrentStatus FOUND");
                    }
                    noSignal = 0;
                }
                lastLatitude = x_loc;
                lastLongitude = y_loc;
                // A failed write shows an error and asks the owner to stop recording instead of
                // continuing silently.
                if (!writer.writeToFile(node.getBytes())) {
                    toastGenerator.create(R.string.error_write_xml, "", "");
                    timeClass.stopRecording();
                }
            }
        }
        // The callback gets the seconds value before this tick's increment.
        timeClass.runEverySecond(seconds, stopBecauseOfNoSpaceOnDisk, signalCurrentStatus);
        if(isRecording)
        {
            seconds++;
            secondsToFile++;
            if (seconds == 60) {
                seconds = 0;
                minutes++;
            }
            if (minutes == 60) {
                minutes = 0;
                hours++;
            }
        }
    }

    /**
     * Returns an empty string on the tick where an automatic restart happens. With maxDuration 30
     * that is when the clock reads 30:01, which triggers restartRecording instead of the "elapsed
     * / limit" text.
     */
    public String getTimeToShow()
    {
        String result = "";

        if(maxDuration == 0 || (minutes != maxDuration || seconds != 1))
        {
            result = getTime() + " / " + getDurationTime();
        }
        else
        {
            isReloadTime = true;
            timeClass.restartRecording();
            isReloadTime = false;
        }
        return result;
    }

    public String getTime()
    {
        return StaticFunctions.makeTimeString(hours, minutes, seconds);
    }

    public String getDurationTime()
    {
        // With no limit a placeholder is shown; otherwise the limit fills the minutes slot of an
        // hours:minutes:seconds string.
        return (maxDuration == 0) ? "~~:~~:~~"
                : "00:"+StaticFunctions.convertIntToTime(maxDuration)+":00";
    }

    public String getDateTimeString()
    {
        return dateTimeFormat.format(new Date());
    }

    public void reset(String txtFilePath)
    {
        hours = 0;
        minutes = 0;
        seconds = 0;
        secondsToFile = 0;
        this.txtFilePath = txtFilePath;
    }

    /**
     * The file is opened or closed before the flag changes, so run never writes while the writer
     * is closed.
     */
    public void setRecording(boolean isRecording)
    {
        if(requireGps >= 1) {
            if (isRecording)
                writer.openFile(txtFilePath);
            else
                writer.closeFile();
        }
        this.isRecording = isRecording;
    }

    public void setLocationData(double x_loc, double y_loc, float speed)
    {
        this.y_loc = y_loc;
        this.x_loc = x_loc;
        this.speed = speed;
    }

    public String getSpeed()
    {
        return StaticFunctions.generateCurrentSpeed(speedFormat, speed);
    }

    public double getXLoc() { return x_loc; }
    public double getYLoc() { return y_loc; }
    public boolean isReloadTime() { return isReloadTime; }
}
