/*
 * Sends the install referrer broadcast to the app with a query-style referrer and reads back the
 * settings it leaves. receive() clears the cached preferences before each broadcast, so the
 * receiver starts with none loaded. Short and long key names set the same settings, and the server
 * URL decides whether a user is applied at all.
 */
package com.belrarix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

// The install referrer broadcast, as Android delivers it before the app has ever run.
public class InstallReferrerTest extends AppTestCase {

	private void receive(String referrer) throws Exception {
		setStatic(RapidSettings.class, "_sharedPreferences", null);
		// The broadcast is aimed at this package and idled, so the receiver has run before any
		// setting is read.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", referrer));
		idle();
	}

	@Test
	public void eachShortKeyLandsInItsSetting() throws Exception {
		// A server URL ending in a page is cut back to its folder, so .../app/login.jsp is stored
		// as .../app; the second referrer shows the cut also works with other capitals.
		receive("s=http://host.test/app/login.jsp&u=bob&p=pw&d=demo&o=30000&t=true&so=true&ss=8:00&se=18:30&sd=MONTUE");
		assertEquals("http://host.test/app", RapidSettings.getServerUrl(false));
		assertEquals("bob", RapidSettings.getServerUsername());
		assertEquals("pw", RapidSettings.getServerPassword());
		assertEquals("demo", RapidSettings.getDownloadAppId());
		assertEquals(30000, RapidSettings.getServerTimeout());
		assertTrue(RapidSettings.getSettingsServerShow());
		assertTrue(RapidSettings.getSafetyOn());
		assertEquals("8:00", RapidSettings.getSafetyStart());
		assertEquals("18:30", RapidSettings.getSafetyEnd());
		assertEquals("MONTUE", RapidSettings.getSafetyDays());
		receive("s=http://other.test/App/Login.jsp");
		assertEquals("http://other.test/App", RapidSettings.getServerUrl(false));
	}

	@Test
	public void eachLongKeyLandsInItsSettingAndAUserWithoutPasswordGetsAnEmptyOne() throws Exception {
		// A URL with a trailing slash is kept as given, and a negative timeout of -5 falls back to
		// the default.
		receive("url=http://host.test/&user=carol&download=other&timeout=-5&ticked=false&safeon=false&safestart=7:00&safeend=9:00&safedays=FRI");
		assertEquals("http://host.test/", RapidSettings.getServerUrl(false));
		assertEquals("carol", RapidSettings.getServerUsername());
		assertEquals("", RapidSettings.getServerPassword());
		assertEquals("other", RapidSettings.getDownloadAppId());
		assertEquals(RapidSettings.DEFAULT_SERVER_TIMEOUT, RapidSettings.getServerTimeout());
		assertFalse(RapidSettings.getSettingsServerShow());
		assertFalse(RapidSettings.getSafetyOn());
		assertEquals("7:00", RapidSettings.getSafetyStart());
		assertEquals("9:00", RapidSettings.getSafetyEnd());
		assertEquals("FRI", RapidSettings.getSafetyDays());
	}

	@Test
	public void aUserWithoutAServerUrlIsIgnored() throws Exception {
		// Without a server URL the user name is not applied, and both settings keep their
		// defaults.
		receive("u=bob&p=pw");
		assertEquals(RapidSettings.DEFAULT_SERVER_URL, RapidSettings.getServerUrl(false));
		assertEquals(RapidSettings.DEFAULT_SERVER_USERNAME, RapidSettings.getServerUsername());
	}

}
