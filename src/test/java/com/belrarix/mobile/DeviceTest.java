/*
 * Runs the demo app in Main and calls the page's JavaScript bridge to check several paths. Scanned
 * barcodes, NFC tags and location fixes must reach the page, a missing permission must hide the
 * page, ask, and carry on once granted, and page alerts and confirms must become dialogues.
 * Results are checked against the exact javascript: URL the page last received: a setData call
 * carrying the value as a table of fields and rows.
 */
package com.belrarix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JsResult;

import com.belrarix.mobile.camera.ScanBarcode;
import com.google.android.gms.vision.CameraSource;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

// Barcode, NFC tag, location, permissions and page alerts.
public class DeviceTest extends LoadedAppTestCase {

	/**
	 * One output: page function setData_T1 for target T1, field code; every value delivered below
	 * comes back as a call to it.
	 */
	private static final String OUTPUTS = "[{\"f\":\"setData_T1\",\"id\":\"T1\",\"field\":\"code\"}]";

	@Test
	public void aScannedBarcodeIsSentToTheOutputsEscaped() throws Exception {
		openDemo();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		bridge.addBarcode(OUTPUTS);
		Intent scanner = shadowOf(main).peekNextStartedActivity();
		assertEquals(ScanBarcode.class.getName(), scanner.getComponent().getClassName());
		// The text holds a quote and a backslash to exercise escaping.
		Intent result = scan(scanner, "it's a\\b");
		assertEquals("it's a\\b", result.getStringExtra("data"));
		// The result arrives while Main is stopped, as it would be behind the scanner, and reaches
		// the page only after Main restarts and resumes.
		controller.pause().stop();
		shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, result);
		controller.restart().resume();
		idle();
		// it's a\b, with one backslash, arrives as it\'s a\\b inside the single quotes, because
		// the quote and the backslash each gain a backslash; barcode is the one field.
		assertEquals("javascript: setData_T1($.Event('SendBarcode'),'T1','code',null,{fields:['barcode'],rows:[['it\\'s a\\\\b']]},true);", lastJavaScript());
	}

	@Test
	public void theScannerAsksForTheCameraAndScansOnceGranted() throws Exception {
		System.setProperty(CameraSource.IMAGE_PROPERTY, qrCode("42").getPath());
		ActivityController<ScanBarcode> controller = launch(ScanBarcode.class, new Intent(app, ScanBarcode.class).putExtra("outputs", OUTPUTS));
		ScanBarcode first = controller.get();
		// The surface exists before the grant, so this first scanner can only ask for the camera.
		createSurface(first);
		assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(first).getLastRequestedPermission().requestedPermissions);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		first.onRequestPermissionsResult(shadowOf(first).getLastRequestedPermission().requestCode, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
		idle();
		// made anew, so its new surface starts the camera
		ScanBarcode scanner = controller.get();
		assertNotSame(first, scanner);
		createSurface(scanner);
		// The QR code's text comes back as the data extra.
		assertEquals("42", shadowOf(scanner).getResultIntent().getStringExtra("data"));
	}

	@Test
	public void withoutNfcAMessageShows() throws Exception {
		openDemo();
		// With no NFC hardware set up, addRFID only shows this toast.
		bridge.addRFID(OUTPUTS);
		assertEquals("NFC is not supported on this device", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anNfcTagIsSentToTheOutputsOnceNfcIsOn() throws Exception {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		openDemo();
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(main);
		// A present but disabled adapter prompts to enable NFC instead of listening for tags.
		shadowOf(adapter).setEnabled(false);
		bridge.addRFID(OUTPUTS);
		assertEquals("Please enable NFC", ShadowToast.getTextOfLatestToast());
		shadowOf(adapter).setEnabled(true);
		bridge.addRFID(OUTPUTS);
		// Once NFC is on, foreground dispatch targets Main and its pending intent carries the
		// outputs, so the intent a tag brings back still holds them.
		assertEquals(main, shadowOf(adapter).getEnabledActivity());
		assertEquals(OUTPUTS, shadowOf(shadowOf(adapter).getIntent()).getSavedIntent().getStringExtra("outputs"));

		// A discovered tag is played in as a new intent, and its data URI is what reaches the page
		// as the barcode value.
		main.onNewIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setData(android.net.Uri.parse("tel:0123")).putExtra("outputs", OUTPUTS));
		idle();
		assertEquals("javascript: setData_T1($.Event('SendBarcode'),'T1','code',null,{fields:['barcode'],rows:[['tel:0123']]},true);", lastJavaScript());
	}

	/**
	 * A fix at one place with the given accuracy in metres, timestamped age milliseconds before
	 * now.
	 */
	private static Location fix(String provider, float accuracy, long age) {
		Location location = new Location(provider);
		location.setLatitude(51.5);
		location.setLongitude(-0.12);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis() - age);
		return location;
	}

	@Test
	public void locationUpdatesAreSentToTheOutputsUntilStopped() throws Exception {
		openDemo();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = main.getLocationManager();
		bridge.getGPS(5, OUTPUTS);
		// getGPS takes seconds: 5 becomes a 5000 ms interval on the GPS provider.
		assertEquals(5000, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 8, 0));
		idle();
		// Latitude, longitude and accuracy go out as one row; accuracy is a float, so it prints as
		// 8.0.
		assertEquals("javascript: setData_T1($.Event('SendGPS'),'T1','code',null,{fields:['lat','lng','accuracy'],rows:[[51.5,-0.12,8.0]]},true);", lastJavaScript());
		bridge.stopGPS();
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void theBestFixWinsByAgedAccuracy() throws Exception {
		openDemo();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = main.getLocationManager();
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 10, 60000));
		shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 30, 0));
		// A 10 m GPS fix a minute old loses to a fresh 30 m network fix, so age weighs against
		// better accuracy.
		assertEquals(LocationManager.NETWORK_PROVIDER, Main.getLocation().getProvider());
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 20, 0));
		// A fresh 20 m GPS fix then beats the fresh 30 m network one.
		assertEquals(LocationManager.GPS_PROVIDER, Main.getLocation().getProvider());
	}

	@Test
	public void withGpsOffCheckGpsAsksToTurnItOn() throws Exception {
		openDemo();
		// With the GPS provider on, checkGPS shows no dialogue; committing pending transactions
		// makes sure no fragment is merely still queued.
		shadowOf(main.getLocationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		bridge.checkGPS();
		main.getFragmentManager().executePendingTransactions();
		assertEquals(null, main.getFragmentManager().findFragmentByTag("RapidMobile-GPSDialogue"));
		shadowOf(main.getLocationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With GPS off, the dialogue tagged RapidMobile-GPSDialogue appears.
		bridge.checkGPS();
		main.getFragmentManager().executePendingTransactions();
		assertNotNull(main.getFragmentManager().findFragmentByTag("RapidMobile-GPSDialogue"));
	}

	@Test
	public void aMissingPermissionHidesThePageAsksAndAGrantCarriesOn() throws Exception {
		openDemo();
		// With no location permission yet, getGPS hides the page, sends it a savePage call, and
		// asks for fine location only, under the GPS request code.
		bridge.getGPS(5, OUTPUTS);
		idle();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.main_layout).getVisibility());
		assertTrue(lastJavaScript().contains("savePage"));
		assertEquals(Main.INTENT_GET_GPS, shadowOf(main).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// The grant shows the page again and starts the location updates that were waiting.
		main.onRequestPermissionsResult(Main.INTENT_GET_GPS, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_layout).getVisibility());
		assertFalse(shadowOf(main.getLocationManager()).getLocationUpdateListeners().isEmpty());

		// addBarcode follows the same ask-then-resume pattern, and the grant starts the scanner
		// with the outputs.
		bridge.addBarcode(OUTPUTS);
		assertEquals(Main.INTENT_ADD_BARCODE, shadowOf(main).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		main.onRequestPermissionsResult(Main.INTENT_ADD_BARCODE, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(OUTPUTS, shadowOf(main).getNextStartedActivity().getStringExtra("outputs"));

		bridge.addImage("img1", 100, 80);
		assertEquals(Main.INTENT_ADD_IMAGE, shadowOf(main).getLastRequestedPermission().requestCode);
		ComponentName camera = new ComponentName("test.camera", "test.Camera");
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION);
		main.onRequestPermissionsResult(Main.INTENT_ADD_IMAGE, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivity().getAction());

		// Calling checkPermission directly with the settings-barcode request code shows that
		// granting it starts the scanner from Main.
		Main.checkPermission(Manifest.permission.CAMERA, new com.belrarix.mobile.web.RapidJavaScript.PermissionRequest(Main.INTENT_SETTINGS_BARCODE));
		main.onRequestPermissionsResult(Main.INTENT_SETTINGS_BARCODE, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(ScanBarcode.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRefusedSettingsScanReturnsToSettings() throws Exception {
		openDemo();
		// A denied settings scan does not start the scanner; Main returns to Settings instead.
		Main.checkPermission(Manifest.permission.CAMERA, new com.belrarix.mobile.web.RapidJavaScript.PermissionRequest(Main.INTENT_SETTINGS_BARCODE));
		main.onRequestPermissionsResult(Main.INTENT_SETTINGS_BARCODE, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	// a JsResult as the WebView hands one over, telling whether it was confirmed
	private static JsResult jsResult(boolean[] confirmed) {
		// The one-slot array lets the lambda report the outcome, which is set when the dialogue's
		// answer reaches the result.
		return new JsResult(result -> confirmed[0] = result.getResult());
	}

	@Test
	public void pageAlertsAndConfirmsShowDialoguesAndAnAuthenticationAlertAsksForThePassword() throws Exception {
		openDemo();
		boolean[] confirmed = new boolean[1];
		// Hands the page's alert to Main's chrome client as a WebView would; OK then confirms it.
		shadowOf(webView).getWebChromeClient().onJsAlert(webView, "http://127.0.0.1:8888/", "Saved", jsResult(confirmed));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(confirmed[0]);

		confirmed[0] = false;
		JsResult confirm = jsResult(confirmed);
		shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "http://127.0.0.1:8888/", "Sure?", confirm);
		// No cancels a confirm.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(shadowOf(confirm).wasCancelled());
		JsResult backed = jsResult(confirmed);
		shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "http://127.0.0.1:8888/", "Sure?", backed);
		// Cancelling the dialogue, as Back would, cancels the confirm too.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertTrue(shadowOf(backed).wasCancelled());
		shadowOf(webView).getWebChromeClient().onJsConfirm(webView, "http://127.0.0.1:8888/", "Sure?", jsResult(confirmed));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(confirmed[0]);

		confirmed[0] = false;
		// An alert whose text is Error : followed by the auth-fail message is not shown as an
		// alert; instead the page is hidden and the password dialogue appears.
		shadowOf(webView).getWebChromeClient().onJsAlert(webView, "http://127.0.0.1:8888/", "Error : " + main.getString(R.string.main_authfail), jsResult(confirmed));
		main.getFragmentManager().executePendingTransactions();
		assertEquals(View.INVISIBLE, main.getMainView().getVisibility());
		DialogFragment password = (DialogFragment) main.getFragmentManager().findFragmentByTag("Password");
		((AlertDialog) password.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// the cancel task runs in the background before it confirms
		assertTrue(waitFor(() -> confirmed[0]));
		// The page shows again once the alert is confirmed.
		assertEquals(View.VISIBLE, main.getMainView().getVisibility());
	}

}
