/*
 * Checks the log file written under external storage and the custom-font text view. Without
 * debug.txt, Log.e writes no file but still records the last error. Once the log's cached state is
 * cleared and debug.txt holds a level, lines up to that level are written. The loading text's font
 * is loaded from assets, and a missing font shows its path in the text.
 */
package com.belrarix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;

// The log file and the custom font text.
public class LogAndFontTest extends AppTestCase {

	@Test
	public void withALevelInDebugTxtLinesUpToItAreWrittenAndErrorsAreKept() throws Exception {
		File log = new File(Environment.getExternalStorageDirectory(), "RapidMobileLog.txt");
		Log.e("first failure");
		assertFalse(log.exists());
		assertEquals("first failure", RapidSettings.getLastError());

		setStatic(Log.class, "_log", null);
		Files.write(new File(Environment.getExternalStorageDirectory(), "debug.txt").toPath(), "3\n".getBytes());
		// At level 3 the debug line is written and the verbose one is not, while the error is
		// written with its cause and kept as the last error.
		Log.d("Test", "debug line");
		Log.v("Test", "verbose line");
		Log.e("Test", "second failure", new IllegalStateException("cause"));
		String written = new String(Files.readAllBytes(log.toPath()));
		assertTrue(written.contains("DEBUG [Test]:debug line"));
		assertFalse(written.contains("verbose line"));
		assertTrue(written.contains("ERROR [Test]:second failure") && written.contains("IllegalStateException: cause"));
		assertEquals("second failure", RapidSettings.getLastError());
	}

	@Test
	public void theLoadingTextDrawsInItsFontAndAMissingFontShowsItsPathAndError() {
		Main main = launchMain().get();
		assertNotEquals(Typeface.DEFAULT, ((TextView) main.findViewById(R.id.main_loading_text)).getTypeface());
		// A view built with a font asset that does not exist shows that path, followed by a space
		// and the error.
		TextView missing = new TextViewCustomFont(main, Robolectric.buildAttributeSet().addAttribute(R.attr.fontAsset, "fonts/missing.ttf").build());
		assertTrue(missing.getText().toString().startsWith("fonts/missing.ttf "));
	}

}
