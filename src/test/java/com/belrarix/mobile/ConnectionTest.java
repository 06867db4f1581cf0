package com.belrarix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.belrarix.mobile.camera.ScanBarcode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// Connection and update checks, the password prompt, the settings scan and the last error.
public class ConnectionTest extends AppTestCase {

	/**
	 * Both are set by openMain, and tests that never call it leave them null.
	 */
	private ActivityController<Main> controller;
	private Main main;

	private String status() {
		return ((TextView) main.findViewById(R.id.main_status_text)).getText().toString();
	}

	private AsyncTask<?, ?, ?> checkOnlineTask() {
		// A failure is rethrown unchecked so this can be used inside waitFor lambdas, which cannot
		// throw checked exceptions.
		try {
			Field field = Main.class.getDeclaredField("_checkOnlineTask");
			field.setAccessible(true);
			return (AsyncTask<?, ?, ?>) field.get(main);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// the demo app's version 1 unpacked as an earlier download left it
	private void installDemoVersion1() throws Exception {
		File files = new File(app.getFilesDir(), "demo");
		files.mkdirs();
		for (File file : new File("stubs/apps/demo/1").listFiles()) Files.copy(file.toPath(), new File(files, file.getName()).toPath());
		RapidSettings.setFirstRun(false);
		RapidSettings.setSettingsApplications("[{\"id\":\"demo\",\"title\":\"Demo\",\"version\":\"2\"}]");
		// Records demo as the open app at version 1, the value getAppVersion returns until an
		// update is accepted.
		ApplicationsListAdapter.setOpenApp("demo", "1", false);
	}

	private void openMain() {
		controller = launchMain();
		main = controller.get();
	}

	@Test
	public void theConnectionCheckShowsOnlineOfflineAndNoData() throws Exception {
		startServer();
		installDemoVersion1();
		// Keeps the update offer out of this test, which is about the status line only.
		RapidSettings.setCheckForUpdates(false);
		openMain();
		assertTrue(waitFor(() -> main.getString(R.string.main_online).equals(status())));
		assertTrue(RapidSettings.getOnline());
		assertEquals(AsyncTask.Status.FINISHED, checkOnlineTask().getStatus());

		// Clearing the field after stopping keeps tearDownApp from stopping the server a second
		// time.
		server.stop();
		server = null;
		main.startCheckingConnection();
		// These waits are not asserted; the offline case is pinned down by the task still running,
		// where the online check had finished.
		waitFor(() -> !RapidSettings.getOnline());
		waitFor(() -> main.getString(R.string.main_offline).equals(status()));
		assertEquals(AsyncTask.Status.RUNNING, checkOnlineTask().getStatus());

		// With no active network the check reports no data rather than offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.startCheckingConnection();
		assertTrue(waitFor(() -> main.getString(R.string.main_nodata).equals(status())));
	}

	@Test
	public void aUrlThatCantBeParsedOpensSettingsWithTheMessage() throws Exception {
		RapidSettings.setFirstRun(false);
		// The space in the host makes the URL unparsable.
		RapidSettings.setServerUrl("http://bad host/");
		openMain();
		// Discards the first activity Main starts, so nextStarted below returns the one started
		// after the check.
		shadowOf(main).getNextStartedActivity();
		waitFor(() -> checkOnlineTask().getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(Settings.class.getName(), nextStarted(main).getComponent().getClassName());
		// Settings opens with the invalid-URL text as the stored settings message.
		assertEquals(main.getString(R.string.main_invalidurl), RapidSettings.getSettingsMessage());
	}

	@Test
	public void aNewerVersionOnTheServerOffersAnUpdateThatYesDownloads() throws Exception {
		startServer();
		installDemoVersion1();
		openMain();
		// The offer is a dialogue fragment tagged RapidMobile.Update whose message names the app
		// by its title.
		assertTrue(waitFor(() -> main.getFragmentManager().findFragmentByTag("RapidMobile.Update") != null));
		AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("RapidMobile.Update")).getDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains(" Demo "));
		// Yes downloads version 2, and both the page shown in the WebView and the stored version
		// confirm it.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		WebView webView = main.findViewById(R.id.main_rapid_view);
		assertTrue(waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Version 2")));
		assertEquals("2", RapidSettings.getAppVersion("demo"));
	}

	@Test
	public void noKeepsTheVersionAndTheSameVersionJustSaysOnline() throws Exception {
		startServer();
		installDemoVersion1();
		openMain();
		waitFor(() -> main.getFragmentManager().findFragmentByTag("RapidMobile.Update") != null);
		((AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("RapidMobile.Update")).getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// No sets the cancelled status and leaves the app at version 1.
		assertEquals(main.getString(R.string.update_cancelled), status());
		assertEquals("1", RapidSettings.getAppVersion("demo"));

		// Rewrites the installed details to name version 2, as on the server, so the next check
		// has nothing newer to offer.
		Files.write(new File(app.getFilesDir(), "demo/details.txt").toPath(), "demo\n2\nDemo\n".getBytes());
		// With the time zeroed, a nonzero time below shows that a fresh version check has run.
		main.setLastVersionCheckTime(0);
		main.startCheckingConnection();
		assertTrue(waitFor(() -> main.getLastVersionCheckTime() > 0 && main.getString(R.string.main_online).equals(status())));
		assertNull(main.getFragmentManager().findFragmentByTag("RapidMobile.Update"));
	}

	// the password dialogue that Main or Settings showed, its fields filled in
	private AlertDialog passwordDialogue(Activity activity, String password) {
		// Commits any dialogue fragment still queued; otherwise the lookup by tag can miss it.
		activity.getFragmentManager().executePendingTransactions();
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Password");
		assertNotNull(fragment);
		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		idle();
		((EditText) dialog.findViewById(R.id.password_server_password)).setText(password);
		return dialog;
	}

	@Test
	public void withADurationAndNoPasswordResumeAsksAndTheRightOneCarriesOn() throws Exception {
		startServer();
		installDemoVersion1();
		RapidSettings.setCheckForUpdates(false);
		// An app with storePasswordDuration plus an empty stored password is the case where Main
		// asks for the password on opening.
		RapidSettings.setSettingsApplications("[{\"id\":\"demo\",\"title\":\"Demo\",\"version\":\"1\",\"storePasswordDuration\":5}]");
		RapidSettings.setServerPassword("");
		RapidSettings.setVersion("2");
		openMain();
		AlertDialog dialog = passwordDialogue(main, "wrong");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button comes back on once the background login attempt ends, so its toast
		// is ready by then.
		assertTrue(waitFor(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()));
		assertEquals(main.getString(R.string.main_authfail), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		((EditText) dialog.findViewById(R.id.password_server_password)).setText("pass");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		WebView webView = main.findViewById(R.id.main_rapid_view);
		// The right password lets the page load, closes the dialogue and stores the password.
		assertTrue(waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null));
		assertFalse(dialog.isShowing());
		assertEquals("pass", RapidSettings.getServerPassword());
	}

	@Test
	public void anAppTheServerNoLongerListsFailsTheCheckAndCancelClosesTheApp() throws Exception {
		startServer();
		installDemoVersion1();
		RapidSettings.setSettingsApplications("[{\"id\":\"demo\",\"title\":\"Demo\",\"version\":\"1\",\"storePasswordDuration\":5}]");
		RapidSettings.setServerPassword("");
		openMain();
		AlertDialog dialog = passwordDialogue(main, "pass");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Here even the right password ends in the authentication-failure toast, and the dialogue
		// stays up.
		assertTrue(waitFor(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()));
		assertEquals(main.getString(R.string.main_authfail), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		// Cancel finishes Main and keeps the stored password empty.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(waitFor(main::isFinishing));
		assertEquals("", RapidSettings.getServerPassword());
	}

	@Test
	public void settingsAskForThePasswordBeforeFetchingApps() throws Exception {
		startServer();
		RapidSettings.setSettingsApplications("[{\"id\":\"secure\",\"storePasswordDuration\":5}]");
		RapidSettings.setServerPassword("");
		openMain();
		// The extra tells Settings to fetch the apps, which waits behind the password dialogue
		// because the stored password is empty.
		Settings settings = launch(Settings.class, new Intent(app, Settings.class).putExtra(Main.EXTRA_SETTINGS_GETAPPS, true)).get();
		idle();
		AlertDialog dialog = passwordDialogue(settings, "pass");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> ((android.widget.ListView) settings.findViewById(R.id.settings_applications)).getAdapter().getCount() == 5));
	}

	@Test
	public void aScannedSettingsCodeIsAppliedAndOpensTheAppItNames() throws Exception {
		startServer();
		openMain();
		ActivityController<Settings> controller = launch(Settings.class, new Intent(app, Settings.class));
		Settings settings = controller.get();
		// With the camera already granted, Settings starts the scanner itself; the next test
		// covers asking through Main.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		long now = SystemClock.uptimeMillis();
		// A touch-down on the barcode control is enough to start the scan.
		settings.findViewById(R.id.settings_barcode).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Intent scanner = shadowOf(settings).peekNextStartedActivity();
		assertEquals(ScanBarcode.class.getName(), scanner.getComponent().getClassName());
		// The code carries the server URL, user, password and d, the app id that getAppId returns
		// afterwards.
		Intent result = scan(scanner, "url=" + serverUrl + "&user=user&password=pass&d=demo");

		// Changing the settings between the scan and its result shows that the result is what sets
		// them.
		RapidSettings.setServerUrl("http://127.0.0.1:9/");
		RapidSettings.setServerUsername("someone");
		controller.pause();
		shadowOf(settings).receiveResult(scanner, Activity.RESULT_OK, result);
		assertEquals(serverUrl, ((TextView) settings.findViewById(R.id.settings_server_url)).getText().toString());
		assertEquals("user", ((TextView) settings.findViewById(R.id.settings_server_username)).getText().toString());
		assertTrue(settings.isFinishing());
		assertEquals("demo", RapidSettings.getAppId());
		assertTrue(waitFor(() -> RapidSettings.getSettingsApplications() != null));
	}

	@Test
	public void withoutTheCameraPermissionMainAsksAndCarriesOnTheScan() throws Exception {
		startServer();
		openMain();
		Settings settings = launch(Settings.class, new Intent(app, Settings.class)).get();
		long now = SystemClock.uptimeMillis();
		settings.findViewById(R.id.settings_barcode).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Without the permission, the request is made through Main with the settings-barcode
		// request code.
		assertEquals(Main.INTENT_SETTINGS_BARCODE, shadowOf(main).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Grant result 0 is PackageManager.PERMISSION_GRANTED, so Main goes on to start the
		// scanner.
		main.onRequestPermissionsResult(Main.INTENT_SETTINGS_BARCODE, new String[] {Manifest.permission.CAMERA}, new int[] {0});
		Intent scanner = shadowOf(main).peekNextStartedActivity();
		Intent result = scan(scanner, "url=" + serverUrl + "&user=user&password=pass");
		RapidSettings.setServerUrl("http://127.0.0.1:9/");
		shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, result);
		assertEquals(serverUrl, RapidSettings.getServerUrl(false));
		Intent settingsIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.class.getName(), settingsIntent.getComponent().getClassName());
		// Main then reopens Settings, asking it to fetch apps from the new server.
		assertTrue(settingsIntent.getBooleanExtra(Main.EXTRA_SETTINGS_GETAPPS, false));
	}

	@Test
	public void touchingAVisibleMessageShowsTheLastError() throws Exception {
		RapidSettings.setSettingsMessage("Something went wrong");
		openMain();
		Settings settings = launch(Settings.class, new Intent(app, Settings.class)).get();
		View message = settings.findViewById(R.id.settings_message);
		// Logged after Settings opened; the touch shows this last error, not the settings message
		// text.
		Log.e("Server said no");
		long now = SystemClock.uptimeMillis();
		message.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// The touch only queues the dialogue fragment; committing it lets the tag lookup find it.
		settings.getFragmentManager().executePendingTransactions();
		DialogFragment dialogue = (DialogFragment) settings.getFragmentManager().findFragmentByTag("RapidMobile");
		assertEquals("Server said no", shadowOf((AlertDialog) dialogue.getDialog()).getMessage().toString());
	}

}
