package com.belrarix.mobile;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrarix.mobile.camera.ScanBarcode;
import com.belrarix.mobile.dialogues.GPSDialogue;
import com.belrarix.mobile.dialogues.PasswordDialogue;
import com.belrarix.mobile.dialogues.RationaleDialogue;
import com.belrarix.mobile.dialogues.WifiAuthenticateDialogue;
import com.belrarix.mobile.tasks.CheckOnlineTask;
import com.belrarix.mobile.tasks.DownloadZipTask;
import com.belrarix.mobile.tasks.GetApplicationsTask;
import com.belrarix.mobile.web.RapidConnection;
import com.belrarix.mobile.web.RapidHttpServer;
import com.belrarix.mobile.web.RapidJavaScript;
import com.belrarix.mobile.web.RapidView;
import com.belrarix.utils.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Single activity that hosts the Rapid web view, the pull-down status bar, location, NFC and
 * camera, gallery and barcode results. Several fields are static so static helpers such as
 * getLocation(), checkPermission(), hide() and show() can reach the current instance through
 * _this.
 */
public class Main extends Activity 
{
	
	// intents
  public static final int INTENT_ADD_IMAGE = 1;    
  /**
   * These codes serve both startActivityForResult and requestPermissions, so onActivityResult()
   * and onRequestPermissionsResult() switch on the same values.
   */
  public static final int INTENT_ADD_BARCODE = 2; 
  public static final int INTENT_GET_GPS = 3; 
	public static final int INTENT_SETTINGS_BARCODE = 4;
  public static final int INTENT_SETTINGS_DEVICEID = 5; 
  public static final int INTENT_ADD_RFID = 6;   
  
  // extras from intents
  
  public static final String EXTRA_SETTINGS_EMPTYAPPS = "EXTRA_SETTINGS_EMPTYAPPS";
  /**
   * The extras are added as true booleans on the Settings intent by showSettings(message, extra).
   */
  public static final String EXTRA_SETTINGS_GETAPPS = "EXTRA_SETTINGS_GETAPPS";
  
	// html log size 
	public static final int HTML_LOG_SIZE = 500;
	
  // static replicas 
  
  private static Main _this;
  private static String _fileRoot;
  private static PowerManager.WakeLock _wakeLock;
  private static List<String> _knownHosts;
  private static WifiAuthenticateDialogue _wifiAuthenticateDialogue;
  private static GPSDialogue _gpsDialogue;
  private static RapidJavaScript.PermissionRequest _permissionRequest;
  
  // view elements

  private View _mainView;
  private View _loadingLayout;
  private View _rapidLayout;
  private TextView _loadingText;
  private View _statusLayout;
  private ImageView _statusWaitingImage;
  private TextView _statusText;
  private ImageView _statusSettingsImage;
  private View _statusSettingsParent;
	private RapidView _rapidView;
  
	private static RapidJavaScript _rapidJavaScript;
	
	/**
	 * Set once a permission grant has started its follow-up action, and cleared by
	 * onActivityResult(). While it is set, initialise() will not open settings for a missing app
	 * id.
	 */
	private static boolean _permissionCallbackInProgress;
	
  // standard activity variables
  
  private Toast _exitMessage;
  /**
   * Time of the last "press back again" toast. A second back press within 3000 ms of it finishes
   * the activity.
   */
  private long _lastExitMessageTime;  
  /**
   * _noBack blocks web history navigation on back, and _noBackFile marks that the history still
   * holds the pages from before the load. loadApp() sets both, and each updateBack() call clears
   * one of them.
   */
  private boolean _noBack;
  private boolean _noBackFile;
  /**
   * Measured height of the status bar in pixels. The drag and hide code keep the top margin
   * between -_statusBarHeight (hidden) and 0 (fully shown).
   */
  private int _statusBarHeight;
  private RotateAnimation _rotateAnimation;
  /**
   * Offset between the touch point and the bar's resting position during a drag. A value of -1
   * means the current gesture is not dragging the bar.
   */
  private float _yOffset;
  /**
   * JavaScript queued by activity results. runResumeJavaScript() runs it and clears it once the
   * same app resumes.
   */
  private List<String> _resumeJavaScript;
  
  // other instance variables
  
  private RapidHttpServer _httpServer;
  private CheckOnlineTask _checkOnlineTask;
  private DownloadZipTask _downloadZipTask;
  private boolean _firstFocusChange;
  private long _lastVersionCheckTime;
  private String _appId;
  
  // location variables
  
  private static LocationManager _locationManager;
  private LocationListener _locationListener;
  private static Location _gpsLocation;
  private static Location _networkLocation;
  private static Location _location;
	private LocationSender _locationSender;
  
	// nfc
  private NfcAdapter _nfcAdapter;
  private IntentFilter[] _intentFiltersArray;
  
	// public accessible properties
	
	public static String getFileRoot() 
	{
		return _fileRoot;
	}
	
	public static PowerManager.WakeLock getWakeLock() 
	{
		return _wakeLock;
	}
	
  public static List<String> getKnownHosts() 
	{
		return _knownHosts;
	}
  
  public static WifiAuthenticateDialogue getWifiAuthenticateDialogue()
	{
		return _wifiAuthenticateDialogue;
	}
  
  
  public static GPSDialogue getGPSDialogue() 
  {
    return _gpsDialogue;
  }
  
  public static RapidJavaScript.PermissionRequest getPermissionRequest()
	{
		return _permissionRequest;
	}
  
	public View getMainView()
	{
		return _mainView;
	}
	
	public RapidView getRapidView() 
	{
		return _rapidView;
	}
	
	public long getLastVersionCheckTime()
	{
		return _lastVersionCheckTime;
	}
	
	public void setLastVersionCheckTime(long pLastVersionCheckTime)
	{
		_lastVersionCheckTime = pLastVersionCheckTime;
	}
	
	public LocationManager getLocationManager() 
	{
		return _locationManager;
	}
	
	public LocationListener getLocationListener() 
	{
		return _locationListener;
  }
	
	public LocationSender getLocationSender() 
	{
		return _locationSender;
  }
	
	
	// now the activity overrides (i.e. events from the OS)
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
			  
		Log.d("RapidMobile", "Main.onCreate() called");
		
