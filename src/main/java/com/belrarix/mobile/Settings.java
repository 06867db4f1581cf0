package com.belrarix.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrarix.mobile.camera.ScanBarcode;
import com.belrarix.mobile.dialogues.LastErrorDialogue;
import com.belrarix.mobile.dialogues.PasswordDialogue;
import com.belrarix.mobile.tasks.GetApplicationsTask;
import com.belrarix.mobile.web.RapidConnection;
import com.belrarix.mobile.web.RapidJavaScript;

import org.json.JSONArray;

// activity to display settings
public class Settings extends Activity {
	
	/**
	 * Static handle set in onCreate and returned by getActivity(). It is null until the first
	 * onCreate runs, and it points at the most recently created instance.
	 */
	private static Settings _this;
	
	private View _settingsMain;
	private CheckBox _serverShowCheckBox;
	private TextView _serverUrlView;
	private View _serverLayout;
	private Spinner _serverTimeoutSpinner;
	private TextView _serverUsernameView;
	private TextView _serverPasswordView;
	private TextView _deviceIdView;
	private Button _serverTestButton;	
	private ListView _applicationsList;
	private ApplicationsListAdapter _applicationsListAdapter;
	private ImageView _qrImage;
	
	private View _messageView;
	private ImageView _messageImage;
	private TextView _messageText;	
	private RotateAnimation _rotateAnimation;
	
	// return a reference to this activity
	public static Settings getActivity() {
		
		return _this;
		
	}

	// called when the activity is created
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Log.d("RapidMobile", "Settings.onCreate() called");
		
		super.onCreate(savedInstanceState);
		
