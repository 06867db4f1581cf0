/*
 * Drives the safety features through the bridge object and Robolectric shadows. A monitoring
 * service's worker thread reports location to the local server inside a configured day-and-time
 * window. An alarm posts an ongoing notification and schedules reminder broadcasts that vibrate
 * and play a tone, and a boot broadcast may start the service. Reports are counted by scanning the
 * logged request text, so the checks depend on the exact query strings the app sends. Tests that
 * create the service end its thread, by turning safety off or by interrupting it, before they
 * return.
 */
package com.belrarix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Safety monitoring, the safety alarm and the start at boot.
public class SafetyTest extends LoadedAppTestCase {

	// all day on every day, or on no day
	private void safetyWindow(boolean open) {
		// Days are one string of three-letter codes; start and end are hour and minute pairs.
		bridge.setSafetyDays(open ? "MONTUEWEDTHUFRISATSUN" : "");
		bridge.setSafetyStart(0, 0);
		bridge.setSafetyEnd(23, 59);
	}

	private Thread serviceThread() throws Exception {
		// The service is built from the intent the app last started, so something must already
		// have started it; _thread is read only after create().
		Robolectric.buildService(SafetyService.class, shadowOf(app).getNextStartedService()).create();
		return (Thread) getStatic(SafetyService.class, "_thread");
	}