		try
		{
		
			// Settings must be ready before anything below reads them, including the first-run
			// check.
			RapidSettings.onCreate(this);
			
			_this = this;

			// set the instance file root string
			_fileRoot = getFilesDir().getAbsolutePath() + File.separator;
			  
		  // get the power manager
      PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
      
      // create the wake lock to be acquired and released as required
      _wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Rapid Mobile");
      
      // create our known hosts list
      _knownHosts = new ArrayList<String>();
      
			// create the wifi authenticate dialogue
      _wifiAuthenticateDialogue = new WifiAuthenticateDialogue();
      
			// create the gps dialogue
      _gpsDialogue = new GPSDialogue();
      
		  // get our display elements
		  setContentView(R.layout.main);
      _loadingLayout = findViewById(R.id.main_loading_layout);
      _loadingText = findViewById(R.id.main_loading_text);
		  _rapidLayout = findViewById(R.id.main_rapid_layout);
      _statusLayout = findViewById(R.id.main_status_layout);
      _statusWaitingImage = findViewById(R.id.main_status_waiting_image);
      _statusText = findViewById(R.id.main_status_text);
      _statusSettingsImage = findViewById(R.id.main_status_settings_image);
      _statusSettingsParent = (View)_statusSettingsImage.getParent();
    	_mainView = findViewById(R.id.main_layout);
      _rapidView = ((RapidView)findViewById(R.id.main_rapid_view).getParent());

      // Consumes every event, so the parent is only highlighted on press and settings open on
      // release. The transparent background set in onResume() removes the highlight.
      _statusSettingsImage.setOnTouchListener(new OnTouchListener() 
			{
				@SuppressLint("ClickableViewAccessibility")
				@SuppressWarnings("incomplete-switch")
				@Override
				public boolean onTouch(View pView, MotionEvent pMotionEvent) 
				{
					switch (pMotionEvent.getAction()) 
					{		        	
		        case MotionEvent.ACTION_DOWN:
		        	_statusSettingsParent.setBackgroundColor(RapidSettings.getStatusbarButtonDownColour());
		          break;
		        case MotionEvent.ACTION_UP:
		        	showSettings();
		          break;
		      }
					return true;
				}
			});
      
      // create an animation for the "working" image
      _rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
      // One full 360-degree turn about the image centre per second, at constant speed. It repeats
      // until showWaiting() or hideWaiting() clears it.
      _rotateAnimation.setRepeatCount(Animation.INFINITE);
      _rotateAnimation.setDuration(1000);
      _rotateAnimation.setInterpolator(new LinearInterpolator());

	    _statusWaitingImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      // The waiting image starts fully transparent. showWaiting() sets alpha 1, and hideWaiting()
      // fades it back out over 500 ms.
      _statusWaitingImage.setAlpha(0f);
	    _statusSettingsParent.setBackgroundResource(R.color.status_bar_color);
	    
	    // The status bar is hidden on the first window focus only, once it has been measured.
	    _firstFocusChange = true;
	    
	    _resumeJavaScript = new ArrayList<String>();

	    // this is a first run so hide rapid layout while we fetch settings
	    if (RapidSettings.getFirstRun())
	    {
	    	// On first run the web view stays hidden behind the loading layout. onResume() leaves
	    	// it that way, and loadApp() swaps the two once a page is available.
	    	_rapidLayout.setVisibility(android.view.View.INVISIBLE);
	    	_loadingLayout.setVisibility(android.view.View.VISIBLE);
	    	
	    	// wait 5 seconds then check for settings from referral and then get apps
	    	new Handler().postDelayed(new Runnable() 
	    	{	    	      
	    		@Override
	    		public void run() 
	    		{
	    			
            // get settings from install referrer save if set
            String settings = getString(R.string.app_settings);
            // Settings from the string resource are applied only when it is non-blank, and before
            // the app list is requested.
            if (settings != null && settings.trim().length() > 0)
            	InstallReferrerReceiver.updateSettings(settings);
	    			    			
            // set progress message
		    		_loadingText.setText(R.string.main_getapplications);
            
		    		// create the get applications task
		        GetApplicationsTask getApplicationsTask = new GetApplicationsTask(_this, new GetApplicationsTask.PostGetApplications() 
			      {				
							@Override
							public void done() 
							{
								// First run ends only once the app list has been fetched. On
								// failure the flag stays set, so the next launch repeats this, and
								// settings are flagged to show the server section with the
								// message.
								RapidSettings.setFirstRun(false);
		        		initialise();
		        		startCheckingConnection();
							}
							
							@Override
							public void fail(String pMessage) 
							{
								RapidSettings.setSettingsServerShow(true);
								RapidSettings.setSettingsMessage(pMessage);    		
							}

							@Override
							public void pass(JSONArray pApps) 
							{
								// no action here							
							}
			      });
		        	
		        // On the serial executor this task queues behind any other serial task, such as a
		        // DownloadZipTask, rather than running alongside it.
		        getApplicationsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	    		}
				}, RapidSettings.INSTALL_REFERRER_WAIT);
					    	
      }
      
      // get the location manager if we have one
      if ((_locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE)) == null)
      {

  	    Log.d("RapidMobile", "No Location service!");
      
      }
      else
      {
      
        Log.d("RapidMobile", "Location providers : " + _locationManager.getAllProviders());
        for (String lProvider : _locationManager.getAllProviders())
      	  Log.d("RapidMobile", lProvider + " enabled = " + _locationManager.isProviderEnabled(lProvider));

        // define our listener to get onLocationChanged()
        _locationListener = new LocationListener()
        {
  
  				@Override
          public void onLocationChanged(Location pLocation)
          {
          	
  	        Log.d("RapidMobile", "locationListener.onLocationChanged, provider = " + pLocation.getProvider());
  	        // Latest fix from the listener. getLocation() weighs it against the last-known GPS and
  	        // network fixes.
  	        _location = pLocation;
  	        _this.sendLocation();
            
          }
          
          @Override
          public void onProviderDisabled(String pProvider)
          {
          	
          	Log.d("RapidMobile", "locationListener.onProviderDisabled : " + pProvider);
          	
          }
          
  				@Override
          public void onProviderEnabled(String pProvider)
          {
          	
  	        Log.d("RapidMobile", "locationListener.onProviderEnabled : " + pProvider);
            
          }
          
  				@Override
          public void onStatusChanged(String pProvider, int status, Bundle extras)
          {
          	
  	        Log.d("RapidMobile", "locationListener.onStatusChanged : " + pProvider + ", " + status);
            
          }
  
        };
        
        // carries out location update for a given set of outputs, can be passed to call back sendLocation() when page is running
        _locationSender = new LocationSender(this);
        
     }

	    // get the NFC adapter if we have one  
      _nfcAdapter = NfcAdapter.getDefaultAdapter(this);
      
