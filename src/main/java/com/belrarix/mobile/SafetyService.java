package com.belrarix.mobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import com.belrarix.mobile.web.RapidConnection;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * State is static so the static control methods, the service and its thread share it. The thread
 * keeps reporting location while an alarm is on or inside the configured safety window.
 */
public class SafetyService extends Service {

    // service control
    private static ServiceThread _thread;

    // when alarm is on and being monitored
    private static boolean _alarmOn;
    // when automated safety is on
    private static boolean _safetyOn;
    // thread control flag
    private static boolean _running;
    // current interval used by service thread
    private static int _interval;
    // app context required for preferences etc
    private static Context _context;
    // http client for safety requests
    private static OkHttpClient _httpClient;

    // keeps the cpu on while the service thread runs
    PowerManager.WakeLock _wakeLock;

    // make the notification
    private final static int NOTIFICATION_ID = 1;

    public static final int NOTIFICATION_REQUEST_CODE = 1;
    /**
     * Also used by SafetyReminder, so each rescheduled reminder replaces the same pending
     * broadcast.
     */
    public static final int REMINDER_REQUEST_CODE = 2;

    public final static String NOTIFICATION_ACTION = "RapidSafetyNotificationAction";
    public static final String ACTION_SAFETY_STOP = "stop";
    public static final String ACTION_SAFETY_START = "start";
    public static final String ACTION_SAFETY_LOCATION = "location";

    // switch on or off and set the interval used by the service thread
    public static void setSafetyOn(boolean safetyOn) {
        _safetyOn = safetyOn;
        RapidSettings.setSafetyOn(safetyOn);
        // The thread keeps running while an alarm is on with a nonzero interval, even with safety
        // mode off.
        if (!safetyOn && (!_alarmOn || _interval == 0)) {
            _running = false;
            if (_thread != null)
                _thread.interrupt();
        }
    }

    /**
     * Minutes, as the service thread sleeps interval * 60,000 ms. Zero also switches safety mode
     * off.
     */
    public static void setInterval(int interval) {
        _interval = interval;
        RapidSettings.setSafetyInterval(interval);
        if (interval == 0)
            setSafetyOn(false);
    }

    /**
     * Stored unpadded, e.g. 9:05 becomes "9:5". The thread splits on ':' and converts to minutes,
     * so padding does not matter.
     */
    public static void setStart(int h, int m) {
        RapidSettings.setSafetyStart(Integer.toString(h) + ":" + Integer.toString(m));
    }

    public static void setEnd(int h, int m) {
        RapidSettings.setSafetyEnd(Integer.toString(h) + ":" + Integer.toString(m));
    }

    /**
     * Matched with a lowercase contains() against the short day name of the default locale, e.g.
     * "mon".
     */
    public static void setDays(String days) {
        RapidSettings.setSafetyDays(days);
    }

    // send a safety action request to the Rapid server
    protected static boolean sendAction(String action, String days, String times) {

        // lazy set up client, 1 minute timeout
        if (_httpClient == null)
            _httpClient = RapidConnection.makeHttpClient(_context, 60 * 1000L);

        // get some settings
        String username = RapidSettings.getServerUsername();
        String serverUrl = RapidSettings.getServerUrl(true);

        // build the request
        String request = "safety?u=" + username + "&a=" + action;

        // With no location only the user and action are sent.
        Location location = Main.getLocation();

        if (location != null) {
            request += "&lt=" + location.getLatitude() + "&ln=" + location.getLongitude() + "&ac=" + location.getAccuracy() + "&p=" + location.getProvider();
        }

        Log.d("RapidMobile-SafetyService", "Rapid safety request : " + request);

        boolean success = false;

        try {

            Response response = _httpClient.newCall(new Request.Builder().url(serverUrl + request).build()).execute();

            success = response.isSuccessful();

            if (!success)
                Log.d("RapidMobile-SafetyService", "Rapid safety request not successful response code was : " + response.code());

            response.close();

        }
        catch (IOException e) {
            Log.e("RapidMobile-SafetyService", "SafeyService sendAction Exception", e);
        }

        return success;

    }

    protected static boolean sendAction(String action) {
        return sendAction(action, null, null);
    }

