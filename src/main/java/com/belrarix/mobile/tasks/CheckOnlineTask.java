package com.belrarix.mobile.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.belrarix.mobile.Log;
import com.belrarix.mobile.Main;
import com.belrarix.mobile.R;
import com.belrarix.mobile.RapidSettings;
import com.belrarix.mobile.Settings;
import com.belrarix.mobile.web.RapidConnection;

import java.net.URISyntaxException;
import java.util.Date;
import java.util.Random;

/**
 * Polls the server every 10 seconds until it answers 200, which gives true, or until a URL or
 * authentication error stops polling, which gives false with _exception set.
 */
public class CheckOnlineTask extends AsyncTask<String, String, Boolean> {
	
	// private fields
	
	private Main _main;
	private boolean _cancelled;
	private Exception _exception;
	
	// class constructor
	
	public CheckOnlineTask(Main main) {
		// set main activity
		_main = main;
	}
	
	// public methods
	
	public void cancel() {		
		// Interrupts the worker thread if it is sleeping. The flag below also stops the loop when
		// the interrupt arrives outside the sleep.
		super.cancel(true);
		_cancelled = true;
	}
	
	@Override
    protected void onCancelled() {
        super.onCancelled();
        this._cancelled = true;
    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
        this._cancelled = true;
    }
      
	@Override
	protected Boolean doInBackground(String... args) {	
		
		Log.d("RapidMobile", "CheckOnlineTask.doInBackground() called");
		
		// Only cancellation, a 200 answer or one of the stopping exceptions below ends this loop.
		// Non-200 codes and other failures fall through to the sleep and a retry.
		while (!_cancelled) {

			Log.d("RapidMobile", "Checking connection");

			ConnectivityManager connMgr = (ConnectivityManager) _main.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			boolean connected = networkInfo != null && networkInfo.isConnectedOrConnecting();

			if (connected) {

				try {

					// show that we are checking
					publishProgress(_main.getString(R.string.main_checking), "true");

					// Makes each request URL different, e.g. online.htm?r=4821, so a cached copy
					// of the page is not reused.
					String randomNumber = Integer.toString(new Random().nextInt(99999999));

					String serverUrl = RapidSettings.getServerUrl(true) + "online.htm?r=" + randomNumber;
					
					RapidConnection.HttpResponse response = RapidConnection.getResponse(_main, serverUrl, true);

					int responseCode = response.getStatusCode();

					response.close();
					
		            // if this is ok we are online
		            if (responseCode == 200) {
		            	
		            	// it is online
		            	return true;
		            	
		            }

				} catch (Exception ex) {
					
					// stop checking for certain types of error
					if (ex instanceof RapidConnection.RapidAuthenticationException || ex instanceof URISyntaxException || ex instanceof IllegalArgumentException  || ex instanceof IllegalStateException) {
						
						// Kept so onPostExecute can pick a matching message and open the settings
						// screen.
						_exception = ex;
						
						// returning false will stop the loop
						return false;
						
					}
					else {
						
						// it's an "error" in so much as we failed to access the server, but that's just because there isn't one, so....				
						Log.e("RapidMobile", "CheckOnlineTask.doInBackground() error : " + ex.getMessage(), ex);					
						publishProgress(_main.getString(R.string.main_offline), "false");
						
					}				
					
				}

			}
			// no data connection
			else {

				// this is still a valid condition as we may be offline getting an update
				publishProgress(_main.getString(R.string.main_nodata), "false");

			}
			
			try {

				// wait before checking again
				Thread.sleep(RapidSettings.RECONNECTION_WAIT);

			} catch (InterruptedException ex) {

				// hopefully this will only happen when we intentionally want to cancel
				Log.e("RapidMobile", "CheckOnlineTask.doInBackground() error : " + ex.getMessage(), ex);	
				// cancel(true) is the expected source of the interrupt. Setting the flag ends the
				// loop on its next test.
				_cancelled = true;

			}
		}
		
		// Reached only after cancellation. AsyncTask then calls onCancelled instead of
		// onPostExecute.
		return false;
		
	}
	
	@Override
	protected void onProgressUpdate(String... progress) {

		_main.updateStatusBar(progress[0]);

		if (Boolean.parseBoolean(progress[1])) {

			_main.showWaiting();

		} else {

			_main.hideWaiting();

		}
	}

	@Override
	protected void onPostExecute(final Boolean isOnline) {

		Log.d("RapidMobile-AsyncTask", "CheckOnlineTask.onPostExecute() called");

		_main.hideWaiting();

		if (isOnline) {

			RapidSettings.setOnline(true);

			_main.updateStatusBar(_main.getString(R.string.main_online));

			// Starts a version check only if checks are enabled and the last one was over 2 hours
			// ago, i.e. more than 7,200,000 ms.
			if (RapidSettings.getCheckForUpdates() && (new Date().getTime() - _main.getLastVersionCheckTime() > RapidSettings.VERSIONCHECK_WAIT)) {

				new CheckVersionTask(_main).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}

		} 
		else {

			RapidSettings.setOnline(false);

			// A null here means the loop ended without a stopping error.
			if (_exception == null) {

				_main.updateStatusBar(_main.getString(R.string.main_offline));

			} else {

				String invalidUrl = _main.getString(R.string.main_invalidurl);
				String authFail = _main.getString(R.string.main_authfail);
				
				// redirect to the settings page
				String message = "An unspecified error occured";				
				// URL-shaped failures map to the invalid URL text and authentication to the auth
				// failure text. Anything else keeps the generic text.
				if (_exception instanceof URISyntaxException || _exception instanceof IllegalArgumentException  || _exception instanceof IllegalStateException) {
					message = invalidUrl;
				} else if (_exception instanceof RapidConnection.RapidAuthenticationException) {
					message = authFail;
				}
								
				RapidSettings.setSettingsMessage(message);
				
				_exception = null;
				
				// go to settings activity
				Intent settingsIntent = new Intent(_main, Settings.class);
				_main.startActivity(settingsIntent);							

			}

		}

	}
	
}