      // If building the filter fails, _intentFiltersArray stays null and startRFID() passes null
      // filters to foreground dispatch.
      try
      {
        
        // NFC intent filter 
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        ndef.addDataScheme("http");
        ndef.addDataScheme("https");
        ndef.addDataScheme("tel");
        ndef.addDataScheme("vnd.android.nfc");
        _intentFiltersArray = new IntentFilter[] {ndef};
        
			} 
      catch (Throwable e) 
      {
        Log.e("Error with RFID intent filter : " + e.getMessage(), e);
      }
			      	
		}
		catch (Exception pException)
		{
			Log.e("RapidMobile", "Main.onCreate() error : " + pException.getMessage(), pException);
		}
		
	}

	@Override
	public void onResume() 
	{
		Log.d("RapidMobile", "Main.onResume() called");
		super.onResume();

		// allow a password check even if this is only a resume
		RapidSettings.setServerPasswordAge(true);
		
    // set this now in case it's the first time
    _loadingText.setText(R.string.main_initialising);
    // Undoes the pressed highlight that the settings button's touch listener leaves on its parent.
    _statusSettingsParent.setBackgroundColor(Color.TRANSPARENT);
    // The known hosts list is rebuilt on each resume.
    _knownHosts.clear();
    
    // if this is a first run leave it until onCreate completes to make the progress dialogue visible
    if (!RapidSettings.getFirstRun())
    {
      // no need to do this if it's the first run
	    _loadingLayout.setVisibility(android.view.View.INVISIBLE);
			_rapidLayout.setVisibility(android.view.View.VISIBLE);
    }
    
		// check the password age setting is enabled and the current password is empty
		if (RapidSettings.getAllAppStorePasswordDuration() >= 0 && RapidSettings.getServerPassword().equals(""))
		{
			// clear the connection
			RapidConnection.reset();
			// get the password fromm the user
			PasswordDialogue passwordDialogue = new PasswordDialogue();
			// The two tasks act as callbacks. The first runs after a successful entry and starts
			// the server and the app. The second runs on cancel, clears the password and closes
			// the activity. Connection checking is not started on this path.
			passwordDialogue.init(new AsyncTask<String, String, Boolean>()
			{
				@Override
				protected Boolean doInBackground(String... pMessage)
				{
					return true;
				}
				
				@Override
				protected void onPostExecute(Boolean pSuccess) 
				{
					try
					{
						// onPause() stops and nulls the server, so it is recreated on every
						// resume.
						if (_httpServer == null)
							_httpServer = new RapidHttpServer(_this);
						initialise();		    		
					}
					catch (Exception e)
					{
						Log.e("RapidMobile", "Main.onResume() - error : " + e.getMessage(), e);
					}			
				}					
			}, new AsyncTask<String, String, Boolean>() {
				@Override
				protected Boolean doInBackground(String... pMessage)
				{
					return true;
				}
				
				@Override
				protected void onPostExecute(Boolean pSuccess) 
				{
					RapidSettings.setServerPassword(null);
					finish();			    		
				}					
			}, true);
			passwordDialogue.show(_this.getFragmentManager(), "Password");
		}
		else
		{
			// no password required 
			try
			{
				if (_httpServer == null)
					_httpServer = new RapidHttpServer(_this);
				initialise();	
				// start checking the server connection
		    if (!RapidSettings.getFirstRun())
		    	startCheckingConnection();	
			}
			catch (Exception e)
			{
				Log.e("RapidMobile", "Main.onResume() - error : " + e.getMessage(), e);
			}
		}

		// start the safety service if we have a safety interval
  	if (RapidSettings.getSafetyInterval() > 0)
			SafetyService.start(this);
  	
		// Handles an NFC intent that launched the activity. Later tags arrive through
		// onNewIntent().
		handleIntent(getIntent());	
		
	}
	
	/**
	 * Decides what to show. A pending download comes first; then a missing app id opens settings,
	 * the already loaded app only gets its resume JavaScript, and any other app id is loaded.
	 * Nothing happens on first run, because the first-run callback calls this after fetching apps.
	 */
	public void initialise()
	{
		
		if (!RapidSettings.getFirstRun())
		{
			
			final String lDownloadAppId = RapidSettings.getDownloadAppId();
			
			if (lDownloadAppId == null)
			{
				
				final String lAppId = RapidSettings.getAppId();
				
				Log.d("RapidMobile", "initialise - appId = " + lAppId);
				
		  	// if no app id then go to settings
		  	if (lAppId == null)
		  	{
		  		// but not while a permission callback is in progress
		  		if (!_permissionCallbackInProgress)
		  			showSettings();
		    }
		    // the same app is already loaded so just run the resume JavaScript
		  	else if (lAppId.equals(_appId))
		    {
		  		runResumeJavaScript("Main");
		    }         
		    // otherwise load the app
		    else
		    {
          loadApp();      
		    }
			}
			else
			{
		    Log.d("RapidMobile", "initialise - downloadAppId = " + lDownloadAppId);
		    downloadApp();
			}
		}
		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{

		// Status bar drags are tracked here, before child views see the event, and the event is
		// always passed on.
		switch (ev.getAction())
		{
			case MotionEvent.ACTION_DOWN :
				_yOffset = -1f;
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) _statusLayout.getLayoutParams();
				// Shown bar 60 px high: a touch at y 80 is within 2 x 60, giving offset 20. Moving
				// to y 50 then sets the margin to -60 + (50 - 20) = -30.
				if (layoutParams.topMargin == 0)
				{
					// if the status bar is showing and the user touches it or just below
					if (ev.getY() < _statusBarHeight * 2)
						_yOffset = ev.getY() - _statusBarHeight;
				}
				else
				{
					// we only care when they touch the status bar and that's got an offset so set it
					if (ev.getY() < _statusBarHeight)
	    			_yOffset = ev.getY();
  			}
				break;
			// Hidden bar 60 px high: a touch at y 30 gives offset 30, and moving to y 70 gives -60
			// + 40 = -20. The bar follows the finger and setStatusBarTopMargin() clamps it.
			case MotionEvent.ACTION_MOVE :
				if (_yOffset > -1f)
					setStatusBarTopMargin(-_statusBarHeight + (int)(ev.getY() - _yOffset));
				break;
			case MotionEvent.ACTION_UP :		
				if (_yOffset > -1f)
				{
					layoutParams = (LinearLayout.LayoutParams) _statusLayout.getLayoutParams();
					// don't worry about hidden
	      	if (layoutParams.topMargin != 0)
	      	{
		      	// If the bar is released more than a twentieth of its height up (3 px of a 60 px
		      	// bar), it slides away over a second. Otherwise it snaps fully open.
		      	if (-layoutParams.topMargin > _statusBarHeight / 20)
		      		hideStatusBar(1000);
		      	else
		      		setStatusBarTopMargin(0);
	      	}
				}
				break;
		}
	
		return super.dispatchTouchEvent(ev);
	}
	
	@Override 
	public void onWindowFocusChanged(boolean hasFocus) 
	{
    // store status bar height and hide status bar on the first focus change
  	_statusBarHeight = _statusLayout.getMeasuredHeight();
  	if (_firstFocusChange)
  	{
			hideStatusBar(1000);
    	_firstFocusChange = false;
    }
	}
  
  @Override
	protected void onPause() 
  {
  	Log.d("RapidMobile", "Main.onPause() called");
  	
	  RapidSettings.setServerPasswordAge(false);
  	
  	try
  	{
    	// onActivityResult() runs after onPause() and before onResume(), so results queued there
    	// survive this clear. Only older entries are dropped.
    	_resumeJavaScript.clear();
    	// a text toast has no view of its own from Android 11, so it is cancelled whether shown or not
    	if (_exitMessage != null && (_exitMessage.getView() == null || _exitMessage.getView().isShown()))
    		_exitMessage.cancel();
  		if (_checkOnlineTask != null)
    		_checkOnlineTask.cancel();
  		if (_locationManager != null)
  			_locationManager.removeUpdates(_locationListener);
  		if (_httpServer != null)
	  	{
	  		// Nulled so that onResume() builds a new server.
	  		_httpServer.stop();
	  		_httpServer = null;
	  	}
  		if (_nfcAdapter != null)
  			_nfcAdapter.disableForegroundDispatch(this);
  	}
	  catch (Exception e)
	  {
	  	Log.e("RapidMobile", "Main.onPause() error : " + e.getMessage(), e);
	  }

  	super.onPause();

	}
	
	@Override
	protected void onStop() 
	{
  	Log.d("RapidMobile", "Main.onStop() called");
		
  	try
  	{
  		
  		if (_rapidView != null)
  		{
  			
	      final String lUrl = _rapidView.getUrl();
	      
	      if (lUrl != null)
	      {
	      	
	      	// Local file pages and the blank page are not saved. loadApp() maps saved URLs back
	      	// onto the local server.
	      	if (!lUrl.startsWith("file://") && !"about:blank".equals(lUrl))
	      	{
	      		// save the current page URL in settings
	          RapidSettings.setSavedUrl(lUrl);
	      	}
	      	
	        // save the current in page data (if it supports it)
	        savePage();
	        // give the browser time to transmit the data
	        try
	        {
	          // onStop() runs on the UI thread, so savePage() above has already run. The
	          // one-second pause gives the page time to send its data before the activity stops.
	          Thread.sleep(1000);
	        }
	        catch (InterruptedException e)
	        {
	        }
	        
	      }
	      
    	}
  		
  		if (_httpServer != null) 
  			_httpServer.stop();
  		
  	}
  	catch (Exception e)
	  {
		  Log.e("RapidMobile", "Main.onStop() error : " + e.getMessage(), e);
	  }
  	
		super.onStop();
		
	}
	
	@Override
	protected void onDestroy() 
	{
  	Log.d("RapidMobile", "Main.onDestroy() called");
  	
  	try
  	{
  		if (_rapidView != null)
		  	_rapidView.onDestroy();
  	}
  	catch (Exception e)
	  {
		  Log.e("RapidMobile", "Main.onDestroy() error : " + e.getMessage(), e);
	  }
  	
  	super.onDestroy();
  	
	}
	
	@Override
	public boolean onKeyUp(int pKeyCode, KeyEvent pKeyEvent) 
	{
		
		if (pKeyCode == KeyEvent.KEYCODE_BACK)
		{
			
			// Web history back is used only when allowed. Otherwise back must be pressed twice
			// within 3 seconds to exit, and the first press shows a toast.
			if (_rapidView.canGoBack() && _noBack == false)
			{
				_rapidView.goBack();
				return false;
			}
			else
			{
				if (new java.util.Date().getTime() - _lastExitMessageTime < 3000)
					finish();
				else
				{
					_lastExitMessageTime = new java.util.Date().getTime();
					_exitMessage = Toast.makeText(this, getString(R.string.main_backpressed), Toast.LENGTH_SHORT);
    			_exitMessage.show();
    			return false;
				}
			}
			
	  }    
		
	  return super.onKeyUp(pKeyCode, pKeyEvent);
	  
	}
	
	/**
	 * The message is stored for the Settings screen to show, and the extra, if given, is added as
	 * a true boolean. The main view is made visible in case a permission request hid it.
	 */
	public void showSettings(String pMessage, String pExtra)
	{
		
		if (pMessage != null)
  		RapidSettings.setSettingsMessage(pMessage);
		
		Intent lIntent = new Intent(this, Settings.class);
		
		if (pExtra != null)
			lIntent.putExtra(pExtra, true);
		
		startActivity(lIntent);
		
		// just in case we were hidden
    show();
    
	}
	
	public void showSettings(String pMessage)
	{
		
		showSettings(pMessage, null);
		
	}
	
	public void showSettings()
	{
		
		showSettings(null, null);
		
	}
	
	/**
	 * Shows the app from saved HTML, else from <fileRoot>/<appId>/index.htm, else downloads it. If
	 * the app's details.txt exists without an index page, settings open instead and no download
	 * starts.
	 */
	public void loadApp()
	{
		
		Log.d("RapidMobile", "Main.loadApp() called");
		
	  try
	  {
	    
	  	boolean lDownload = false;
	    
	  	 // back buttons will not be allowed until app is loaded (nor will back functions on JavaScript)
	    _noBack = true;
	    _noBackFile = true;
	    
			// set the WebView debugging setting
	  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
	  		WebView.setWebContentsDebuggingEnabled(RapidSettings.getDebugging());
	  	
	    // set the status bar with details from settings
	    _statusLayout.setBackgroundColor(RapidSettings.getStatusbarColour());
	    _statusText.setTextColor(RapidSettings.getStatusbarTextColour());
	    if ("black".equals(RapidSettings.getStatusbarIconColour()))
	    {
	      _statusWaitingImage.setImageResource(R.drawable.waiting_black);
	      _statusSettingsImage.setImageResource(R.drawable.menu_black);
	    }
	    else
	    {
	      _statusWaitingImage.setImageResource(R.drawable.waiting);
	      _statusSettingsImage.setImageResource(R.drawable.menu);
	    }
	          
	    // get the app id
	  	final String lAppId = RapidSettings.getAppId();
	  	_appId = lAppId;
	  	Log.d("RapidMobile", "loadApp - appId = " + lAppId);
	  	
	  	// try and get the app page from settings
	  	String lHtml = RapidSettings.getSavedHtml();
	  	
	  	// see if we found the saved html
	  	if (lHtml == null)
	    {
	      // change to using file now
	    	File lFile = new File(_fileRoot + lAppId + "/index.htm");
	    	if (lFile.exists())
	    	{
	    		lHtml = Strings.getString(lFile);
	        Log.d("RapidMobile", "loadApp - html from file = " + lHtml.substring(0, Math.min(HTML_LOG_SIZE, lHtml.length())).replace("\n", "") + "...");
	    	}
	    	else
	    	{
	        // no saved page but check app details downloaded and if so prompt user to set a start page
	        File lDetailsFile = new File(_fileRoot + lAppId + "/details.txt");
	        if (lDetailsFile.exists())
	        {
	          showSettings(getString(R.string.main_nostartpage));
	          Log.d("RapidMobile", "loadApp - index.htm file not found = " + lFile);
	          // tell the outer routine that we are showing settings
	          lDownload = true;
	        }
	    	}
	    }
	    else
	    {
	    	// flag the saved page as resuming
	  		lHtml = lHtml.replaceFirst("var _mobileResume = false;", "var _mobileResume = true;");
	      Log.d("RapidMobile", "loadApp - saved html = " + lHtml.substring(0, Math.min(HTML_LOG_SIZE, lHtml.length())).replace("\n", "") + "...");
	    }
	  	    
	    // if html is still null 
	  	if (lHtml == null)
	    {
	      // download app if no html and we've not already shown settings
	    	if (!lDownload)
	      {
	        Log.d("RapidMobile", "loadApp - html = null");
	      	// remember which app is being downloaded
		    	RapidSettings.setDownloadAppId(lAppId);
	    		// no page so download app
	        downloadApp();
	      }
	    }
	    else
	    {
	      // we have HTML (from settings or file), hide progress and show the webview
	      _loadingLayout.setVisibility(android.view.View.INVISIBLE);
	  		_rapidLayout.setVisibility(android.view.View.VISIBLE);
	      // we have a page so work out the url         
	      String lUrl = RapidSettings.getSavedUrl();
	
	      if (lUrl == null)
	      {
	      	lUrl = RapidSettings.INTERNALSERVER_URL;
	      }
	      
	      if (lUrl.startsWith("file://"))
	      	lUrl = RapidSettings.INTERNALSERVER_URL;
	      // Pages are always served by the local HTTP server on port 8888. A saved URL that starts
	      // with the server URL keeps the rest of its path and query, but gets the local base.
	      lUrl = lUrl.replace(RapidSettings.getServerUrl(true), RapidSettings.INTERNALSERVER_URL + "/");
	      
	      Log.d("RapidMobile", "loadApp - url = " + lUrl);
	         
	      // load the html
	      _rapidView.load(lUrl, lHtml);
	        
	    }
	    
	  }
	  catch (IOException ioe)
	  {
	  	Log.e("RapidMobile", "Failed to load application : " + ioe.getMessage(), ioe);
  		Toast.makeText(this, "Could not read saved application page", Toast.LENGTH_LONG).show();
	  }
	  
	}
	
	/**
	 * Swaps to the loading layout and starts a zip download. If one is still running, settings
	 * open with a message instead.
	 */
	public void downloadApp()
	{
		
		Log.d("RapidMobile", "downloadApp() called");
		
    _rapidLayout.setVisibility(android.view.View.INVISIBLE);
    _loadingLayout.setVisibility(android.view.View.VISIBLE);

		if (_downloadZipTask != null)
			Log.d("RapidMobile", "downloadZipTask status is " + _downloadZipTask.getStatus());

		// An AsyncTask that has run cannot be executed again, so a new one is made each time.
		if (_downloadZipTask == null || _downloadZipTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			
			// stop any connection checking
			if (_checkOnlineTask != null)
  			_checkOnlineTask.cancel(true);
			
			Log.d("RapidMobile", "Downloading starting");
			
			_downloadZipTask = new DownloadZipTask(this);
		  // execute on the serial executor
		  _downloadZipTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			
		}
		else
		{
			// briefly let the user know what's going on
			showSettings(getString(R.string.main_downloadalready));
		}

	}

	public void setAppId(String pAppId)
  {
		_appId = pAppId;
  }
  
  // download zip progress update is called from DownloadZipTask
  
  public void setProgressUpdate(String pProgressUpdate)
  {
    _loadingText.setText(pProgressUpdate);
  }
  
  /**
   * Clamps the margin to the range -_statusBarHeight (hidden) to 0 (shown). It only relays out
   * when the margin actually changes, since this is called on every drag move and animation frame.
   */
  public void setStatusBarTopMargin(int pTopMargin)
	{
		
		if (pTopMargin > 0)
  		pTopMargin = 0;
  	if (pTopMargin < -_statusBarHeight)
  		pTopMargin = -_statusBarHeight;
  	
  	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) _statusLayout.getLayoutParams();
  	
  	if (layoutParams.topMargin != pTopMargin)
  	{
  		layoutParams.setMargins(0, pTopMargin, 0, 0);
  		_statusLayout.setLayoutParams(layoutParams);
  	}
	  	
	}
	
  /**
   * Only a bar already pulled partly up (negative margin) is animated to fully hidden. A bar at
   * margin 0 is left showing.
   */
  public void hideStatusBar(int pTransitionTime)
	{
		
  	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) _statusLayout.getLayoutParams();
  	
    if (layoutParams.topMargin < 0)
    {

    	final ValueAnimator slideAnimator = ValueAnimator.ofInt(layoutParams.topMargin, -_statusBarHeight);
    	slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
    	{          
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) 
        {
        
          setStatusBarTopMargin((Integer) valueAnimator.getAnimatedValue());
            
        }

      });

    	slideAnimator.setDuration(pTransitionTime);
    	slideAnimator.start();
	
    }
  	
	}
	
  public void showWaiting()
	{
		
		runOnUiThread(new Runnable() 
    {
			  
			public void run() 
			{
  			
				_statusWaitingImage.clearAnimation();
	      _statusWaitingImage.setAlpha(1f);
	      _statusWaitingImage.setAnimation(_rotateAnimation);
				
			}
			
		});		

	}
	
  @SuppressWarnings("deprecation")
	public void hideWaiting()
	{
		
		runOnUiThread(new Runnable() 
    {
			  
			public void run() 
			{
  			
				_statusWaitingImage.clearAnimation();
        _statusWaitingImage.animate().setStartDelay(0).setDuration(500).alpha(0f);
				
			}
			
		});		
		
	}
	
  public void updateStatusBar(final String pStatusText)
	{
		
		runOnUiThread(new Runnable() 
    {
			
			public void run() 
			{
				
				_statusText.setText(pStatusText);
				// A text change can change the bar height, which the drag and hide code rely on.
				_statusBarHeight = _statusLayout.getMeasuredHeight();
				
			}
			
		});		
		
	}
	
	public void showStatusBar(final String pStatusText)
	{
		
		runOnUiThread(new Runnable() 
    {
    			
			public void run() 
			{
  			
				updateStatusBar(pStatusText);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) _statusLayout.getLayoutParams();
	    	layoutParams.setMargins(0, 0, 0, 0);
	    	_statusLayout.setLayoutParams(layoutParams);
				
			}
				
		});

	}
	
	public void startCheckingConnection()
	{
			
    Log.d("RapidMobile", "startCheckingConnection() called");
    
		// stop any existing CheckOnlineTask
		if (_checkOnlineTask != null)
			_checkOnlineTask.cancel();

		Log.d("RapidMobile", "instantiating a new CheckOnlineTask");
		
  	_checkOnlineTask = new CheckOnlineTask(this);
  	_checkOnlineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	public void goBack()
	{
		
		runOnUiThread(new Runnable()
		{
			
			public void run() 
			{
				_rapidView.goBack();
			}
			
		});
		
	}	

  public void disableBack()
  {
    _noBack = true;
  }
  
  /**
   * loadApp() sets both flags, so the first call clears the history that led to the loaded page,
   * and the next call clears it again and re-enables back. A later disableBack() makes the next
   * call clear the history once more.
   */
  public void updateBack()
  {
    
    // clear the history once after back has been disabled
    if (_noBackFile)
    {
    	runOnUiThread(new Runnable()
  		{
  			
  			public void run() 
  			{
  	      _rapidView.clearHistory();
  			}
  			
  		});
    	_noBackFile = false;
    }   
    else if (_noBack)
    {
    	runOnUiThread(new Runnable()
  		{
  			
  			public void run() 
  			{
  	      _rapidView.clearHistory();
  			}
  			
  		});
    	_noBack = false;
    }
    
  }
  
  public void savePage()
	{

		runOnUiThread(new Runnable()
		{

			public void run() 
			{
				_rapidView.savePage();
			}
			
		});
		
	}

  private String getImageUrl(Bitmap pBitmap, int pResize, int pQuality) throws IOException
  {
    
    // our date formatter
    SimpleDateFormat lDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssS");
    
		String lUrl = null;
		
    // save the fields and file name
    String lFileName = lDateFormat.format(new java.util.Date()) + "_rapid.jpg";
    
  	// get the photo file
  	File lPhotoFile = new File(_fileRoot + "/_images/" + lFileName);
  	
  	// make sure the directory exists
  	lPhotoFile.getParentFile().mkdirs();
  	
    // create an output stream to the file
    FileOutputStream lPhotoOutputStream = new FileOutputStream(lPhotoFile);
    
    if (pBitmap != null)
    {

      if (pResize > 0)
      {

        int lWidth = pBitmap.getWidth();
        int lHeight = pBitmap.getHeight();
        
        // resize if necessary
        if (lWidth > pResize || lHeight > pResize)
        {
          
          // The longer side becomes pResize and the aspect ratio is kept: 4000 x 3000 at 1000
          // gives 1000 x 750, and 3000 x 4000 gives 750 x 1000.
          if (lWidth > lHeight)
          {
            lHeight = (int) ((float) lHeight * pResize / lWidth);
            lWidth = pResize;
          }
          else
          {
            lWidth = (int) ((float) lWidth * pResize / lHeight);
            lHeight = pResize;
          }
          
          // do the resize to our best guess 
          pBitmap = Bitmap.createScaledBitmap(pBitmap, lWidth, lHeight, false);
          
        }
        
      }

      // compress and output as approximation of original
      pBitmap.compress(Bitmap.CompressFormat.JPEG, pQuality, lPhotoOutputStream);
      
      // set the image url
      lUrl = "http://images/" + lPhotoFile.getName();
			
    }
    
    lPhotoOutputStream.close();
    
    return lUrl;
    
  }
  
	@Override
	protected void onActivityResult(int pRequestCode, int pResult, Intent pIntent)
	{
		
    Log.d("RapidMobile", "Main.onActivityResult()");
		
    // clear the permission callback in progress flag (a new one will be set if this a permission request)
    _permissionCallbackInProgress = false;
    
    // show the main view again
    Main.show();
    
		// Only RESULT_OK results are processed. A failed settings barcode scan still falls back to
		// settings below.
		if (pResult == Activity.RESULT_OK)
    {

			switch (pRequestCode)
      {

	      case INTENT_ADD_IMAGE :
	        
	        // get the saved stuff - although if it's from more than one image then the map might say one thing and we might have more than one image being passed so keep an eye on that
	      	Map<String, String> lSavedStringsMap = RapidSettings.getSavedStringsMap();
	      	
	        // remember a control id
	        String lGalleryControlId = lSavedStringsMap.get("galleryControlId");
	        
	        // initialise our variables        
	        InputStream lFileInputStream = null;
	        Uri lFileUri = null;
	        Uri lClipUri = null;
	        ClipData lClipData = null;
	        String lFileName = null;
	        int lMaxSize = 0;
	        int lQuality = 0;
          String lImageUrl = null;            
	        
	        if (pIntent != null)
	        {
		        // get the uri from the result
	        	lFileUri = pIntent.getData();

	          // get the clip data (used if multiple images were selected)
	          lClipData = pIntent.getClipData();
	          
	        }

	        try
        	{
		        
	        	// get the maximum size and quality
	        	lMaxSize = Integer.parseInt(lSavedStringsMap.get("maxSize"));
	        	lQuality = Integer.parseInt(lSavedStringsMap.get("quality"));

	        	// A null data URI means the camera wrote the file. The saved name looks like
	        	// "file:/abs/file.ext", and everything after the first colon ("/abs/file.ext") is
	        	// decoded.
	        	if (lFileUri == null)
        		{
	        		// we've used the camera to take the picture, filename should be file:/abs/file.ext, use it to get the file
	        		lFileName = lSavedStringsMap.get("fileName");
	        		if (lFileName != null)
	        			lFileName = lFileName.substring(lFileName.indexOf(":") + 1);
	        	}
        		else
        		{
        			
        			// we've used the gallery to choose picture

              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
              {
                // On API 33 and up the original media is requested, so the image keeps its
                // location metadata.
                Uri contentUri = MediaStore.setRequireOriginal(lFileUri);
                lFileInputStream = getContentResolver().openInputStream(contentUri);
              }
              else
              {
                lFileInputStream = getContentResolver().openInputStream(lFileUri);
              }

        		}

	        	// do we have some clip data
	        	if (lClipData != null && lClipData.getItemCount() > 0)
      			{
	        		
	        		// reset the image url
	        		lImageUrl = null;
	        		
		        	// yes, step thru the images
	        		for (int i = 0; i < lClipData.getItemCount(); i++)
	        		{
	      				// get the clip data item
	        			ClipData.Item lClipDataItem = lClipData.getItemAt(i);
	        			// get the clip data item uri
	        			lClipUri = lClipDataItem.getUri();
	        			// get the bitmap or null depending on source
	        			InputStream lClipInputStream = getContentResolver().openInputStream(lClipUri);
	        			Bitmap lBitmap = BitmapFactory.decodeStream(lClipInputStream);
	        			lClipInputStream.close();
	        			// get the url
	        			String lUrl = getImageUrl(lBitmap, lMaxSize, lQuality);
                // concatenate or assign depending on whether this is the first
                if (lImageUrl == null)
                  lImageUrl = lUrl;
                else
                  lImageUrl = lImageUrl + "," + lUrl;
	        		}

      			}
	        	else
        		{
	        		
	        		// do we have a file name or file uri
	        		if (lFileName != null || lFileInputStream != null)
	        		{
	        			// get the bitmap or null depending on source
	        			Bitmap lBitmap = (lFileInputStream == null)
	        				? BitmapFactory.decodeFile(lFileName)
	        				: BitmapFactory.decodeStream(lFileInputStream);
	        			// set the image url from the one and only image
	        			lImageUrl = getImageUrl(lBitmap, lMaxSize, lQuality);
	        		}

	        	}

	        	if (lFileInputStream != null) lFileInputStream.close();

        	}
	        catch (Exception e) 
	        {
	    			Log.e("RapidMobile", "Failed to create image file : " + e.getMessage(), e);
	      		Toast.makeText(this, "Could not create image file", Toast.LENGTH_LONG).show();
	        }

	      	Log.d("RapidMobile", "Created image url = " + lImageUrl);
	        
	        // store the image url to be picked up when resumed
	      	if (lImageUrl != null)
	      		_resumeJavaScript.add("setData_gallery($.Event('camera'),'" + lGalleryControlId + "','url',null,'" + lImageUrl + "')");

	        break;

	      case INTENT_ADD_BARCODE :          
	      	
	      	// get the JavaScript functions to run
	      	String lOutputs = pIntent.getStringExtra("outputs");
	      	// then get the barcode data
	      	String lBarcodedata = pIntent.getStringExtra("data");
	      	
	      	// Outputs must be a JSON array; otherwise the scan is dropped.
	      	if (lOutputs != null && lBarcodedata != null && lOutputs.startsWith("["))
	        {

	      		try
						{

	      			// Backslashes are escaped before quotes so that the backslashes added for
	      			// quotes are not doubled: a'b\ becomes a\'b\\ inside the single-quoted
	      			// literal.
	      			OutputWriter.Outputs lWriter = new OutputWriter.Outputs(lOutputs);
	      			
							// prepare the barcode as a json object - single barcode in its own column in a row array - i.e. we're passing a single row only
	      			String lData = "{fields:['barcode'],rows:[['" + lBarcodedata.replace("\\", "\\\\").replace("'", "\\'") + "']]}";
	      			
	      			Log.d("RapidMobile", "Main.onActivityResult() - sending barcode to outputs");
	      			
	      			String lJavaScript = lWriter.getJavaScript("SendBarcode", lData);
	      			
	      			// add to our JavaScript functions to be run when the page resumes
	      			_resumeJavaScript.add(lJavaScript);
	      			
						}
	      		catch (JSONException e)
	      		{
	      			Log.e("RapidMobile", "Error sending barcode outputs", e);
						}
	      		

	        }
	        
	        break;
	        
	      case INTENT_SETTINGS_BARCODE :

	      	// get the scanned url 
            String lUrl = pIntent.getStringExtra("data");
	      	// pass on to the install referral service
          if (lUrl != null)
          	InstallReferrerReceiver.updateSettings(lUrl);
				
          break;

      }
	  
			// After a successful settings scan, settings open to fetch apps. If an app download is
			// pending, the settings activity fetches the applications directly instead.
			if (pRequestCode == INTENT_SETTINGS_BARCODE)
			{
	      if (RapidSettings.getDownloadAppId() == null)
	      	showSettings(null, EXTRA_SETTINGS_GETAPPS);
	      else
	      	Settings.getActivity().getApplications();
			}
			
    }
    else
    {
    	if (pRequestCode == INTENT_SETTINGS_BARCODE)
      {
       // if Barcode scanner not installed go to settings 
        showSettings();
      }
    }
    
    // passes on to fragments
    super.onActivityResult(pRequestCode, pResult, pIntent);
		
	}
	
	public void runResumeJavaScript(String pHelp)
	{
		
    runOnUiThread(new Runnable()
    {
			
      public void run() 
      {
      	
      	// Fires resize and the page's resume handler, looked up as Event_resume_<pageId>, before
      	// the queued JavaScript, so the page sees the resume first.
      	_rapidView.runJavaScript("$(window).trigger('resize'); var f = window['Event_resume_' + _pageId]; if (f) f($.Event('resume'));");
      	
      	// then run any JavaScript queued for the resume
        for (String lJavaScript : _resumeJavaScript)
        {
        	
        	Log.d("RapidMobile", "running JavaScript : " + lJavaScript);
        	_rapidView.runJavaScript(lJavaScript);
        	      	
        }
        
        _resumeJavaScript.clear();
        	
      }
    
    });		
		
	}

  /**
   * Penalises old fixes by multiplying accuracy by the age in ms / 10000, floored at 1. A 20 m fix
   * 30,000 ms old scores 20 x 3 = 60, and anything under 10 s keeps its raw accuracy. Lower scores
   * are better.
   */
  private static float getAgedAccuracy(Date pSystemTime, Location pLocation)
  {
  	
    // divide the age in milliseconds by 10000 and if < 1 make it 1 then multiply that against accuracy
    float lAgeFactor = (pSystemTime.getTime() - pLocation.getTime()) / RapidSettings.LOCATION_AGER;
    
    if (lAgeFactor < 1)
    	lAgeFactor = 1;
    
    return pLocation.getAccuracy() * lAgeFactor;
    
  }
  
  // returns the most accurate recent location

  public static Location getLocation() 
  {
  	
  	Log.d("RapidMobile-Location", "Main.getLocation() called");
    Date lCurrentTime = new Date();
    Location lLocation = null;
    
    // MAX_VALUE marks a source with no fix, so it never wins while another source has one.
    float lLocationAccuracy = Float.MAX_VALUE;
    float lGPSAccuracy = Float.MAX_VALUE;
    float lNetworkAccuracy = Float.MAX_VALUE;

		try
		{    

			// work out if we have a location from a listener or we need to check
      if (_location != null)
        lLocationAccuracy = getAgedAccuracy(lCurrentTime, _location);
      
      // if we have have Gps location permission
      if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, null))
      {
        
        // checkPermission() is called with a null request, so it never prompts here, but it does
        // reset any stored _permissionRequest to null.
        lLocation = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // if we have a location get it's accuracy
        if (lLocation != null)
        {
          
          // if we don't have a place to the lat lngs then init to current location else if the the new location is more accurate then set it
          if (_gpsLocation == null)
            _gpsLocation = lLocation;
          else if (lLocation.getAccuracy() < getAgedAccuracy(lCurrentTime, _gpsLocation))
          {
            // A last-known fix replaces the stored one when its raw accuracy beats the stored
            // fix's aged accuracy.
            _gpsLocation = lLocation;
            Log.d("RapidMobile-Location", "Last known GPS location is better than stored GPS location");
          }
    
          lGPSAccuracy = getAgedAccuracy(lCurrentTime, _gpsLocation);
          
        }
        
      }

      if (checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, null))
      {

        lLocation = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // if we have a location get it's accuracy
        if (lLocation != null)
        {
          
          // if we don't have a place to the lat lngs then init to current location else if the the new location is more accurate then set it
          if (_networkLocation == null)
            _networkLocation = lLocation;
          else if (lLocation.getAccuracy() < getAgedAccuracy(lCurrentTime, _networkLocation))
          {
            _networkLocation = lLocation;
            Log.d("RapidMobile-Location", "Last known NETWORK location is better than stored NETWORK location");
          }
    
          lNetworkAccuracy = getAgedAccuracy(lCurrentTime, _networkLocation);
          
        }
        
      }
      
      // now see what's best
      if (lLocationAccuracy <= lGPSAccuracy && lGPSAccuracy <= lNetworkAccuracy)
      {
        // _location wins only when it is no worse than GPS and GPS is no worse than network. GPS
        // wins when strictly better than both, and every other case goes to network. With no fix
        // anywhere all scores are MAX_VALUE and _location is returned, possibly null.
        Log.d("RapidMobile-Location", "Update location most accurate\n");
        lLocation = _location;
      }
      else
      {
        
        if (lGPSAccuracy < lLocationAccuracy && lGPSAccuracy < lNetworkAccuracy)
        {
          Log.d("RapidMobile-Location", "Last GPS location most accurate\n");
          lLocation = _gpsLocation;
        }
        else
        {
          Log.d("RapidMobile-Location", "Last NETWORK location most accurate\n");
          lLocation = _networkLocation;
        }
        
      }

		}
		catch (Exception e)
		{
			// On any failure the listener fix is returned as it is.
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
			lLocation = _location;
		}
    
    return lLocation;
    
  }
  
	public void sendLocation()
	{
		// The sender runs on the UI thread. Nothing happens when there is no location service.
		if (_locationSender != null)
			runOnUiThread(_locationSender);
	}

  private String getLocationDetails(Date pCurrentTime, Location pLocation)
  {
    
    // Multi-line debug text indented by two spaces, or "  NULL" when there is no location.
    if (pLocation == null)
      return "  NULL";
    else
      return "  provider = " + pLocation.getProvider() + "\n  lat/lng = " + pLocation.getLatitude() + "/" + pLocation.getLongitude() + "\n  accuracy = " + pLocation.getAccuracy() + "\n  age = " + (pCurrentTime.getTime() - pLocation.getTime()) + "\n  aged accuracy = " + getAgedAccuracy(pCurrentTime, pLocation) + "\n";
    
  }
  
  public void stopLocationUpdates(boolean pStopSender)
  {
    if (_locationManager != null)
      _locationManager.removeUpdates(_locationListener);
    // With pStopSender the sender's outputs are cleared as well; otherwise only the listener
    // updates stop.
    if (_locationSender != null && pStopSender)
    	_locationSender.setOutputs(null);
  }
  
  public void setRapidJavaScript(RapidJavaScript pRapidJavaScript)
  {
  	_rapidJavaScript = pRapidJavaScript;
  }

  @Override
  public void onRequestPermissionsResult(int pRequestCode, String[] pPermissions, int[] pGrantResults) 
	{
  	
  	// show the main view again
  	runOnUiThread(new Runnable()
  	{
  		@Override
  		public void run() 
  		{
    		Main.show();
  		}
  	});
  	
    // Only the first grant result is checked. Follow-up actions need both the RapidJavaScript
    // bridge and the stored request with its parameters. Image expects control id, max size and
    // quality; barcode expects outputs; GPS expects accuracy then outputs.
    boolean lGranted = false;
    
    // did we actually get something the user did not deny
    if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED && _rapidJavaScript != null)
    {
    	
    	// if we have a current permission request
    	if (_permissionRequest != null)
    	{
    		
    		// get it's parameters
      	String[] lParameters = _permissionRequest.getParameters();
    	
      	if (lParameters != null)
      	{
      		
      	  switch (pRequestCode)
          {

            case INTENT_ADD_IMAGE :
            	if (lParameters.length >=3)
            	{
	              String lControlId = lParameters[0];
	              int lMaxSize = Integer.parseInt(lParameters[1]);
	              int lQuality = Integer.parseInt(lParameters[2]);
	              _rapidJavaScript.addImage(lControlId, lMaxSize, lQuality);
	              lGranted = true;
            	}
              break;

            case INTENT_ADD_BARCODE :
         	   	if (lParameters.length >=1)
         	   	{
	              String lOutputs = lParameters[0];
	              _rapidJavaScript.addBarcode(lOutputs);
	              lGranted = true;
         	   	}
              break;

            case INTENT_GET_GPS :
            	if (lParameters.length >=2)
	        		{
	              int lAccuracy = Integer.parseInt(lParameters[0]);
	              String lOutputs = lParameters[1];
	        			_rapidJavaScript.getGPS(lAccuracy, lOutputs);
	        			lGranted = true;
	        		}
        			break;
        		
            case INTENT_SETTINGS_BARCODE :
            	Intent barcodeIntent = new Intent(_this, ScanBarcode.class);
          		_this.startActivityForResult(barcodeIntent, Main.INTENT_SETTINGS_BARCODE);
              lGranted = true;
            	break;

          }
      		
      	}
    		
    	}

    }
        
    // if there was permission granted we set the callback in progress flag
    if (lGranted)
    {
      // Stops initialise() from opening settings while the granted action's activity runs.
      // onActivityResult() clears the flag.
      _permissionCallbackInProgress = true;
    }
  	else if (pRequestCode == INTENT_SETTINGS_BARCODE || pRequestCode == Main.INTENT_SETTINGS_DEVICEID)
  	{
  	  // Denied or unhandled settings requests return to settings, asking it to fetch apps when the
  	  // permission was granted. Nothing opens while a download is pending.
  	  String lExtra = null;
  	  if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED)
  	  {
        lExtra = EXTRA_SETTINGS_GETAPPS;
  	  }
  	  
      if (RapidSettings.getDownloadAppId() == null)
    		showSettings(null, lExtra);    
   	}
  	
  }

	public void startRFID(final String pOutputs)
	{
		
		if (_nfcAdapter == null)
    {
      Toast.makeText(this, "NFC is not supported on this device", Toast.LENGTH_LONG).show();
    }
    else
    {

      // if disabled show error 
      if (!_nfcAdapter.isEnabled())
      {
        Toast.makeText(this, "Please enable NFC", Toast.LENGTH_LONG).show();
      }
      else 
      {
        
        // SINGLE_TOP delivers the tag to this instance through onNewIntent(), with the outputs
        // carried as an extra for getTag().
        Intent lIntent = new Intent(this, getClass());
        lIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        lIntent.putExtra("outputs", pOutputs);
        PendingIntent lPendingIntent = PendingIntent.getActivity(this, 0, lIntent, 0);
        _nfcAdapter.enableForegroundDispatch(this, lPendingIntent, _intentFiltersArray, null);
        
      }
      
    }
    	
	}
	
	@Override
  public void onNewIntent(Intent intent) 
	{
		
    Log.d("New intent: " + intent);
    getTag(intent);
    
  }
  
  private void handleIntent(Intent intent) 
  {
    
  	Log.d("Handling intent: " + intent);
    getTag(intent);
    
  }
 
  @SuppressLint("InlinedApi")
	private void getTag(Intent intent) 
  {
    
    final String data;
    
    // don't bother unless we have an intent
    if (intent == null)
        return;
    
    // some sort of IDs discovered
    final String action = intent.getAction();
    
    // check the intent is something showing an ID
    if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) 
  	{

      try
      {

      	data = intent.getDataString();
      	
				// The outputs extra is present only on intents from startRFID()'s foreground
				// dispatch.
				OutputWriter.Outputs lWriter = new OutputWriter.Outputs(intent.getStringExtra("outputs"));
				
				// Tag data is sent like a scanned barcode and escaped the same way as in
				// onActivityResult().
				String lData = "{fields:['barcode'],rows:[['" + data.replace("\\", "\\\\").replace("'", "\\'") + "']]}";
      	
				final String lJavaScript = lWriter.getJavaScript("SendBarcode", lData);
       	
			 	// run on UI Thread so we can call back the browser view
	      runOnUiThread(new Runnable() 
	      {
					
	    		@Override
	        public void run() 
	        {
	        	
	    			_rapidView.runJavaScript(lJavaScript);
	    			
	    		}
	
				});

      }
			catch (Exception e) 
      {
        Log.e("Error outputting RFID : " + e.getMessage(), e);
      }

    }
  	
  }
  
  // this static public method will check for permission, a granted result calls the correct JavaScript code, a denied result cancels the ajax request on the client side
  @TargetApi(Build.VERSION_CODES.M)
  public static boolean checkPermission(String pPermission, RapidJavaScript.PermissionRequest pPermissionRequest)
  {
    
  	// store this permission request so when we come back from a request we can act on the parameters and if it's not null run a callback function in the browser
  	_permissionRequest = pPermissionRequest;
  	
    // no requirement to check permissions explicitly below 23
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
    
      // Below API 23 permissions are granted at install, so true is returned. The request is
      // stored on every call, even when null. With no activity, false is returned without asking.
      Main lActivity = Main.getActivity();

      // only force this if we have an activity
      if (lActivity != null)
      {
        
        boolean lPermission = lActivity.checkSelfPermission(pPermission) == PackageManager.PERMISSION_GRANTED;
        
        if (!lPermission)
        {

        	// if there's a permission request
        	if (pPermissionRequest != null)
          {
        		
            // The page is saved and the main view hidden while the system dialogue is up.
            // onRequestPermissionsResult() and onActivityResult() show it again. When a rationale
            // is due, only the rationale dialogue is shown and no request is made here.
            lActivity.runOnUiThread(new Runnable()
            {
              public void run()
              {
              	
              	Main.getActivity().getRapidView().savePage();
              	Main.hide();
              	
              }
            });

            // if required request the rationale dialogue first 
            if (pPermissionRequest.getRationaleId() > 0 && lActivity.shouldShowRequestPermissionRationale(pPermission))
        	    new RationaleDialogue().show(lActivity.getFragmentManager(), "Rationale");
            else
              lActivity.requestPermissions(new String[]{pPermission}, pPermissionRequest.getIntentId());

          }
          
          // now return a false because we haven't got the permission yet
          return false;
        
        }
        else
        {
          
          return true;
          
        }
        
      }
      else
      {
        
        return false;
        
      }
      
    }
    else
    {
      
      return true;
      
    }
    
  }

  /**
   * Returns the most recently created instance, or null before the first onCreate().
   */
  public static Main getActivity()
  {
  	return _this;
  }
  
	/**
	 * hide() and show() act on the current instance's main view, so onCreate() must have run
	 * first.
	 */
	public static void hide()
	{
		getActivity().getMainView().setVisibility(View.INVISIBLE);
	}
	
	public static void show()
	{
		getActivity().getMainView().setVisibility(View.VISIBLE);
	}
		  
}
