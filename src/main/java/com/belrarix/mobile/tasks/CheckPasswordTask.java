/*
 * Posts an empty JSON object to the server's getApps action to test the credentials typed into a
 * password dialog. doInBackground never reports through its return value; it leaves either the
 * HTTP status or a negative code in _responseCode, and a user-facing text in _message.
 * onPostExecute reads both on the UI thread, re-enables the dialog, and either toasts the message
 * or dismisses the dialog, marks the main activity online and runs the follow-up task.
 */
package com.belrarix.mobile.tasks;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.Toast;

import com.belrarix.mobile.Log;
import com.belrarix.mobile.Main;
import com.belrarix.mobile.R;
import com.belrarix.mobile.RapidSettings;
import com.belrarix.mobile.web.RapidConnection;
import com.belrarix.utils.Strings;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckPasswordTask extends AsyncTask<String, String, Boolean> {
	
	// private variables	
	private Activity _activity;
	private Dialog _dialogue;
	private Button _yesButton;
	private AsyncTask<String, String, Boolean> _yesTask;	
	// indicate if we want to check app version etc.
	private boolean _checkApp;
	/**
	 * Holds the HTTP status, or a negative code for a caught failure: -3 auth, -4 offline, -5 I/O,
	 * -6 bad URL, -7 anything else. Only 200 counts as success in onPostExecute.
	 */
	private int _responseCode;
	private String _message;

	public CheckPasswordTask(Activity activity, Dialog passwordDialog, Button yesButton, AsyncTask<String, String, Boolean> yesTask, boolean checkApp) {
		_activity = activity;
		_dialogue = passwordDialog;
		_yesButton = yesButton;
		_yesTask = yesTask;
		_checkApp = checkApp;
	}
	
	/**
	 * Both IllegalArgumentException and IllegalStateException from building or sending the request
	 * are reported as an invalid server URL.
	 */
	private void handleBadUrl(Exception ex) {
		Log.e("RapidMobild", "Error getting applications : " + ex.getMessage(), ex);
		_responseCode = -6;
		_message = _activity.getString(R.string.main_invalidurl);
	}

	@Override
	protected Boolean doInBackground(String... args) {		
		// Simply check if we can get apps			
		Log.d("RapidMobile", "CheckPasswordTask.doInBackground() called");			
		// get a response to check for apps
		String body = "An unexpected error occured";		
		try {					
			String serverUrl = RapidSettings.getServerUrl(true) + "~?action=getApps";
		
			RapidConnection.HttpResponse response = RapidConnection.getResponse(_activity, true, false, serverUrl, "{}", "application/json");	
					
			_responseCode = response.getStatusCode();			
			// With _checkApp false, any 200 passes without reading the body.
			if (_responseCode == 200 && _checkApp) {
				 body = Strings.getString(response.getContent());
				 response.close();					
			   String appId = RapidSettings.getAppId();	
			   boolean hasApp = false;
			   // If no app id is stored, the app check is skipped and the 200 alone passes.
			   if (appId != null) {				   
				    String version = RapidSettings.getVersion(); 
				    // get a json array of application - could be empty
				    JSONArray applicationsArray = new JSONArray(body);
				    // cycle through the apps
				    for (int a = 0; a < applicationsArray.length(); a++) {
				      // get the app
				      final JSONObject applicationObject = applicationsArray.getJSONObject(a);
				      // if we have a match on application id and version number
				      if (appId.equals(applicationObject.optString("id")) && (version == null || applicationObject.optString("version").equals(version))) { 				    
				        // we have an app so set this to true
				        hasApp = true;
				        // break out of the loop if we have got the app
				        break;
				      }	    	
				    }
			       // Example: the stored id is "x" and the stored version is "3", but the server
			       // lists only "x" at version "2". Nothing matches, so this throws. The generic
			       // catch then sets -7, and the auth-failure text is toasted.
			       if (!hasApp) {
			    	   throw new Exception(Main.getActivity().getResources().getString(R.string.main_authfail));
			       }
			   }				           
			} else {				
				// This branch also runs for a 200 when _checkApp is false. _message stays unset
				// then, but it is never shown for a 200.
				response.close();
				// any other status is a failure that the toast names
				if (_responseCode != 200) _message = _activity.getString(R.string.main_servererror) + _responseCode;
			}
			Log.d("RapidMobile", "CheckPasswordTask.doInBackground() response : " + _responseCode + "  " + body);
			
		} catch (RapidConnection.RapidAuthenticationException ex) {
			Log.e("RapidMobild", "Error checking password : " + ex.getMessage(), ex);
			_responseCode = -3;
			_message = ex.getMessage();	
		} catch (RapidConnection.RapidOfflineException ex) {
			Log.e("RapidMobild", "Error checking password : " + ex.getMessage(), ex);
			_responseCode = -4;
			_message = ex.getMessage();
		} catch (IOException ex) {
			Log.e("RapidMobild", "Error checking password : " + ex.getMessage(), ex);
			_responseCode = -5;
			_message = _activity.getString(R.string.main_offline);
		} catch (IllegalArgumentException ex) {
			handleBadUrl(ex);
		} catch (IllegalStateException ex) {
			handleBadUrl(ex);
		} catch (Exception ex) {
			Log.e("RapidMobild", "Error checking password : " + ex.getMessage() + " body = " + body, ex);
			_responseCode = -7;
			_message = ex.getMessage();
		}		
		// Always true; the outcome travels in _responseCode and _message instead.
		return true;
	}
	    
	@Override
	protected void onPostExecute(final Boolean result) {
		  
		Log.d("RapidMobile", "CheckPassword.onPostExecute() called");
				
		// The button and the username field are re-enabled on every outcome, so the user can retry
		// after a failure.
		_yesButton.setEnabled(true);				
		_dialogue.findViewById(R.id.password_server_username).setEnabled(true);
			
		if (_responseCode != 200) {
			Toast.makeText(_activity, _message, Toast.LENGTH_LONG).show();
		} else {
			_dialogue.dismiss();
			Main main = Main.getActivity();
			main.updateStatusBar(main.getString(R.string.main_online));			
			Main.show();
			// The follow-up task starts only after a 200. On the serial executor it queues behind
			// any other serially run tasks.
			_yesTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);		
		}
		
	}
	
}