    // raise the alarm
    public static boolean setAlarm(Context context, int minutes, int interval, int reminders, int reminder, boolean sound, String days, String times) {

        // call the web server to start safety mode
        if (sendAction(ACTION_SAFETY_START, days, times)) {

            // set local global flag
            _alarmOn = true;

            // set local global interval
            setInterval(interval);

            // ensure running
            start(context);

            // make the pending intent to cancel safety
            PendingIntent cancelPendingIntent = PendingIntent.getActivity(context, NOTIFICATION_REQUEST_CODE, new Intent(context, SafetyCancel.class), PendingIntent.FLAG_UPDATE_CURRENT);

            // get an alarm time by adding the minutes to 'now'
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, minutes);
            Date date = cal.getTime();

            // make a time format for the body text
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");

            // declare a notification
            Notification notification = new Notification.Builder(context)
                    .setContentTitle("Touch to deactivate Rapid safety alarm")
                    .setContentText("Alarm will be raised at " + timeFormat.format(date).toLowerCase())
                    .setSmallIcon(R.drawable.rapidlogo)
                    .setContentIntent(cancelPendingIntent)
                    .setOngoing(true)
                    .build();

            // get the notificationManager
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // and notify
            notificationManager.notify(NOTIFICATION_ID, notification);

            // set the pending intent and alarm for the reminders
            if (reminders > 0) {

                // No reminderCount extra, so SafetyReminder starts counting at 0.
                Intent reminderIntent = new Intent(context, SafetyReminder.class);
                reminderIntent.putExtra("reminders", reminders);
                reminderIntent.putExtra("reminderInterval", reminder);
                reminderIntent.putExtra("sound", sound);
                // FLAG_UPDATE_CURRENT gives a held broadcast with this request code this alarm's
                // extras, as SafetyReminder does.
                PendingIntent reminderPendingIntent = PendingIntent.getBroadcast(context, REMINDER_REQUEST_CODE, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // E.g. interval 600, reminders 3, reminder 30: first reminder at 600 - 3 * 40 =
                // 480 s. A negative result is in the past and fires at once.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ((interval - (reminders * (reminder + 10))) * 1000), reminderPendingIntent);

            }

            Toast.makeText(context, R.string.safety_activate, Toast.LENGTH_SHORT).show();

            Log.d("RapidMobile-SafetyService", "Rapid safety alarm started");

            return true;

        }

        else {
            Toast.makeText(context, R.string.safety_activate_fail, Toast.LENGTH_LONG).show();

            return false;
        }

    }

    // cancel the alarm
    public static boolean cancelAlarm(final Context context) {

        // Local state only changes once the server confirms the stop; on failure the alarm stays
        // on.
        if (sendAction(ACTION_SAFETY_STOP)) {

            // reset local global flag
            _alarmOn = false;
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);

            // also stop the reminder in case it is playing
            SafetyReminder.cancel();

            // and the reminder still to come (the extras play no part in the match)
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(context, REMINDER_REQUEST_CODE, new Intent(context, SafetyReminder.class), 0));

            // if activity is available, show feedback toast
            if (context.getClass().equals(SafetyCancel.class) || context.getClass().equals(Main.class)) {
                final Activity activity = (Activity)context;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.safety_deactivate, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // stop the service main loop if it is not required
            if (!_safetyOn) {
                _running = false;
                if (_thread != null)
                    _thread.interrupt();
            }

            Log.d("RapidMobile-SafetyService", "alarm cancelled");

            return true;
        }

