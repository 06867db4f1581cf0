/*
 * Checks RapidSettings against the app's RapidMobile shared preferences. Credentials written
 * through the setters must not appear as plain text in the stored entries, yet must read back
 * unchanged through the getters. A per-app password duration decides whether the password is kept
 * in storage or only in memory, and how long it lasts. Private static fields are set by name
 * through setStatic, so renaming them breaks these tests.
 */
package com.belrarix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

// Stored credentials are encrypted, and the settings rules that the app rests on.
public class RapidSettingsTest extends AppTestCase {

	@Test
	public void credentialsAreStoredEncryptedAndReadBack() {
		RapidSettings.setServerUsername("bob");
		RapidSettings.setServerPassword("s3cret");
		// The stored value is read straight from the preferences, bypassing the getter, so the
		// check sees what was actually persisted.
		String stored = app.getSharedPreferences("RapidMobile", Context.MODE_PRIVATE).getString(RapidSettings.SERVER_PASSWORD, null);
		assertFalse(stored.contains("s3cret"));
		assertFalse(app.getSharedPreferences("RapidMobile", Context.MODE_PRIVATE).getString(RapidSettings.SERVER_USERNAME, null).contains("bob"));
		assertEquals("s3cret", RapidSettings.getServerPassword());
		assertEquals("bob", RapidSettings.getServerUsername());
	}

	@Test
	public void aSavedStringIsKeptWhenNoneAreSavedYet() {
		RapidSettings.setSavedString("fileName", "a.jpg");
		assertEquals("a.jpg", RapidSettings.getSavedString("fileName"));
	}

	@Test
	public void updatePasswordDurationTakesANumberFromDetailsAndIgnoresText() throws Exception {
		// The trailing separator matters: the files root and the details file below must resolve
		// to the same demo directory.
		setStatic(Main.class, "_fileRoot", app.getFilesDir() + File.separator);
		File details = new File(app.getFilesDir(), "demo/details.txt");
		details.getParentFile().mkdirs();
		RapidSettings.setAppId("demo");
		RapidSettings.setSettingsApplications("[{\"id\":\"demo\",\"title\":\"Demo\",\"version\":\"1\"}]");

		// The eighth line carries the duration. The text soon is not a number and gives -1, while
		// 15 in the next write gives 15.
		Files.write(details.toPath(), "demo\n1\nDemo\n\n\n\nwhite\nsoon\n".getBytes());
		RapidSettings.updatePasswordDuration();
		assertEquals(-1, RapidSettings.getAppStorePasswordDuration("demo"));

		Files.write(details.toPath(), "demo\n1\nDemo\n\n\n\nwhite\n15\n".getBytes());
		RapidSettings.updatePasswordDuration();
		assertEquals(15, RapidSettings.getAppStorePasswordDuration("demo"));
	}

	@Test
	public void withADurationThePasswordIsKeptInMemoryOnlyAndExpires() throws Exception {
		RapidSettings.setServerPassword("pw");
		// With durations 30 and 1 and one app without any, the overall duration comes out as 1,
		// and the app without one does not pull it to zero.
		RapidSettings.setSettingsApplications("[{\"id\":\"a\",\"storePasswordDuration\":30},{\"id\":\"b\",\"storePasswordDuration\":1},{\"id\":\"c\"}]");
		assertEquals(1, RapidSettings.getAllAppStorePasswordDuration());
		// Once a duration applies, setting the password again keeps it in memory only, so the
		// preference entry reads null.
		RapidSettings.setServerPassword("pw");
		assertTrue(app.getSharedPreferences("RapidMobile", Context.MODE_PRIVATE).getString(RapidSettings.SERVER_PASSWORD, null) == null);
		assertEquals("pw", RapidSettings.getServerPassword());

		RapidSettings.setServerPasswordAge(false);
		assertTrue(RapidSettings.testPasswordAge());
		// Backdating the age by 62000 ms pushes it past the duration of 1. The age test then fails
		// and the in-memory password is cleared to an empty string.
		setStatic(RapidSettings.class, "_passwordAge", System.currentTimeMillis() - 62000);
		assertFalse(RapidSettings.testPasswordAge());
		assertEquals("", RapidSettings.getServerPassword());
	}

}
