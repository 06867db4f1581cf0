/*
 * Exercises RapidConnection.getResponse against the shared test server and against throwaway
 * HttpServers that give one fixed status. Covered are sign-in by form post with a kept session
 * cookie, NTLM for user names with a domain, authentication and offline failures, and a redirect
 * to another host handled as a wi-fi sign-in page. An authentication failure must throw
 * RapidAuthenticationException and open Settings with EXTRA_SETTINGS_EMPTYAPPS and the
 * auth-failure message.
 */
package com.belrarix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;

import com.belrarix.mobile.web.RapidConnection;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;

// Signing in to the server, and a wi-fi sign-in page met on the way.
public class SessionTest extends AppTestCase {

	private Main main;

	// a server that answers every request with the status and header given
	private String answering(int status, String header, String value) throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the URL and for the PORT
		// placeholder.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			// PORT in the header value becomes this server's own port, so a Location can name
			// localhost on this same server.
			if (header != null) exchange.getResponseHeaders().add(header, value.replace("PORT", "" + other.getAddress().getPort()));
			// Paths ending in portal always get 200, so a redirect to /portal ends in success;
			// every other path gets the given status. A length of -1 sends no body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("portal") ? 200 : status, -1);
			exchange.close();
		});
		other.start();
		String url = "http://127.0.0.1:" + other.getAddress().getPort() + "/";
		// This server also becomes the app's server URL, replacing any earlier one.
		RapidSettings.setServerUrl(url);
		return url;
	}

	private RapidConnection.HttpResponse get(String path) throws Exception {
		return RapidConnection.getResponse(main, RapidSettings.getServerUrl(true) + path, true);
	}

	private void assertAuthenticationFails(String path) throws Exception {
		try {
			get(path);
			fail();
		} catch (RapidConnection.RapidAuthenticationException e) {
			Intent settings = shadowOf(main).getNextStartedActivity();
			assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
			assertTrue(settings.getBooleanExtra(Main.EXTRA_SETTINGS_EMPTYAPPS, false));
			assertEquals(main.getString(R.string.main_authfail), RapidSettings.getSettingsMessage());
		}
	}

	@Test
	public void aFreshSessionSignsInWithTheStoredCredentialsAndKeepsItsCookie() throws Exception {
		startServer();
		RapidSettings.setDeviceId("dev1");
		main = launchMain().get();
		RapidConnection.HttpResponse response = get("online.htm");
		assertEquals(200, response.getStatusCode());
		// The sign-in posts the stored user, password and device id. The device id goes out as
		// id=dev1 URL-encoded, so = becomes %3D.
		assertTrue(requests().contains("POST /login.jsp userName=user&userPassword=pass&deviceId=id%3Ddev1\n"));
		assertTrue(RapidSettings.getSessionCookie().startsWith("JSESSIONID="));
		assertEquals(200, get("online.htm").getStatusCode());
		// Only one login.jsp request appears, so the second request reused the cookie instead of
		// signing in again.
		assertEquals(1, requests().split("login.jsp", -1).length - 1);
	}

	@Test
	public void aWrongPasswordFailsAsAuthenticationAndIsClearedWhereADurationApplies() throws Exception {
		startServer();
		// With a storePasswordDuration in force, a refused password is cleared to empty and the
		// session cookie is dropped.
		RapidSettings.setSettingsApplications("[{\"id\":\"secure\",\"storePasswordDuration\":5}]");
		RapidSettings.setServerPassword("wrong");
		main = launchMain().get();
		assertAuthenticationFails("online.htm");
		assertEquals("", RapidSettings.getServerPassword());
		assertNull(RapidSettings.getSessionCookie());
	}

	@Test
	public void forbiddenAndUnknownMechanismsFailAsAuthenticationAndBadGatewaysGoOffline() throws Exception {
		main = launchMain().get();
		answering(403, null, null);
		assertAuthenticationFails("x");
		// A 401 asking for Basic fails as authentication, while a 401 with no header, in the NTLM
		// test, comes back as a plain 401 response.
		answering(401, "WWW-Authenticate", "Basic realm=\"app\"");
		assertAuthenticationFails("x");
		// Online is set true before each status, so both 502 and 503 are shown to switch it off
		// and throw RapidOfflineException.
		for (int status : new int[] {502, 503}) {
			answering(status, null, null);
			RapidSettings.setOnline(true);
			try {
				get("x");
				fail();
			} catch (RapidConnection.RapidOfflineException e) {
				assertFalse(RapidSettings.getOnline());
			}
		}
	}

	@Test
	public void aUsernameWithADomainSignsInWithNtlm() throws Exception {
		startServer("domain=CORP");
		main = launchMain().get();
		RapidSettings.setServerUsername("CORP\\user");
		assertEquals(200, get("online.htm").getStatusCode());
		// Resetting between user names makes the next request sign in again with the new name.
		RapidConnection.reset();
		RapidSettings.setServerUsername("user@CORP");
		assertEquals(200, get("online.htm").getStatusCode());
		RapidConnection.reset();
		RapidSettings.setServerUsername("CORP\\mallory");
		assertAuthenticationFails("online.htm");
		RapidConnection.reset();
		answering(401, null, null);
		assertEquals(401, get("x").getStatusCode());
	}

	@Test
	public void aRedirectToAnotherHostShowsTheWifiSignInOnceAndItsButtonsOpenTheBrowserAndSettings() throws Exception {
		main = launchMain().get();
		answering(302, "Location", "http://localhost:PORT/portal");
		assertEquals(200, get("x").getStatusCode());
		// The dialog arrives as a fragment transaction, so pending ones are run before it is
		// looked up by tag.
		main.getFragmentManager().executePendingTransactions();
		DialogFragment wifi = (DialogFragment) main.getFragmentManager().findFragmentByTag("WifiAuthentication");
		AlertDialog dialog = (AlertDialog) wifi.getDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The positive button opens the authentication_url resource in a browser and dismisses the
		// dialog.
		assertEquals(main.getString(R.string.authentication_url), browser.getDataString());
		main.getFragmentManager().executePendingTransactions();
		assertNull(main.getFragmentManager().findFragmentByTag("WifiAuthentication"));

		get("x");
		main.getFragmentManager().executePendingTransactions();
		assertNull(main.getFragmentManager().findFragmentByTag("WifiAuthentication"));
		// After the first sign-in page the dialog does not return until main's known hosts are
		// cleared.
		main.getKnownHosts().clear();
		get("x");
		main.getFragmentManager().executePendingTransactions();
		((AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag("WifiAuthentication")).getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

}
