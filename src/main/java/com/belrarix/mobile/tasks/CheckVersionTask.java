package com.belrarix.mobile.tasks;

import android.os.AsyncTask;

import com.belrarix.mobile.Log;
import com.belrarix.mobile.Main;
import com.belrarix.mobile.R;
import com.belrarix.mobile.RapidSettings;
import com.belrarix.mobile.dialogues.UpdateDialogue;
import com.belrarix.mobile.web.RapidConnection;
import com.belrarix.utils.Strings;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the latest version of the stored app and offers an update when it differs
 * from the installed one. Does nothing when offline or when no app id is stored.
 */
public class CheckVersionTask extends AsyncTask<String, String, Boolean> {
	
	// private fields
	
	private Main _main;
	private String _appId;
	private String _version;
	
	// class constructor
	
	public CheckVersionTask(Main main) {
		// set main activity
		_main = main;
	}
	
	// public methods
	
	@Override
	protected Boolean doInBackground(String... args) {
		
		Log.d("RapidMobile", "CheckVersionTask.doInBackground() called");
		
		// if we are online
		if (RapidSettings.getOnline()) {		
				
			// Simply check if we can get a version			
			
			Log.d("RapidMobile", "Checking version");
		
			String body = "An unexpected error occured";
			
			try {
									
			   _appId = RapidSettings.getAppId();
			
			   if (_appId != null) {

				 // take a couple of seconds just to finish previous activities
				 Thread.sleep(3000);

				 publishProgress(_main.getString(R.string.update_check), "true");

				 String serverUrl = RapidSettings.getServerUrl(true) + "~?a=" + _appId + "&action=checkVersion";
						
				 RapidConnection.HttpResponse response = RapidConnection.getResponse(_main, true, serverUrl, "{}", "application/json");
		
				 int responseCode = response.getStatusCode();

				 // as we ae expecting some content get it
				 if (response.getContentLength() > 0) body = Strings.getString(response.getContent());					
						
				 // if this is ok read the version
				 if (responseCode == 200) {

				   response.close();

				   JSONObject jsonObject = new JSONObject(body);

				   // null when the key is absent, so onPostExecute then shows nothing.
				   _version = jsonObject.optString("version", null);

				   return true;

				 }
				 else {

				   // release the progress field
				   publishProgress("Error checking version, response was " + responseCode + " : " + body, "false");						

				   response.close();

				 }
			   }

			} catch (JSONException ex) {
				
				Log.e("RapidMobild", "Error checking version : JSONException " + ex.getMessage() + " body = " + body, ex);	
				publishProgress(_main.getString(R.string.main_invalidresponse), "false");
				
			} catch (RapidConnection.RapidOfflineException ex) {		 	
			 	
				Log.e("RapidMobild", "Error checking version : RapidOfflineException " + ex.getMessage() + " body = " + body, ex);	
				publishProgress(_main.getString(R.string.main_offline), "false");
				// Going offline mid-check restarts the connection polling.
				_main.startCheckingConnection();
				
			} catch (RapidConnection.RapidAuthenticationException ex) {		 	
			 	
				Log.e("RapidMobild", "Error checking version : RapidAuthenticationException " + ex.getMessage() + " body = " + body, ex);		 	
				publishProgress(_main.getString(R.string.main_authfail), "false");
				
			} catch (Exception ex) {
				
				Log.e("RapidMobile", "Error checking version : " + ex.getMessage() + " body = " + body, ex);
				publishProgress("Error checking version : " + ex.getMessage(), "false");
				
			}

		}
		
		// Also returned when offline or when no app id is stored. onPostExecute still records the
		// check time.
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
	protected void onPostExecute(final Boolean result) {

		Log.d("RapidMobile-AsyncTask", "CheckVersionTask.onPostExecute() called");
		
		// Stamped whatever the outcome, so CheckOnlineTask's 2-hour gate also holds after a failed
		// check.
		_main.setLastVersionCheckTime(new Date().getTime());
		_main.hideWaiting();
			
		// we got a valid response from the server
		if (result && _version != null) {
			
			// get the installed version;
			String installedVersion = RapidSettings.getAppVersion(_appId);
	
			// if the installed version is the current one
			if (_version.equals(installedVersion)) {
				
				// no longer unknown
				_main.updateStatusBar(_main.getString(R.string.main_online));
				
			} 
			else {
				
				RapidSettings.getAppTitle(_appId);
			
				// prompt to update app
				UpdateDialogue dialogue = new UpdateDialogue();
				
				// the dialogue fails if the app has been looked at but the user has since left
				// the sensible solution seems to be just to carry on e.g. the check will happen again in 2 hours time.
				try {
					dialogue.show(_main.getFragmentManager(), "RapidMobile.Update");
				} catch (Exception ex) {}

			}
		}
		
	}
	
}
