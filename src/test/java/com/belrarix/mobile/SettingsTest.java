/*
 * Drives the Settings activity, which is always launched after Main. Its fields are filled from
 * RapidSettings on start and written back on pause. The test button fetches the app list from the
 * server into a ListView, and tapping or long-pressing a row chooses an app to open or to
 * download. Results are read back through RapidSettings and through RapidConnection's private
 * static _httpClient.
 */
package com.belrarix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrarix.mobile.web.RapidConnection;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

// The server settings, the app list and choosing an app.
public class SettingsTest extends AppTestCase {

	// Settings open from Main, which the sign-in reports to
	private ActivityController<Settings> launchSettings() {
		// The Main controller is not kept; only its launch matters.
		launchMain();
		return launch(Settings.class, new Intent(app, Settings.class));
	}

	private static String text(Settings settings, int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	// the "test" button, released
	private List<String> fetchApps(Settings settings) throws InterruptedException {
		View test = settings.findViewById(R.id.settings_server_test);
		long now = SystemClock.uptimeMillis();
		// Only ACTION_UP is sent, so the button acts on release; waitFor polls until the button is
		// enabled again, which is taken as the fetch having finished.
		test.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(test::isEnabled);
		ListView list = settings.findViewById(R.id.settings_applications);
		List<String> apps = new ArrayList<>();
		// Each row's text comes from a fresh adapter view, so title rows and version rows are read
		// alike.
		for (int i = 0; i < list.getAdapter().getCount(); i++) apps.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return apps;
	}

	@Test
	public void theStoredSettingsAreShownAndSavedOnLeavingAndAChangeResetsTheConnection() throws Exception {
		RapidSettings.setServerUrl("http://127.0.0.1:9/");
		// A timeout of 20000 shows as spinner position 2, while position 0 saves 5000.
		RapidSettings.setServerTimeout(20000);
		RapidSettings.setServerUsername("bob");
		RapidSettings.setServerPassword("pw");
		RapidSettings.setDeviceId("dev1");
		RapidSettings.setSettingsServerShow(false);
		ActivityController<Settings> controller = launchSettings();
		Settings settings = controller.get();
		assertEquals("http://127.0.0.1:9/", text(settings, R.id.settings_server_url));
		assertEquals(2, ((Spinner) settings.findViewById(R.id.settings_server_timeout)).getSelectedItemPosition());
		assertEquals("bob", text(settings, R.id.settings_server_username));
		assertEquals("pw", text(settings, R.id.settings_server_password));
		assertEquals("dev1", text(settings, R.id.settings_device_id));
		assertEquals(View.GONE, settings.findViewById(R.id.settings_server_layout).getVisibility());

		// A client and a session cookie are set first so the test can see whether pausing clears
		// them.
		setStatic(RapidConnection.class, "_httpClient", new OkHttpClient());
		RapidSettings.setSessionCookie("JSESSIONID=1");
		controller.pause();
		// A pause with no edits keeps the stored password, the client and the cookie.
		assertEquals("pw", RapidSettings.getServerPassword());
		assertTrue(getStatic(RapidConnection.class, "_httpClient") != null);

		controller.resume();
		((TextView) settings.findViewById(R.id.settings_server_username)).setText("alice");
		((Spinner) settings.findViewById(R.id.settings_server_timeout)).setSelection(0);
		((CheckBox) settings.findViewById(R.id.settings_server_show)).setChecked(true);
		// The edits are saved on pause, and because the settings changed, the HTTP client and the
		// session cookie are cleared.
		controller.pause();
		assertEquals("alice", RapidSettings.getServerUsername());
		assertEquals(5000, RapidSettings.getServerTimeout());
		assertTrue(RapidSettings.getSettingsServerShow());
		assertNull(getStatic(RapidConnection.class, "_httpClient"));
		assertNull(RapidSettings.getSessionCookie());
	}

	@Test
	public void theAppListShowsTitlesAndTestVersions() throws Exception {
		startServer();
		List<String> apps = fetchApps(launchSettings().get());
		// Each app gives a title row and then one row per version, with the live version marked
		// (Live).
		assertEquals(List.of("Demo", "Version : 1", "Version : 2 (Live)", "Secure", "Version : 1 (Live)"), apps);
	}

	@Test
	public void aFailedFetchShowsTheMessageWithTheServerSettings() throws Exception {
		startServer();
		// With a wrong password the fetch fails, shows the auth-failure message and reveals the
		// hidden server section.
		RapidSettings.setServerPassword("wrong");
		RapidSettings.setSettingsServerShow(false);
		Settings settings = launchSettings().get();
		assertEquals(List.of(), fetchApps(settings));
		assertEquals(settings.getString(R.string.main_authfail), text(settings, R.id.settings_message_text));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_server_layout).getVisibility());

		// a server that isn't one answers 404 with no body
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		other.start();
		((TextView) settings.findViewById(R.id.settings_server_url)).setText("http://127.0.0.1:" + other.getAddress().getPort() + "/");
		// Only the URL field was edited, with no pause in between, so the fetch uses the field's
		// text rather than a saved value.
		fetchApps(settings);
		assertEquals(settings.getString(R.string.main_notrapid), text(settings, R.id.settings_message_text));
		other.stop(0);
	}

	@Test
	public void aTapOpensTheLiveAppOrDownloadsATestVersionAndALongPressDownloadsAgain() throws Exception {
		startServer();
		Settings settings = launchSettings().get();
		fetchApps(settings);
		ListView list = settings.findViewById(R.id.settings_applications);

		// Row 0 is the Demo title. Choosing it opens live version 2, clears any download, turns
		// update checks on and debugging off, and finishes Settings.
		shadowOf(list).performItemClick(0);
		assertEquals("demo", RapidSettings.getAppId());
		assertEquals("2", RapidSettings.getVersion());
		assertNull(RapidSettings.getDownloadAppId());
		assertTrue(RapidSettings.getCheckForUpdates());
		assertFalse(RapidSettings.getDebugging());
		assertTrue(settings.isFinishing());

		// Row 1 is Demo's version 1, which is not live. Choosing it clears the app id and queues
		// that version for download with debugging on.
		shadowOf(list).performItemClick(1);
		assertNull(RapidSettings.getAppId());
		assertEquals("demo", RapidSettings.getDownloadAppId());
		assertEquals("1", RapidSettings.getDownloadVersion());
		assertTrue(RapidSettings.getDebugging());

		// The download version is cleared first so the null check below shows the long press left
		// it unset.
		RapidSettings.setDownloadVersion(null);
		// Row 3 is the Secure title; a long press queues secure for download with no version.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
		assertEquals("secure", RapidSettings.getDownloadAppId());
		assertNull(RapidSettings.getAppId());
		assertNull(RapidSettings.getDownloadVersion());
	}

}
