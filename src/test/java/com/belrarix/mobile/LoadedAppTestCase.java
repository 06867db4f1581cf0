package com.belrarix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.belrarix.mobile.web.RapidJavaScript;

import org.robolectric.android.controller.ActivityController;

/**
 * Runs each test with the demo app downloaded from the stand-in and loaded in Main's web view, and
 * calls the page bridge as the WebView would.
 */
public abstract class LoadedAppTestCase extends AppTestCase {

	protected ActivityController<Main> controller;
	protected Main main;
	protected WebView webView;
	protected RapidJavaScript bridge;

	protected void openDemo() throws Exception {
		startServer();
		RapidSettings.setFirstRun(false);
		ApplicationsListAdapter.setOpenApp("demo", "2", false);
		controller = launchMain();
		main = controller.get();
		webView = main.findViewById(R.id.main_rapid_view);
		waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
		bridge = (RapidJavaScript) shadowOf(webView).getJavascriptInterface("_rapidmobile");
	}

	// the JavaScript that Main last handed the web view
	protected String lastJavaScript() {
		return String.valueOf(shadowOf(webView).getLastLoadedUrl());
	}

}
