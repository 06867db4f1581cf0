/*
 * Asks the server's getApps action for the list of applications and hands the outcome to a
 * PostGetApplications callback on the UI thread. doInBackground stores the status or a negative
 * error code, a message, and on a 200 the parsed JSON array; the getters expose these fields.
 * onPostExecute maps the code to pass or fail with a chosen text, then calls done.
 */
package com.belrarix.mobile.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.belrarix.mobile.Log;
import com.belrarix.mobile.R;
import com.belrarix.mobile.RapidSettings;
import com.belrarix.mobile.web.RapidConnection;
import com.belrarix.utils.Strings;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public class GetApplicationsTask extends AsyncTask<String, String, Boolean> {
	
	/**
	 * On success the task calls pass then done; on failure it calls fail then done.
	 */
	public interface PostGetApplications {
		
		public void pass(JSONArray jsonApplications);
		
		public void fail(String failMessage);
		
		public void done();
		
	}
	
	// private fields
	
	private Activity _activity;
	private PostGetApplications _postGetApplications;
	/**
	 * Holds the HTTP status, or -1 for an unparseable body, -3 auth, -4 offline, -5 I/O, -6 bad
	 * URL, -7 other.
	 */
	private int _responseCode;
	private String _message;
	private JSONArray _jsonApplications;

	// public methods
	
	public GetApplicationsTask(Activity activity, PostGetApplications postGetApplications) {
		_activity = activity;
		_postGetApplications = postGetApplications;
	}

	/**
	 * Until doInBackground assigns the fields, these getters return 0 and null.
	 */
	public int getResponseCode() {
		return _responseCode;
	}

	public String getMessage() {
		return _message;
	}

	public JSONArray getJSONApplications() {
		return _jsonApplications;
	}
	
	private void handleBadUrl(Exception ex) {
		Log.e("RapidMobild", "Error getting applications : " + ex.getMessage(), ex);
		_responseCode = -6;
		_message = _activity.getString(R.string.main_invalidurl);
	}
	
	@Override
	protected Boolean doInBackground(String... args) {
		
		Log.d("RapidMobile", "GetApplicationsTask.doInBackground() called");
		
		String body = "An unexpected error occured";
		
		try {
			
			String serverUrl = RapidSettings.getServerUrl(true) + "~?action=getApps";
			
			RapidConnection.HttpResponse response = RapidConnection.getResponse(_activity, true, serverUrl, "{\"test\":true}", "application/json");
			
			_responseCode = response.getStatusCode();

			// as we ae expecting some content get it
			body = Strings.getString(response.getContent());
			
			Log.d("RapidMobile", "GetApplicationsTask.doInBackground() response : " + _responseCode + "  " + body);		
			
			// create the apps array
			if (_responseCode == 200 && body != null) {
				// A 200 whose body is not a JSON array throws JSONException, which is reported as
				// -1 with the invalid-response text.
				_jsonApplications = new JSONArray(body);
			} else {
				// For a non-200 the raw body becomes the message, used as the suffix for a 500 or
				// as the text of the default fail.
				_message = body;
			}
			
			response.close();
			
		} catch (JSONException ex) {
			
			Log.e("RapidMobild", "Error getting applications : " + ex.getMessage() + " body = " + body, ex);	
			_responseCode = -1;
			_message = _activity.getString(R.string.main_invalidresponse);
			
		} catch (RapidConnection.RapidAuthenticationException ex) {		 	
		 	
			Log.e("RapidMobild", "Error getting applications : " + ex.getMessage(), ex);		 		
			_responseCode = -3;
			_message = ex.getMessage();
				
		} catch (RapidConnection.RapidOfflineException ex) {		 	
		 	
			Log.e("RapidMobild", "Error getting applications : " + ex.getMessage(), ex);		 		
			_responseCode = -4;
			_message = ex.getMessage();
				
		} catch (IOException ex) {		
			
			Log.e("RapidMobild", "Error getting applications : " + ex.getMessage(), ex);		 		
			_responseCode = -5;
			_message = _activity.getString(R.string.main_offline);
			
		} catch (IllegalArgumentException ex) {		
			
			handleBadUrl(ex);
			
		} catch (IllegalStateException ex) {		
			
			handleBadUrl(ex);
			
		} catch (Exception ex) {
			
			Log.e("RapidMobild", "Error getting applications : " + ex.getMessage() + " body = " + body, ex);	
			_responseCode = -7;
			_message = ex.getMessage();
			
		}

		return true;
		
	}

	@Override
	protected void onPostExecute(final Boolean success) {		
		
		Log.d("RapidMobile", "GetApplicationsTask.onPostExecute() called");
		
		try {

			// Example: a 503 is not listed, so it takes the default case and fails with the body
			// text. Negative codes also land there, each with the message its catch set.
			switch (_responseCode) {

			  case 200 : {
			
			  	JSONArray jsonApplications = getJSONApplications();
			
			  	// The array is saved as a string in settings before the callback sees it.
			  	RapidSettings.setSettingsApplications(jsonApplications.toString());			
			
			  	_postGetApplications.pass(jsonApplications);
			
			  	break;
			  }
			
			  // if we were unauthorised we need to stop whatever we were doing
			  case 401 : 
			  case 404 :		
			
			  	_postGetApplications.fail(_activity.getString(R.string.main_notrapid));
			
			  	break;
			
			  // if we had a server error or similar let 'em know
			  case 500 : 
			
			  	_postGetApplications.fail(_activity.getString(R.string.main_servererror) + _message);			
			
			  	break;
			
			  case 502 : 
			  case 504 :
			
			  	_postGetApplications.fail(_activity.getString(R.string.main_offline));
			
			  	break;
			  	
			  // if we had any weird html response like a login page, let 'em know
			  case 301 : 
			  case 302 : 
			
			  	_postGetApplications.fail(_activity.getString(R.string.main_authfail));
			
			  	break;
			
			  	// if we had an unspecified error
			  default : {
			
			  	_postGetApplications.fail(_message);			
			
			  	break;
			  }  	
			
			}
			
		} catch (Exception ex) {
			
			// An exception from a callback or the settings write is logged and swallowed, so done
			// below still runs.
			Log.e("RapidMobile", "GetApplicationsTask.onPostExecute() error : " + ex.getMessage(), ex);
			
		}
		
		_postGetApplications.done();
		
	}
	
}
