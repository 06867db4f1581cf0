package com.belrarix.mobile.tasks;

import android.os.AsyncTask;

import com.belrarix.mobile.Log;
import com.belrarix.mobile.Main;
import com.belrarix.mobile.R;
import com.belrarix.mobile.RapidSettings;
import com.belrarix.mobile.web.RapidConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class UploadImagesTask extends AsyncTask<String, String, Boolean> {

	// instance variables
	private Exception _exception;
	private String 	_urls;
	private String 	_successCallback;
	private String 	_errorCallback;
	private int 	_totalSize;	
	private int 	_totalUploaded;
	private Main 	_main;
	/**
	 * Set once there is work to do, so that onPostExecute only touches the status bar and waiting
	 * indicator when doInBackground has shown them.
	 */
	private boolean _gotUrls;

	public UploadImagesTask(String urls, String successCallback, String errorCallback) {
		// copy parameters
		_urls = urls;
		_successCallback = successCallback;
		_errorCallback = errorCallback;
		// set default values
		_totalSize = 0;
		_totalUploaded = 0;
		_main = Main.getActivity();
		_gotUrls = false;
	}

	@Override
	protected void onPreExecute() {
		Log.d("RapidMobile", "UploadImageTask.onPreExecute() called");
	}

	@Override
	protected Boolean doInBackground(String... params) {
		
		// A null or empty list skips all work and leaves _exception null, so the success callback
		// still runs but the status bar is left alone.
		if (_urls != null && _urls.length() > 0) {
			
			_gotUrls = true;
			
			try {

				_main.showStatusBar("Uploading");
				_main.showWaiting();

				String appId = RapidSettings.getAppId();

				String[] urls = _urls.split(",");

				List<File> files = new ArrayList<File>();

				File file;

				String name;

				int q;

				for (String u : urls) {

					if (u.startsWith("http://images")) {

						name = u.substring(u.lastIndexOf("/") + 1);

						q = name.indexOf("?");

						if (q > 0) name = name.substring(0, name.indexOf("?"));

						file = new File(Main.getFileRoot() + "_images/" + name);

						if (file.exists()) {

							files.add(file);

							// The summed size is the denominator for the percentage that the
							// progress callback computes.
							_totalSize += file.length();

						} else {

							Log.e("Image file " + file + " not found for upload");

						}

					} else {

						Log.d("Image url " + u + " not suitable for upload");

					}

				}

				FileInputStream inputStream;

				String serverUrl;

				for (File f : files) {

					inputStream = new FileInputStream(f);

					serverUrl = RapidSettings.getServerUrl(true) + "~?a=" + appId + "&action=uploadImage&name=" + f.getName();

					Log.d("RapidMobile", "Uploading to " + serverUrl);

					RapidConnection.ProgressCallback progressCallback = new RapidConnection.ProgressCallback() {
						@Override
						public void onWrite(long bytes) {
							_totalUploaded += bytes;
							// The uploaded count runs across all files. With files of 500 and 1500
							// bytes the total is 2000, so 1024 bytes written gives 51 %.
							int progress = (int)((float)_totalUploaded / _totalSize * 100.0f);
							onProgressUpdate("Uploading " + progress + " %");
						}
					};

					// allowOffline is true. This overload also passes throwException true, so an
					// authentication failure additionally opens the settings screen.
					RapidConnection.HttpResponse response = RapidConnection.getResponse(_main, serverUrl, null, inputStream, progressCallback, "image/jpeg", true);

					int responseCode = response.getStatusCode();

					response.close();

					// A non-200 status ends the loop through the catch below. Files sent earlier
					// stay uploaded and later files are not sent.
					if (responseCode != 200) throw new IOException("Failed to upload. Response code was " + response.getStatusCode());

				}

			} catch (RapidConnection.RapidAuthenticationException rae) {

				_exception = rae;

			} catch (RapidConnection.RapidOfflineException roe) {

				_exception = roe;

			} catch (FileNotFoundException fnfe) {

				_exception = fnfe;

			} catch (IOException ioe) {

				_exception = ioe;

			}

		}

		// The result is always true, so onPostExecute goes by _exception, not by this value.
		return true;
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		_main.showStatusBar(progress[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {

		String status;
		
		// if the exception is null - finished successfully
		if (_exception == null) {

			Log.d("RapidMobile", "Uploading was successful");

			if (_successCallback != null) _main.getRapidView().runJavaScript(_successCallback + "($.Event('success'));");

			status = "Upload complete";

		} else {

			if (_exception instanceof URISyntaxException) {
				status = "Server url is not valid";
			} else if (_exception instanceof RapidConnection.RapidAuthenticationException) {
				status = _main.getString(R.string.main_authfail);
			} else if (_exception instanceof RapidConnection.RapidOfflineException) {
				status = _main.getString(R.string.main_offline);
			} else {
				status = _exception.getMessage();
			}
			
			Log.e("RapidMobile", "Uploading not successful : " + _exception.getMessage(), _exception);
			
			// escape the status so it can be placed safely inside a single-quoted JavaScript string
			String jsStatus = status == null ? null : status.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
			
			// The error callback receives an event, an empty object, 1 and the escaped status
			// text.
			if (_errorCallback != null) _main.getRapidView().runJavaScript(_errorCallback + "($.Event('error'),{},1,'" + jsStatus + "');");

		}

		if (_gotUrls) {
			
			_main.showStatusBar(status);

			_main.hideWaiting();
			
		}

	}

}
