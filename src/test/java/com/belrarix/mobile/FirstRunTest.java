/*
 * Launches Main on a fresh install and follows its first run: the loading screen with the
 * initialising text, then, after five seconds of idling, the application list is fetched and
 * Settings is started. The server's answer decides what Settings is given. On success it gets the
 * list and a cleared first-run flag. On a wrong password it gets the authentication-failure
 * message. When nothing answers, it gets the offline message and the server fields are shown.
 */
package com.belrarix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

// The first run of Main.
public class FirstRunTest extends AppTestCase {

	@Test
	public void launchShowsTheLoadingScreen() {
		Main main = launchMain().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_loading_layout).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.main_rapid_layout).getVisibility());
		assertEquals(main.getString(R.string.main_initialising), ((TextView) main.findViewById(R.id.main_loading_text)).getText().toString());
	}

	/**
	 * Success stores the list, whose JSON carries the demo app, clears the first-run flag and
	 * leaves no message for Settings.
	 */
	@Test
	public void afterFiveSecondsTheAppListIsFetchedAndSettingsOpen() throws Exception {
		startServer();
		Main main = launchMain().get();
		idleFor(5);
		assertEquals(main.getString(R.string.main_getapplications), ((TextView) main.findViewById(R.id.main_loading_text)).getText().toString());
		Intent settings = nextStarted(main);
		assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
		assertTrue(RapidSettings.getSettingsApplications().contains("\"id\":\"demo\""));
		assertFalse(RapidSettings.getFirstRun());
		assertEquals(null, RapidSettings.getSettingsMessage());
	}

	/**
	 * The wrong password is set before launch, so the first fetch is refused and no application
	 * list is stored.
	 */
	@Test
	public void aWrongPasswordOpensSettingsWithTheMessage() throws Exception {
		startServer();
		RapidSettings.setServerPassword("wrong");
		Main main = launchMain().get();
		idleFor(5);
		assertEquals(Settings.class.getName(), nextStarted(main).getComponent().getClassName());
		assertEquals(main.getString(R.string.main_authfail), RapidSettings.getSettingsMessage());
		assertEquals(null, RapidSettings.getSettingsApplications());
	}

	@Test
	public void noServerOpensSettingsWithTheOfflineMessage() throws Exception {
		startServer();
		// The server is started, then stopped and its field cleared, so the fetch finds nothing
		// listening.
		server.stop();
		server = null;
		Main main = launchMain().get();
		idleFor(5);
		assertEquals(Settings.class.getName(), nextStarted(main).getComponent().getClassName());
		assertEquals(main.getString(R.string.main_offline), RapidSettings.getSettingsMessage());
		assertTrue(RapidSettings.getSettingsServerShow());
	}

}