        else {

            if (context.getClass().equals(SafetyCancel.class) || context.getClass().equals(Main.class)) {
                final Activity activity = (Activity)context;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.safety_deactivate_fail, Toast.LENGTH_LONG).show();
                    }
                });
            }

            return false;
        }

    }

    @Override
    public void onCreate() {

        super.onCreate();

        Log.d("RapidMobile-SafetyService", "onCreate()");

        try {

            // Settings must be initialised before the interval is read.
            _context = this.getApplicationContext();

            // initiate the global settings object with the application context
            RapidSettings.init(_context);

            // get interval
            _interval = RapidSettings.getSafetyInterval();

            // and whether safety is on, as stored before a boot or in another process
            _safetyOn = RapidSettings.getSafetyOn();

            // this won't really happen, but hey!
            if (_thread != null) {

                _thread.interrupt();

            }

            // A fresh thread each time the service is created; start() marks it running and takes
            // the wake lock.
            _thread = new ServiceThread();
            _thread.start();

        }

        catch (Exception ex) {
            Log.e("RapidMobile-SafetyService", "onCreate()", ex);
        }

    }

    @Override
    public synchronized void onDestroy() {

        super.onDestroy();

        Log.d("RapidMobile-SafetyService", "onDestroy()");

        _running = false;

        if (_thread != null)
            _thread.interrupt();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each pass reports location if safe, then sleeps for the interval in minutes. Ends on
     * interrupt or when the interval is 0.
     */
    class ServiceThread extends Thread {

        @Override
        public void run() {

            try {

                while (_running) {

                    boolean safe;

                    if (_alarmOn) {
                        // if the alarm is on we always use safety checking
                        safe = true;
                    }
                    else {
                        if (!_safetyOn) {
                            // if safety is off definitely not safe
                            safe = false;
                        }
                        else {
                            // so we aren't in alarm mode but also safety mode is not off yet, so check to see if we are safe based on prefs
                            try {

                                Date date = new Date();

                                // get the current day of the week in lowercase
                                String currentDay = new SimpleDateFormat("EE").format(date).toLowerCase();

                                // work out if today is a day to monitor
                                if (RapidSettings.getSafetyDays().toLowerCase().contains(currentDay)) {

                                    String[] safetyStart = RapidSettings.getSafetyStart().split(":");
                                    String[] safetyEnd = RapidSettings.getSafetyEnd().split(":");

                                    // Malformed times count as not safe; non-numeric parts throw
                                    // and are caught below as not safe.
                                    if (safetyStart.length == 2 && safetyEnd.length == 2) {

                                        // split the current time
                                        String [] currentTimeString = new SimpleDateFormat("H:m").format(date).split(":");

                                        // set these all as minutes to ease comparison
                                        int currentTime = (Integer.parseInt(currentTimeString[0]) * 60) + Integer.parseInt(currentTimeString[1]);
                                        int startTime = (Integer.parseInt(safetyStart[0]) * 60) + Integer.parseInt(safetyStart[1]);
                                        int endTime = (Integer.parseInt(safetyEnd[0]) * 60) + Integer.parseInt(safetyEnd[1]);

                                        // Inclusive window in minutes: 8:30 to 17:00 is 510 to
                                        // 1020. A start later than the end never matches.
                                        if (currentTime >= startTime && currentTime <= endTime)
                                            safe = true;
                                        else
                                            safe = false;
                                    } else
                                        safe = false;
                                }
                                else
                                    safe = false;

                            } catch (Exception ex) {
                                Log.e("RapidMobile-SafetyService", "ServiceThread failed to check safety interval", ex);
                                safe = false;
                            }

                        }

                    }

                    if (safe) {
                        sendAction(ACTION_SAFETY_LOCATION);
                    }

                    // Sleep is _interval * 60,000 ms in int, so intervals above 35,791 minutes
                    // overflow.
                    try {

                        // wait for designated time
                        sleep(_interval * 1000 * 60);

                        // we are set to require user to deactivate
                        if (_interval == 0) {
                            // Zero interval sleeps no time, so the loop stops after one pass.
                            _running = false;
                        }

                    }

                    catch (InterruptedException ex) {
                        // working as designed!
                        _running = false;
                        Log.e("RapidMobile-SafetyService", "ServiceThread InterruptedException", ex);
                    }

                }

                // release the lock
                if (_wakeLock != null)
                    _wakeLock.release();

            }

            catch (Exception ex) {
                Log.e("RapidMobile-SafetyService", "onCreate()", ex);
            }

            // the service ends with its thread, so a later start creates it anew
            stopSelf();

        }

        @Override
        public void start() {

            // Set before the thread runs so the loop condition holds on its first check.
            _running = true;

            // keep the cpu on withe a wake lock
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            _wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RapidSafetyWakeLock");
            // Held until the loop ends or the thread is interrupted, so taken before the thread runs.
            _wakeLock.acquire();

            super.start();

        }

        @Override
        public void interrupt() {

            _running = false;

            super.interrupt();

            // release the wake lock if we have one
            if (_wakeLock != null && _wakeLock.isHeld())
                _wakeLock.release();

        }

    }

    /**
     * onCreate builds the thread, so startService is only called when the service is not already
     * listed.
     */
    public static void start(Context context) {

        // check if the Safety Service is running

        boolean serviceRunning = false;

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Iterator<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE).iterator();
        while (services.hasNext()) {
            ActivityManager.RunningServiceInfo service = services.next();
            if (SafetyService.class.getName().equals(service.service.getClassName())) {
                serviceRunning = true;
                break;
            }
        }

        // if not start it
        if (!serviceRunning) {

            Intent intent = new Intent(context, SafetyService.class);

            context.startService(intent);

        }

    }

}