	@Test
	public void insideItsWindowTheServiceReportsLocationAndSafetyOffStopsIt() throws Exception {
		openDemo();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(51.5);
		location.setLongitude(-0.12);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		// These fixed values must come back in the report URL as lt=51.5, ln=-0.12, ac=5.0 and
		// p=gps.
		shadowOf(main.getLocationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		safetyWindow(true);
		// An argument of 1 sets an interval of 1 and turns safety on, as the next two checks show;
		// 0 later turns it off.
		bridge.setSafetyOn(1);
		assertEquals(1, RapidSettings.getSafetyInterval());
		assertTrue(RapidSettings.getSafetyOn());
		Thread thread = serviceThread();
		waitFor(() -> reports() == 1);
		assertTrue(requests().contains("GET /safety?u=user&a=location&lt=51.5&ln=-0.12&ac=5.0&p=gps\n"));
		assertTrue(thread.isAlive());

		bridge.setSafetyOn(0);
		// The thread must end within two seconds of safety going off, without being interrupted.
		thread.join(2000);
		assertFalse(thread.isAlive());
		assertFalse(RapidSettings.getSafetyOn());
	}

	@Test
	public void outsideItsWindowTheServiceReportsNothing() throws Exception {
		openDemo();
		safetyWindow(false);
		bridge.setSafetyOn(1);
		Thread thread = serviceThread();
		// The one-second pause gives the thread time to send a request, so an empty log here means
		// the window kept it quiet.
		Thread.sleep(1000);
		assertFalse(requests().contains("safety"));
		bridge.setSafetyOn(0);
		thread.join(2000);
	}

	@Test
	public void theAlarmStartsNotifiesRemindsAndIsCancelled() throws Exception {
		openDemo();
		// The default alarm tone is registered with a 3000 ms length so Robolectric's MediaPlayer
		// can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The third, fourth and fifth arguments reach the reminders as the reminders,
		// reminderInterval and sound extras, as the second alarm below checks.
		assertTrue(bridge.setSafetyAlarm(30, 60, 2, 5, true, null, null));
		assertTrue(requests().contains("GET /safety?u=user&a=start"));
		assertEquals(main.getString(R.string.safety_activate), ShadowToast.getTextOfLatestToast());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// An ongoing notification can't be swiped away; tapping it opens SafetyCancel.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(SafetyCancel.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(SafetyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The receiver is called directly with the scheduled intent instead of waiting for the
		// alarm time.
		Intent reminder = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(SafetyReminder.class.getName(), reminder.getComponent().getClassName());
		new SafetyReminder().onReceive(app, reminder);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertTrue(SafetyReminder._mediaPlayer.isPlaying());
		Intent next = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
		// Each reminder schedules the next one with reminderCount raised by one, here from 0 to 1.
		assertEquals(1, next.getIntExtra("reminderCount", 0));
		new SafetyReminder().onReceive(app, next);
		// After the second reminder exactly one alarm is pending, so reminders don't pile up.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		assertTrue(bridge.cancelSafetyAlarm());
		// Idling the main looper lets the work posted by the cancel run before the checks.
		idle();
		assertTrue(requests().contains("GET /safety?u=user&a=stop"));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertFalse(shadowOf(vibrator).isVibrating());
		assertFalse(SafetyReminder._mediaPlayer.isPlaying());
		assertEquals(main.getString(R.string.safety_deactivate), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());

		// a tone that can't be prepared is skipped, and the next reminder still comes
		SafetyReminder._mediaPlayer = new MediaPlayer() {
			@Override
			public void prepare() throws IOException {
				throw new IOException("no tone");
			}
		};
		// This intent has no reminderCount, so counting starts from 0. The next alarm carries 1
		// even though prepare() threw.
		new SafetyReminder().onReceive(app, new Intent(app, SafetyReminder.class).putExtra("reminders", 2).putExtra("sound", true));
		assertEquals(1, shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("reminderCount", 0));

		// a new alarm's reminders carry its own settings
		assertTrue(bridge.setSafetyAlarm(30, 120, 3, 7, false, null, null));
		reminder = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(3, reminder.getIntExtra("reminders", 0));
		assertEquals(7, reminder.getIntExtra("reminderInterval", 0));
		assertFalse(reminder.getBooleanExtra("sound", true));
	}

	@Test
	public void theNotificationCancelsTheAlarmAndAServerRefusalLeavesItAsItWas() throws Exception {
		openDemo();
		assertTrue(bridge.setSafetyAlarm(30, 60, 0, 0, false, null, null));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// The notification's saved intent launches SafetyCancel as a tap on it would.
		SafetyCancel cancel = launch(SafetyCancel.class, shadowOf(notification.contentIntent).getSavedIntent()).get();
		// The notification disappears only after later work, so the test polls for it.
		waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty());
		assertTrue(requests().contains("GET /safety?u=user&a=stop"));
		assertEquals(Main.class.getName(), shadowOf(cancel).getNextStartedActivity().getComponent().getClassName());
		assertTrue(cancel.isFinishing());

		// With the server gone the start request fails: setSafetyAlarm returns false, shows the
		// failure toast and posts no notification.
		server.stop();
		server = null;
		assertFalse(bridge.setSafetyAlarm(30, 60, 0, 0, false, null, null));
		assertEquals(main.getString(R.string.safety_activate_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void bootStartsTheServiceOnlyWhenAnIntervalIsSet() throws Exception {
		RapidSettings.setSafetyInterval(0);
		// Clearing the cached _sharedPreferences makes the next read load from storage, as after a
		// reboot.
		setStatic(RapidSettings.class, "_sharedPreferences", null);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		idle();
		// With an interval of 0 the boot broadcast starts no service.
		assertNull(shadowOf(app).getNextStartedService());
		startServer();
		RapidSettings.setSafetyInterval(15);
		RapidSettings.setSafetyOn(true);
		RapidSettings.setSafetyDays("MONTUEWEDTHUFRISATSUN");
		// Here times are "hour:minute" strings, unlike the bridge's two-int form.
		RapidSettings.setSafetyStart("0:0");
		RapidSettings.setSafetyEnd("23:59");
		setStatic(RapidSettings.class, "_sharedPreferences", null);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		idle();
		Thread thread = serviceThread();
		assertTrue(waitFor(() -> reports() == 1));
		// Nothing turns safety off in this test, so the thread is interrupted to end it.
		thread.interrupt();
		thread.join(2000);
	}

	// the location reports the stand-in received
	private int reports() {
		try {
			// A limit of -1 keeps trailing empty pieces, so pieces minus one is the number of
			// matches even when the log ends with one. For example, "x a=location y a=location"
			// splits into 3 pieces, giving 2. An IOException returns -1, which matches no wait
			// target.
			return requests().split("a=location", -1).length - 1;
		} catch (IOException e) {
			return -1;
		}
	}

	@Test
	public void safetySwitchedOffAndOnAgainReportsAgain() throws Exception {
		openDemo();
		safetyWindow(true);
		bridge.setSafetyOn(1);
		ServiceController<SafetyService> service = Robolectric.buildService(SafetyService.class, shadowOf(app).getNextStartedService()).create();
		// listed as running, as the system lists a service until it is stopped
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, SafetyService.class);
		ActivityManager activities = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(activities).setServices(List.of(running));
		assertTrue(waitFor(() -> reports() == 1));

		Thread thread = (Thread) getStatic(SafetyService.class, "_thread");
		bridge.setSafetyOn(0);
		thread.join(2000);
		// Turning safety off makes the service stop itself, not just end its thread.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		shadowOf(activities).setServices(List.of());
		service.destroy();

		// Turning safety on again must start a new service and thread, taking the report count
		// from 1 to 2.
		bridge.setSafetyOn(1);
		thread = serviceThread();
		assertTrue(waitFor(() -> reports() == 2));
		bridge.setSafetyOn(0);
		thread.join(2000);
	}

}
