package com.belrarix.mobile.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import com.belrarix.mobile.Log;
import com.belrarix.mobile.Main;
import com.belrarix.mobile.R;
import com.belrarix.mobile.RapidSettings;
import com.belrarix.mobile.Settings;
import com.belrarix.mobile.web.RapidConnection;
import com.belrarix.utils.Files;
import com.belrarix.utils.ZipFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.Date;

/**
 * Downloads the pending app's zip, unpacks it into fileRoot/appId/, then makes the pending id and
 * version current and loads the app. Any failure is kept in _exception for onPostExecute.
 */
public class DownloadZipTask extends AsyncTask<String, String, Boolean> {
	
	// private fields
	
	private final Main _main;
	private Exception _exception;
	
	// public methods
	
	public DownloadZipTask(Main main) {
		_main = main;
	}
	
	@Override
	protected void onPreExecute(){
		
		Log.d("RapidMobile", "DownloadZipTask.onPreExecute() called");
		
		// The 3-minute timeout lets the lock lapse on its own if onPostExecute never runs.
		Main.getWakeLock().acquire(180 * 1000); // 3 minutes

		// update check done
		_main.setLastVersionCheckTime((new Date()).getTime());
			
	}
	
	@Override
	protected Boolean doInBackground(String... args) {
				
		publishProgress("Downloading...");

		try {
			
			String appId = RapidSettings.getDownloadAppId();
			
			String version = RapidSettings.getDownloadVersion();

			String serverUrl = RapidSettings.getServerUrl(true) + "~?a=" + appId;

			// The version is optional, e.g. ~?a=<appId>&v=<version>&action=download.
			if (version != null) 	
				serverUrl = serverUrl + "&v=" + version;
					
			serverUrl = serverUrl + "&action=download";
			
			Log.d("RapidMobile", "Downloading zip from " + serverUrl);

			RapidConnection.HttpResponse response = RapidConnection.getResponse(_main, serverUrl, true);
			
			if (response.getStatusCode() == 200) {

				String fileRoot = Main.getFileRoot();
				
				File archiveFile = new File(fileRoot + appId + ".zip");

				//Create output InputStream
				InputStream input = new BufferedInputStream(response.getContent());

				// Create output OutputStream
				OutputStream output = new FileOutputStream (archiveFile);

				// if we know the file length read it and update progress when possible
				float fileLength = response.getContentLength();		
				// we only upadate this after we have written the file
				long fileLengthDownloaded = 0;		
				byte data[] = new byte[1024]; // there is nothing special about this buffer size
				int count;		
				while ((count = input.read(data)) != -1) {

					fileLengthDownloaded += count;

					output.write(data, 0, count);

    			if (fileLength > 0) {
    				
    				// we have the file length so do a percentage done
						publishProgress("Downloading " + Math.round((fileLengthDownloaded / fileLength) * 100) + " %"); 
						
    			} else {
    				
    				// if we don't have the file length then just show kilobytes
    				publishProgress("Downloading " + Float.toString(fileLengthDownloaded / 1024) + " kb");
    				
    			}

				}

				output.flush();
				output.close();
				input.close();	

				response.close();

				File unzippedFolder = new File(fileRoot + appId + "/");
				// Deleted first so files missing from the new archive don't linger from the old
				// one.
				if (unzippedFolder.exists()) {
					Files.deleteRecurring(unzippedFolder);
				}					

				// do the unzipping
				ZipFile archive = new ZipFile(archiveFile);

				archive.unZip(unzippedFolder);

				// if we are here the unzipping must have been successful

				archiveFile.delete();
				
			}
			else {
				
				// close our response
				response.close();
				
				// and throw an error so it's handled in the catch
				throw new IOException("Failed to download. Response code was " + response.getStatusCode());
				
			}		

		} catch (Exception e) {
			
			_exception = e;
			
		}

		// Always true. The outcome travels in _exception.
		return true;

	}

	@Override
	protected void onProgressUpdate(String... progress) {
		_main.setProgressUpdate(progress[0]);
	}
	
	@Override
	protected void onPostExecute(final Boolean result) {

		// The lock may already have timed out. Checking isHeld avoids releasing one that is no
		// longer held.
		if ((Main.getWakeLock()).isHeld()) Main.getWakeLock().release();	
		
		if (_exception == null) {
		
			Log.d("RapidMobile", "Downloading was successful");
	
			// if we're here we must have downloaded and unzipped ok
			RapidSettings.setAppId(RapidSettings.getDownloadAppId());
			RapidSettings.setVersion(RapidSettings.getDownloadVersion());

			RapidSettings.setStatusbarColours();
			
			RapidSettings.updatePasswordDuration();
			
			// Pending values are cleared only after being copied to the current app settings.
			RapidSettings.setDownloadAppId(null);
			RapidSettings.setDownloadVersion(null);
			
			// Cleared so no page state saved from the previous app is restored into the new one.
			RapidSettings.setSavedHtml(null);
			RapidSettings.setSavedUrl(null);
	
			_main.loadApp();
		}
		else {
			
			String invalidUrl = _main.getString(R.string.main_invalidurl);
			
			// redirect to the settings page
			String message = _exception.getMessage();			
			if (_exception instanceof URISyntaxException || _exception instanceof IllegalArgumentException  || _exception instanceof IllegalStateException) {
				message = invalidUrl;
			}
					
			Log.e("RapidMobile", "Downloading not successful : " + _exception.getMessage(), _exception);
			
			// Authentication failures are only logged and never open the settings screen.
			if (!(_exception instanceof RapidConnection.RapidAuthenticationException)) {
			
				RapidSettings.setSettingsMessage(message);
				
				// go to settings activity
				Intent settingsIntent = new Intent(_main, Settings.class);
				_main.startActivity(settingsIntent);							
	
			}
			
		}
	}
	
}