		try {
						
			// Assigned before anything else so the listeners and getActivity() below can use this
			// instance.
			_this = this;

			// remove title bar to the application
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
					
			// set contents from xml
			setContentView(R.layout.settings);
			
			RapidSettings.onCreate(this);
			
			_settingsMain = findViewById(R.id.settings_main);
			
			_serverShowCheckBox = findViewById(R.id.settings_server_show);
			
			_serverLayout = findViewById(R.id.settings_server_layout);			
			_serverUrlView = findViewById(R.id.settings_server_url);
			_serverTimeoutSpinner = findViewById(R.id.settings_server_timeout);
			_serverUsernameView = findViewById(R.id.settings_server_username);
			_serverPasswordView = findViewById(R.id.settings_server_password);
			_deviceIdView = findViewById(R.id.settings_device_id);
		
			_serverTestButton = findViewById(R.id.settings_server_test);

			_applicationsList = findViewById(R.id.settings_applications);
			
			_messageView = findViewById(R.id.settings_message);
			_messageImage = findViewById(R.id.settings_message_image);
			_messageText = findViewById(R.id.settings_message_text);
			
			_qrImage = findViewById(R.id.settings_barcode);
			
			// show the last error when the message is touched while visible
			_messageView.setOnTouchListener((view, motionEvent) -> {
								
				// An alpha of 0 means the message is hidden but still laid out, so without this
				// check touching the blank area would open the error dialogue.
				if (_messageView.getAlpha() > 0) {
					
					// create a new last error dialogue object
					LastErrorDialogue dialogue = new LastErrorDialogue();
		
					// show the dialogue
					dialogue.show(_this.getFragmentManager(), "RapidMobile");
				}
				
				return false;
			});
			
			// launch the barcode scanner when the image is touched
			_qrImage.setOnTouchListener((view, motionEvent) -> {
				
				// first check we have permission to camera
				if (Main.checkPermission(Manifest.permission.CAMERA, new RapidJavaScript.PermissionRequest(Main.INTENT_SETTINGS_BARCODE))) {
					
					// new intent to call the qr code reader
					Intent scanBarcode = new Intent(_this, ScanBarcode.class);
					
					// start the intent
					_this.startActivityForResult(scanBarcode, Main.INTENT_SETTINGS_BARCODE);
					
				}
				
				return false;
				
			});
			
			// check if the checkbox is check or unchecked (do we show the server settings)
			_serverShowCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
				
				if (isChecked) {
					_serverLayout.setVisibility(View.VISIBLE);
					_qrImage.setVisibility(View.VISIBLE);
				} else {
					_serverLayout.setVisibility(View.GONE);
					_qrImage.setVisibility(View.GONE);					
				}
				
			});
			
			// if the server test button is touched
			_serverTestButton.setOnTouchListener((view, motionEvent) -> {
				
				// Only the release fetches, so a single tap does not also fire on down or move
				// events.
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					
					Log.d("RapidMobile", "TestButton.onTouch() called");
					
					getApplications();
					
				}
				
				return false;
				
			});
			
			// create a new applications list adapter
			_applicationsListAdapter = new ApplicationsListAdapter(this, _applicationsList);			
						
			// instantiate an animation for our progress messages
			_rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			// One full linear turn per second, repeated forever, gives a steady progress spinner.
			_rotateAnimation.setRepeatCount(Animation.INFINITE);
			_rotateAnimation.setDuration(1000);
			_rotateAnimation.setInterpolator(new LinearInterpolator());
			
			// enable our message's image to be animated
			_messageImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			
			// and apply the animation to its now
			_messageImage.setAnimation(_rotateAnimation);
			
		} catch (Exception ex) {

			// A failure here is only logged, so the fields assigned after the failing call stay
			// null for later handlers.
			Log.e("Settings.onCreate() error : " + ex.getMessage(), ex);
			
		}

	}
	
	@Override
	public void onResume() {
		
		Log.d("RapidMobile", "Settings.onResume() called");
		
		super.onResume();
		
		// adjust the allowable duration of the password
		RapidSettings.setServerPasswordAge(true);
		
		try {
			
			// set the initial settings
			_serverShowCheckBox.setChecked(RapidSettings.getSettingsServerShow());
			_serverUrlView.setText(RapidSettings.getServerUrl(false));
			_serverTimeoutSpinner.setSelection(RapidSettings.getServerTimeoutPosition(getResources()));
			_serverUsernameView.setText(RapidSettings.getServerUsername());
			_serverPasswordView.setText(RapidSettings.getServerPassword());		
			_deviceIdView.setText(RapidSettings.getDeviceId());
			
			// set the current applications
			String applications = RapidSettings.getSettingsApplications();			
			 
			// A null value leaves the adapter's current list as it is.
			if (applications != null) {
				_applicationsListAdapter.setApplications(applications);
			}	
			
			// reset the download application ID
			RapidSettings.setDownloadAppId(null);
			
			String message = RapidSettings.getSettingsMessage();
			
			// if we don't have a message hide the message view
			if (message == null) {
				
				// Hidden by alpha rather than visibility, which the touch listener on the message
				// relies on.
				_messageView.setAlpha(0);
				
			} else {

				// otherwise show the message as an error
				showMessage(message, true);
				
				// clear the setting so we don't show it again
				RapidSettings.setSettingsMessage(null);
				
				// also make sure the settings is visible to facilitate fixing
				_serverShowCheckBox.setChecked(true);
				
			}
			
			Intent intent = getIntent(); 
			
			// if we have an intent that we should get applications, or empty applications...
			if (intent != null) {
				
				final boolean getApps = intent.getBooleanExtra(Main.EXTRA_SETTINGS_GETAPPS, false);					
				
				// EXTRA_SETTINGS_EMPTYAPPS only clears the list. EXTRA_SETTINGS_GETAPPS clears it
				// and then fetches again.
				if (getApps || intent.getBooleanExtra(Main.EXTRA_SETTINGS_EMPTYAPPS, false)) {
	
					runOnUiThread(() -> {
						
						_applicationsListAdapter.clearApplications();
						
						if (getApps) {
							getApplications();
						}						
						
					});
					
				} 								
						
			}			
			
		} catch (Exception ex) {
			
			Log.e("Settings.onResume() error : " + ex.getMessage(), ex);			
						
		}
		
	}
	
	@Override
	public void onPause() {
		
		Log.d("RapidMobile", "Settings.onPause() called");
		
		super.onPause();
			
		// Saves the edited fields. The connection is reset only if the URL, timeout, username or
		// password changed.
		updateSettings(false);
		
		// adjust the allowable duration of the password - should have been saved by update settings
		RapidSettings.setServerPasswordAge(false);
				
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		
		Log.d("RapidMobile", "Settings.onActivityResult()");
		
		// check we have a result code, so we won't waste time if not
		if (resultCode != RESULT_OK) {
			
			return;
			
		}

		// check our request code
		switch (requestCode) {

			case Main.INTENT_SETTINGS_BARCODE:
				
				// get the string returned from the scanner
				String data = intent.getStringExtra("data");
				
				// check we have it
				if (data != null) {
										
					InstallReferrerReceiver.updateSettings(data);
					
					// The fields are reread from RapidSettings so they show what the scanned data
					// stored. This must happen before getApplications(), which saves the fields
					// back and would otherwise overwrite the scanned values with the old ones.
					_serverUrlView.setText(RapidSettings.getServerUrl(false));
					_serverUsernameView.setText(RapidSettings.getServerUsername());
					_serverPasswordView.setText(RapidSettings.getServerPassword());
					
					// Compared as text against the spinner's value array, so a timeout of 30
					// matches "30". If nothing matches, the first entry is selected. If entries
					// are duplicated, the last match wins.
					String timeout = "" + RapidSettings.getServerTimeout();
					
					String[] timeouts = getResources().getStringArray(R.array.settings_server_timeout_values);
					
					int posn = 0;
					
					// search our timeout array for the correct value
					for (int i = 0; i < timeouts.length; i++) 
						if (timeouts[i].equals(timeout)) posn = i;
										
					_serverTimeoutSpinner.setSelection(posn);
					
					// go get the applications from the settings set above
					getApplications();
					
					// check if we are downloading an application
					String appId = RapidSettings.getDownloadAppId();
					
					// if we have one then finish, i.e. return to main/browser
					if (appId != null) {
						
						ApplicationsListAdapter.setOpenApp(appId, RapidSettings.getDownloadVersion(), false);
						
						// A scanned code naming an app to download leaves settings straight after
						// queuing it to open.
						this.finish();
						
					}
					
				}
				
				break;
				
			default:
				break;
		
		}
				
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
			
		// if the back key is pressed
		switch (keyCode) {
		
			case KeyEvent.KEYCODE_BACK:	
			
				// clear the download app ID
				RapidSettings.setDownloadAppId(null);				
			
				break;
		
		}
		
		// carry on...
		return super.onKeyUp(keyCode, event);

	}	
	
	public void getApplications() {
				
		// Controls stay disabled until done() or the password dialogue's follow-up task enables
		// them again.
		setEnabled(_settingsMain, false);
		
		_serverTestButton.setEnabled(false);
		
		showMessage(getString(R.string.main_getapplications), false);
		
		// save any changes we've made and reset the connection
		updateSettings(true);
		
		// set the server password to the entered value
		RapidSettings.setServerPassword(_serverPasswordView.getText().toString());
		
		// create a new get applications task passing in ourself as post task
		AsyncTask<String, String, Boolean> getApplications = new GetApplicationsTask(_this, new GetApplicationsTask.PostGetApplications() {

			@Override
			public void pass(JSONArray applicationDetails) {
				// update the applications from the JSON array that is returned
				_applicationsListAdapter.setApplications(applicationDetails);
				
				hideMessage();		
			}

			@Override
			public void fail(String message) {
				// show the message (will also show a dialogue link for more information)
				showMessage(message, true);
				
				// ensure no applications are showing
				_applicationsListAdapter.clearApplications();
				
				// ensure our settings are visible
				_serverShowCheckBox.setChecked(true);
				
			}
			
			@Override
			public void done() {
				
				// enable everything that we disabled before
				setEnabled(_settingsMain, true);
				
				_serverTestButton.setEnabled(true);
				
			}			
				
		});
		
		// if we would be entering the password (non negative password age) and the password is blank
		if (RapidSettings.getAllAppStorePasswordDuration() >= 0 && RapidSettings.getServerPassword().equals("")) {
					
			// create a new password dialogue
			PasswordDialogue passwordDialogue = new PasswordDialogue();
			
			// init the dialogue
			passwordDialogue.init(getApplications,
			
				// new asynctask for handling the settings on return
				new AsyncTask<String, String, Boolean>() {
					
					@Override
					protected Boolean doInBackground(String... arg0) {
						
						// Nothing runs in the background. The task exists only for its
						// onPostExecute.
						return true;
					
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
		
						hideMessage();
						
						// enable everything that we disabled before
						setEnabled(_settingsMain, true);
						
						_serverTestButton.setEnabled(true);
						
					}
					
				}, 
				
				false);
				
			// show the missing password dialogue
			passwordDialogue.show(_this.getFragmentManager(), "Password");
		
		} else {
				
			Log.d("RapidMobile", "TestButton.onTouch() getting applications");				
							
			// execute the task to fetch the applications from the server
			getApplications.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			
		}
		
	}	
	
	// save the settings
	private void updateSettings(boolean resetConnection) {
		
		try {
		
			String serverUrl = _serverUrlView.getText().toString();
			int serverTimeout = RapidSettings.getServerTimeoutValue(getResources(), _serverTimeoutSpinner.getSelectedItemPosition());
			String serverUsername = _serverUsernameView.getText().toString().trim();
			String serverPassword = _serverPasswordView.getText().toString();
			String serverDeviceID = _deviceIdView.getText().toString().trim();			
			
			// Any change to these fields drops the connection and the session cookie. A change to
			// the device ID alone does not.
			if (resetConnection || !serverUrl.equals(RapidSettings.getServerUrl(false)) || serverTimeout != RapidSettings.getServerTimeout() 
					|| !serverUsername.equals(RapidSettings.getServerUsername()) || !serverPassword.equals(RapidSettings.getServerPassword())) {
				
				// clean up the connection if we changed any of these
				RapidConnection.reset();

				// reset the session cookie
				RapidSettings.setSessionCookie(null);

			}
			
			RapidSettings.setSettingsServerShow(_serverShowCheckBox.isChecked());
			RapidSettings.setServerUrl(serverUrl);
			RapidSettings.setServerTimeout(serverTimeout);
			RapidSettings.setServerUsername(serverUsername);	
			RapidSettings.setDeviceId(serverDeviceID);
			
			// if we are not managing the password by time then save changes to the password field to cache
			if (RapidSettings.getAllAppStorePasswordDuration() < 0) {
				RapidSettings.setServerPassword(serverPassword);
			}
			
		} catch (Exception ex) {
			
			Log.e("Settings.updateSettings() error : " + ex.getMessage(), ex);
					
		}
	
	}
	
	// recursively set the enabled state on a view and its children
	private void setEnabled(View view, boolean enabled) {

		// cascade our enabled state
		view.setEnabled(enabled);

		// Non-group views end the recursion.
		if (view instanceof ViewGroup) {

			// get a view group reference to our view
			ViewGroup viewGroup = (ViewGroup)view;

			// loop through the children
			int children = viewGroup.getChildCount();
			for (int i = 0; i < children; i++) {

				// pass the enabled state to the child
				setEnabled(viewGroup.getChildAt(i), enabled);
			}

		}
		
	}
	
	// show a message, either a static message or a spinning progress
	private void showMessage(String message, boolean error) {
					
		if (error) {
			
			_messageView.setBackgroundColor(Color.RED);
			
			 // clear the animation on the image
			_messageImage.clearAnimation();

			// hide the image
			_messageImage.setVisibility(View.GONE);
			
			// set the text
			_messageText.setText(message);
			
			AlphaAnimation animation = new AlphaAnimation(0.9f, 0.0f);
			
			// wait 3 seconds then fade
			animation.setStartOffset(3000);
			
			// fade out over 2 seconds
			animation.setDuration(2000);
			
			animation.setInterpolator(new LinearInterpolator());
			
			// set this or we end up with a static view that has an alpha 0.0
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
					// make it invisible
					_messageView.setAlpha(0.0f);
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) { }					
				@Override
				public void onAnimationStart(Animation animation) { }
				
			});
			
			// start our animation
			_messageView.startAnimation(animation);
					
		} else {
			
			_messageView.setBackgroundColor(Color.GRAY);	
			
			// set the animation on the image
			_messageImage.setAnimation(_rotateAnimation);

			// make the image visible, we probably want to see it even if already visible
			_messageImage.setVisibility(View.VISIBLE);
			
			// set the text
			_messageText.setText(message);
			
		}
		
		// and now show the view in case it wasn't
		_messageView.setAlpha(0.95f);
		
	}
	
	private void hideMessage() {
		
		Log.d("RapidMobile", "Settings.hideMessage() called");
		
		// a new fade animation
		AlphaAnimation animation = new AlphaAnimation(_messageView.getAlpha(), 0.0f);
		
		// over 500 milliseconds
		animation.setDuration(500);
		
		animation.setInterpolator(new LinearInterpolator());
		
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationEnd(Animation animationDetails) {
				
				// fade out the message view
				_messageView.setAlpha(0.0f);
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) { }					
			@Override
			public void onAnimationStart(Animation animation) { }
			
		});
		
		// start our animation
		_messageView.startAnimation(animation);
		
	}
	
}
