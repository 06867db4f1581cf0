package com.belrarix.mobile.web;

import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrarix.mobile.Log;
import com.belrarix.mobile.Main;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class OfflineWebViewClient extends WebViewClient {

	private Main	_main;

	public OfflineWebViewClient(Main main) {
		_main = main;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		if (url != null && url.startsWith("http://images/")) {

			if (url.contains("?")) url = url.substring(0, url.indexOf("?"));

			String mimeType = RapidConnection.getMimeType(url);

			String imageUrl = Main.getFileRoot() + "_images" + url.substring(13);

			File imageFile = new File(imageUrl);

			if (isInsideFolder(new File(Main.getFileRoot() + "_images"), imageFile) && imageFile.exists()) {

				Log.d("RapidMobile", "Returning " + url);

				FileInputStream imageStream;

				try {
					imageStream = new FileInputStream(imageFile);

					WebResourceResponse response = new WebResourceResponse(mimeType, "UTF-8", imageStream);

					Map<String, String> headers = new HashMap<String, String>();

					// The wildcard allows pages of any origin to read the image.
					headers.put("Access-Control-Allow-Origin", "*");

					response.setResponseHeaders(headers);

					return response;

				} catch (FileNotFoundException e) {
					Log.e("RapidMobile", "image file " + url + " error : " + e.getMessage());
				}

			} else {

				Log.d("RapidMobile", "image file " + url + " not found");

			}
		}
		// Null hands the request back to the WebView. This also covers missing files and streams
		// that fail to open.
		return null;
	}

	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			// The trailing separator stops a sibling folder such as "_images2" from matching the
			// "_images" prefix.
			if (!folderPath.endsWith(File.separator)) folderPath += File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			// A path that can't be resolved counts as outside the folder, so it is not served.
			return false;
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		Log.d("RapidMobile", "OfflineWebViewClient.onReceivedError() : code " + errorCode + ", " + description + ", from " + failingUrl);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
		Log.d("RapidMobile", "OfflineWebViewClient.onReceivedHttpAuthRequest()");
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);

		Log.d("RapidMobile", "OfflineWebViewClient.onPageFinished() - url = " + url);

		// update the back button visibility
		_main.updateBack();

		// stop location updates by default
		_main.stopLocationUpdates(true);

		// run the resume javascript
		_main.runResumeJavaScript("OfflineWebViewClient");

		// trap about:blank being shown and reload the app
		if ("about:blank".equals(url)) {

			Log.d("RapidMobile", "about:blank detected in onPageFinished - reloading app");

			// reload the app
			_main.loadApp();

		}

	}

}
