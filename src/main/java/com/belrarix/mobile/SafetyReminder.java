/*
 * Vibrates and, when asked, plays an alarm-style tone each time a reminder broadcast arrives, then
 * schedules the next broadcast with AlarmManager until the requested number of reminders has been
 * given. The intent extras carry the count: total reminders, gap in seconds, the sound flag and
 * how many have fired so far. The vibrator and player are static, so cancel() can stop what an
 * earlier onReceive started.
 */
package com.belrarix.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;

public class SafetyReminder extends BroadcastReceiver {

    /**
     * Shared across receiver instances, because a new receiver object handles each broadcast.
     */
    protected static Vibrator _vibrator;
    protected static MediaPlayer _mediaPlayer;

    /**
     * Durations in milliseconds for the vibration pattern below.
     */
    private final static long vOn = 1500;
    private final static long vOff = 200;

    /**
     * Resets the player only while it is playing; a finished tone has already reset itself through
     * the completion listener.
     */
    public static void cancel() {

        if (_vibrator != null)
            _vibrator.cancel();

        if (_mediaPlayer != null && _mediaPlayer.isPlaying())
            _mediaPlayer.reset();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("RapidMobile-SafetyReminder", "SafetyReminder onResume()");

        // Missing extras default to 0 or false, so with no "reminders" extra the count check below
        // never schedules another broadcast.
        int reminders = intent.getIntExtra("reminders", 0);
        int interval = intent.getIntExtra("reminderInterval", 0);
        int reminderCount = intent.getIntExtra("reminderCount", 0);
        boolean sound = intent.getBooleanExtra("sound", false);

        // lazy create the vibrator
        if (_vibrator == null)
            _vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        if (_vibrator.hasVibrator()) {

            // No initial delay, then three 1500 ms pulses split by 200 ms gaps, 4900 ms in all;
            // repeat index -1 plays it once.
            long[] pattern = new long[]{0, vOn, vOff, vOn, vOff, vOn};

            _vibrator.vibrate(pattern, -1);
        }

        if (sound) {

            // Falls back from alarm to notification to ringtone sound; if none resolves, only the
            // vibration is given.
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (uri == null) {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (uri == null)
                    uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }

            if (uri != null) {

                if (_mediaPlayer == null) {
                    _mediaPlayer = new MediaPlayer();
                    _mediaPlayer.setVolume(1.0f, 1.0f);
                }

                // A tone still playing from the previous reminder is left to finish rather than
                // restarted.
                if (!_mediaPlayer.isPlaying()) {

                    try {
                        _mediaPlayer.setDataSource(context, uri);
                        _mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                        _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                mediaPlayer.reset();
                            }
                        });
                        try {
                            _mediaPlayer.prepare();
                        }
                        catch (Exception e) {
                            // the tone is skipped, and the catch below still leaves the next reminder to be scheduled
                            _mediaPlayer.reset();
                            throw e;
                        }
                        _mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener(){
                            @Override
                            public void onSeekComplete(MediaPlayer mp) {
                                mp.stop();
                            }
                        });
                        _mediaPlayer.start();
                    }
                    catch (Exception e) {
                        // Returning the player to idle lets the next reminder call setDataSource
                        // again.
                        _mediaPlayer.reset();
                    }

                }
            }
        }

        reminderCount++;

        // schedule the next reminder until all have been given
        if (reminderCount < reminders) {

            Intent reminderIntent = new Intent(context, SafetyReminder.class);
            reminderIntent.putExtra("reminders", reminders);
            reminderIntent.putExtra("reminderInterval", interval);
            reminderIntent.putExtra("sound", sound);
            reminderIntent.putExtra("reminderCount", reminderCount);
            // Same request code and flag as SafetyService.setAlarm, so its cancelAlarm call
            // removes this pending alarm too.
            PendingIntent reminderPendingIntent = PendingIntent.getBroadcast(context, SafetyService.REMINDER_REQUEST_CODE, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Gap is in seconds, so 30 gives 30000 ms after now.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval * 1000, reminderPendingIntent);

        }

    }
}
