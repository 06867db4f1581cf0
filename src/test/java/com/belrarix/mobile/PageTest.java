/*
 * Exercises Main with the demo app loaded: the sliding status bar driven by touches and messages,
 * the back key against the web view's history, and saving and restoring the page across stop and
 * resume. It also covers the answers and actions of the page bridge. Touches are dispatched as
 * built MotionEvents, and the status bar's state is read from its top margin, where minus its
 * height means hidden and 0 means shown. Other apps are opened only once handler activities are
 * registered for their intents.
 */
package com.belrarix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrarix.mobile.web.RapidConnection;

import java.net.InetAddress;
import java.net.ServerSocket;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

// The status bar and back key, page state, the page bridge and other apps.
public class PageTest extends LoadedAppTestCase {

	private int topMargin() {
		return ((LinearLayout.LayoutParams) main.findViewById(R.id.main_status_layout).getLayoutParams()).topMargin;
	}

	/**
	 * Builds a single-pointer event at x 10 and the given y; with no view the activity dispatches
	 * it, so the drag handling sees it as it would a real touch.
	 */
	private void touch(View view, int action, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
		if (view == null) main.dispatchTouchEvent(event); else view.dispatchTouchEvent(event);
	}

	@Test
	public void theStatusBarHidesDragsShowsMessagesAndOpensSettings() throws Exception {
		openDemo();
		int height = main.findViewById(R.id.main_status_layout).getMeasuredHeight();
		assertTrue(height > 0);
		// Gaining focus starts the hiding; after a second the margin is minus the bar's height.
		main.onWindowFocusChanged(true);
		idleFor(1);
		assertEquals(-height, topMargin());

		// Dragging down by the bar's height from near the top pulls it fully into view, margin 0.
		touch(null, MotionEvent.ACTION_DOWN, 2);
		touch(null, MotionEvent.ACTION_MOVE, 2 + height);
		touch(null, MotionEvent.ACTION_UP, 2 + height);
		assertEquals(0, topMargin());
		// Dragging back up to half its height and releasing lets it slide away again after a
		// second.
		touch(null, MotionEvent.ACTION_DOWN, height + 2);
		touch(null, MotionEvent.ACTION_MOVE, height / 2);
		touch(null, MotionEvent.ACTION_UP, height / 2);
		idleFor(1);
		assertEquals(-height, topMargin());

		// A message from the page shows the bar again with its text.
		bridge.showMessage("Saved");
		idle();
		assertEquals(0, topMargin());
		assertEquals("Saved", ((TextView) main.findViewById(R.id.main_status_text)).getText().toString());

		View settingsButton = main.findViewById(R.id.main_status_settings_image);
		touch(settingsButton, MotionEvent.ACTION_DOWN, 1);
		touch(settingsButton, MotionEvent.ACTION_UP, 1);
		assertEquals(Settings.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void backGoesBackInHistoryUnlessDisabledThenASecondPressExits() throws Exception {
		openDemo();
		// Two finished pages and two history entries give the web view somewhere to go back to, so
		// the first press goes back once and does not finish.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1:8888/");
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1:8888/?p=P2");
		shadowOf(webView).pushEntryToHistory("http://127.0.0.1:8888/");
		shadowOf(webView).pushEntryToHistory("http://127.0.0.1:8888/?p=P2");
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(main.isFinishing());

		// With back disabled, the press neither goes back nor finishes but shows the toast; the
		// next press finishes.
		bridge.disableBackButton();
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertEquals(main.getString(R.string.main_backpressed), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		// the pause after the toast still stops the local server
		controller.pause();
		// Binding the port succeeds only if the local server has released it; the socket is closed
		// at once.
		new ServerSocket(8888, 1, InetAddress.getByName("127.0.0.1")).close();
	}

	@Test
	public void thePageIsSavedOnStopAndAResumeRunsTheResumeEventThenQueuedJavaScriptOnce() throws Exception {
		openDemo();
		// The saved page is the body wrapped in a doctype and an html element.
		bridge.savePage("<body>typed</body>");
		assertEquals("<!DOCTYPE html encoding=\"utf-8\"><html><body>typed</body></html>", RapidSettings.getSavedHtml());

		webView.loadUrl("http://127.0.0.1:8888/?p=P2");
		// Stopping records the current URL and asks the page, through JavaScript, to save itself.
		controller.pause().stop();
		assertEquals("http://127.0.0.1:8888/?p=P2", RapidSettings.getSavedUrl());
		assertTrue(lastJavaScript().contains("_rapidmobile.savePage($(\"html\").html())"));

		controller.restart().resume();
		// The camera permission lets addBarcode start the scanner, whose outputs extra is handed
		// back in the result along with the scanned data 42.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		bridge.addBarcode("[{\"f\":\"setData_T1\",\"id\":\"T1\"}]");
		Intent scanner = shadowOf(main).peekNextStartedActivity();
		controller.pause().stop();

		Intent scan = new Intent().putExtra("outputs", scanner.getStringExtra("outputs")).putExtra("data", "42");
		shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, scan);
		controller.restart().resume();
		idle();
		// The result becomes a call to the named setter with the barcode as a single row.
		assertEquals("javascript: setData_T1($.Event('SendBarcode'),'T1','',null,{fields:['barcode'],rows:[['42']]},true);", lastJavaScript());
		// A further pause and resume runs the resume event, not the barcode call again.
		controller.pause().resume();
		idle();
		assertTrue(lastJavaScript().contains("Event_resume_"));
	}

	@Test
	public void aSavedPageOnTheServerOpensOnTheLocalServer() throws Exception {
		openDemo();
		// A saved URL on the remote server is reloaded with the local server as base, keeping its
		// path and query.
		RapidSettings.setSavedUrl(RapidSettings.getServerUrl(true) + "~?a=demo&p=P2");
		main.loadApp();
		assertEquals("http://127.0.0.1:8888/~?a=demo&p=P2", shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
	}

	@Test
	public void theBridgeAnswersThePage() throws Exception {
		openDemo();
		waitFor(RapidSettings::getOnline);
		assertEquals("2.5.0.8", bridge.getClientVersion());
		assertTrue(bridge.isOnline());
		assertEquals(3, bridge.getVersion());
		assertTrue(bridge.isMultiThreaded());
		// The user name drops a domain before a backslash and anything from the @ on, so both
		// forms give the same name.
		RapidSettings.setServerUsername("CORP\\bob");
		assertEquals("bob", bridge.getUserName());
		RapidSettings.setServerUsername("bob@corp.test");
		assertEquals("bob", bridge.getUserName());

		// A client is put in place first, so logout can be seen to clear it, along with the stored
		// user name and password, before Main finishes.
		setStatic(RapidConnection.class, "_httpClient", new OkHttpClient());
		bridge.logout();
		assertNull(getStatic(RapidConnection.class, "_httpClient"));
		assertEquals("", RapidSettings.getServerUsername());
		assertEquals("", RapidSettings.getServerPassword());
		assertTrue(main.isFinishing());
	}

	@Test
	public void closeFinishesTheApp() throws Exception {
		openDemo();
		bridge.close();
		assertTrue(main.isFinishing());
	}

	/**
	 * Registers an activity that handles the action, with the default category and, when given, a
	 * data scheme.
	 */
	private void handle(String action, String scheme, String packageName) {
		ComponentName component = new ComponentName(packageName, packageName + ".Handler");
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) filter.addDataScheme(scheme);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	@Test
	public void otherAppsOpenOnlyWhereAHandlerIsInstalled() throws Exception {
		openDemo();
		// With no handler installed, none of these calls starts an activity.
		bridge.openPhone("0123");
		bridge.openSMS("0123", "hi");
		bridge.openURL("https://example.com/track?id=17");
		bridge.navigateTo(51.5, -0.1, null, "w");
		assertNull(shadowOf(main).getNextStartedActivity());

		handle(Intent.ACTION_DIAL, null, "test.dialer");
		handle(Intent.ACTION_SENDTO, "smsto", "test.sms");
		handle(Intent.ACTION_VIEW, "https", "test.browser");
		handle(Intent.ACTION_VIEW, "google.navigation", "com.google.android.apps.maps");
		// Once handlers exist, each call starts an intent: dial with a tel URI, sendto with the
		// body as sms_body, view for the URL, and a navigation URI with the coordinates and mode.
		bridge.openPhone("0123");
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:0123", intent.getDataString());
		bridge.openSMS("0123", "hi");
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals("smsto:0123", intent.getDataString());
		assertEquals("hi", intent.getStringExtra("sms_body"));
		bridge.openURL("https://example.com/track?id=17");
		assertEquals("https://example.com/track?id=17", shadowOf(main).getNextStartedActivity().getDataString());
		bridge.navigateTo(51.5, -0.1, null, "w");
		assertEquals("google.navigation:q=51.5,-0.1&mode=w", shadowOf(main).getNextStartedActivity().getDataString());
		// Email goes through a chooser whose inner intent carries the subject.
		bridge.openEmail("a@b.test", "Subject", "Body");
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
		assertEquals("Subject", ((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
	}

}
