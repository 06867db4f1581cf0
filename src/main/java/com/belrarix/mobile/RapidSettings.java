/*
 * Keeps the app's persistent settings in one private SharedPreferences file as static getters and
 * setters over string, int and boolean keys, each getter falling back to a default when its key is
 * unset. init must run before any preference accessor, because they all go through the static
 * handle it creates; onCreate calls init and also starts the in-memory password clock. The
 * username and password pass through Encryption with a provider made in init. A password held only
 * in memory expires after the shortest storePasswordDuration found in the stored JSON applications
 * list. Each app's details.txt under Main.getFileRoot() supplies, by line position, the app
 * version, status bar colours and a password duration.
 */
package com.belrarix.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.belrarix.utils.Encryption;
import com.belrarix.utils.Numbers;
import com.belrarix.utils.Strings;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the process holds one shared copy of this state, and callers never
 * create an instance.
 */
public class RapidSettings {
  
  
  private static final String DEBUGGING = "debugging";
  public static final String FIRST_RUN = "firstRun";
  public static final String SERVER_URL = "serverUrl";
  public static final String SERVER_TIMEOUT = "serverTimeout";
  public static final String SERVER_USERNAME = "serverUsername";
  public static final String SERVER_PASSWORD = "serverPassword";
  public static final String SERVER_PASSWORD_NORETAIN = "serverPasswordNoRetain";
  public static final String SERVER_DOMAIN = "serverDomain";
  public static final String SESSION_COOKIE = "sessionCookie";
  public static final String APP_ID = "appId";
  public static final String SAVED_HTML = "savedHtml";
  public static final String SAVED_URL = "savedUrl";
  public static final String SAVED_STRINGS = "savedStrings";
  public static final String VERSION = "version";
  public static final String DOWNLOAD_APP_ID = "downloadAppId";
  public static final String DOWNLOAD_VERSION = "downloadVersion";
  public static final String CHECK_UPDATES = "checkUpdates";
  public static final String SERVER_MULTITHREAD = "serverMultithread";
  
  /**
   * Returned by getServerUrl until setServerUrl stores a value.
   */
  public static final String DEFAULT_SERVER_URL = "https://www.sample-host.example/demo";
  
  public static final String DEFAULT_SERVER_USERNAME = "user";
  public static final String DEFAULT_SERVER_PASSWORD = "user";
  public static final boolean DEFAULT_SERVER_PASSWORD_NORETAIN = false;
  /**
   * Colours are packed ARGB ints with full alpha in the top byte, the same form that
   * getDetailsFileColour produces from details.txt.
   */
  public static final int DEFAULT_STATUSBAR_COLOUR = 0xffaaaaaa;
  public static final int DEFAULT_STATUSBAR_BUTTONDOWN_COLOUR = 0xff999999;
  public static final int DEFAULT_STATUSBAR_TEXT_COLOUR = 0xffffffff;
  public static final String DEFAULT_STATUSBAR_ICON_COLOUR = "white";
  
  /**
   * A negative duration means no time limit: getAllAppStorePasswordDuration returns it when no app
   * sets a non-negative storePasswordDuration, and the password is then kept encrypted in
   * preferences instead of only in memory.
   */
  public static final int DEFAULT_PASSWORD_DURATION = -1;
	
  private static final String STATUSBAR_COLOUR = "statusBarColour";
  private static final String STATUSBAR_BUTTONDOWN_COLOUR = "statusBarButtonDownColour";
  private static final String STATUSBAR_TEXT_COLOUR = "statusBarTextColour";
  private static final String STATUSBAR_ICON_COLOUR = "statusBarIconColour";
  
  public static final boolean DEFAULT_DEBUGGING = false;

  private static final String SAFETY_ON = "safetyOn";
  public static final boolean DEFAULT_SAFETY_ON = false;
  
  private static final String SAFETY_INTERVAL = "safetyInterval";
  public static final int DEFAULT_SAFETY_INTERVAL = 0;
  
  private static final String SAFETY_START = "safetyStart";
  public static final String DEFAULT_SAFETY_START = "9:00";
  
  private static final String SAFETY_END = "safetyEnd";
  public static final String DEFAULT_SAFETY_END = "17:00";
  
  private static final String SAFETY_DAYS = "safetyDays";
  /**
   * Days are held as one string of three-letter day names run together.
   */
  public static final String DEFAULT_SAFETY_DAYS = "MONTUEWEDTHUFRI";
  
  private static final String SETTINGS_MESSAGE = "settingsMessage";
  
  private static final String SETTINGS_APPLICATIONS = "applications";
  
  private static final String SETTINGS_SERVER_SHOW = "serverShow";
  
  private static final String  DEVICE_ID = "deviceId";
  
  private static final String  ONLINE = "online";
  
  private static final String LAST_ERROR = "lastError";
  
  /**
   * The port in this URL is the same value as INTERNAL_SERVER_PORT, so a change to one needs the
   * same change to the other.
   */
  public static final String INTERNALSERVER_URL = "http://127.0.0.1:8888";
  
  public static final int INTERNAL_SERVER_PORT = 8888;
  
  public static final int READ_TIMEOUT = 10000;
  
  public static final boolean DEFAULT_SETTINGS_SERVER_SHOW = true;
  
  public static final int DOWNLOAD_TIMEOUT = 0;
  
  public static final int DEFAULT_SERVER_TIMEOUT = 10000;
  
  public static final int RECONNECTION_WAIT = 10000;
  
  public static final float LOCATION_AGER = 1000 * 10;
  
  /**
   * 1000 * 60 * 60 * 2 evaluates to 7,200,000, which is two hours when read as milliseconds, as
   * the server timeout is.
   */
  public static final int VERSIONCHECK_WAIT = 1000 * 60 * 60 * 2;
  
  public static final int INSTALL_REFERRER_WAIT = 5000;
	
	/**
	 * Null until init runs; each preference getter and setter dereferences it, so calling one
	 * earlier throws NullPointerException.
	 */
	private static SharedPreferences _sharedPreferences;
	private static Encryption.EncryptionProvider _encryptionProvider;
	private static AssetManager _assetManager;
	
	/**
	 * In-memory copy of the password; while a non-negative store duration applies it is the only
	 * copy, since setServerPassword then clears the stored one.
	 */
	private static String _password;
	/**
	 * Epoch milliseconds when the password clock started; values below 1, such as the -1 set by
	 * setServerPassword and setServerPasswordAge, make testPasswordAge skip the expiry check. It
	 * is boxed, so it must be set (onCreate does so) before testPasswordAge unboxes it.
	 */
	private static Long _passwordAge;
	
	/**
	 * Initialises the store first, so anything called afterwards can already read preferences.
	 */
	public static void onCreate(Context context)
	{
	  RapidSettings.init(context);
	  
	  _passwordAge = (new Date()).getTime() - 1; //initialise to be >0 otherwise it will be empty of set by serverPassword in getServerPassword
	  
	}
	/**
	 * Only the first call, while the handle is still null, creates the preferences, asset manager
	 * and encryption provider; later calls with other contexts change nothing.
	 */
	public static void init(Context context)
	{
	  if (_sharedPreferences == null)
	  {
	    _sharedPreferences = context.getSharedPreferences("RapidMobile", Context.MODE_PRIVATE);
	    _assetManager = context.getAssets();
	    _encryptionProvider = new RapidEncryptionProvider();
	  }
	}
	/**
	 * An absent key reads as true, so this stays true until setFirstRun(false) is stored.
	 */
	public static boolean getFirstRun()
	{
	  return _sharedPreferences.getBoolean(FIRST_RUN, true);
	}
	public static void setFirstRun(boolean first)
	{
	  setPreference(FIRST_RUN, first);
	}
	public static String getServerUrl(boolean endForwardSlash)
	{
	  String path = _sharedPreferences.getString(SERVER_URL, DEFAULT_SERVER_URL);
	  // make sure there is a slash on the end if we want one
	  if (endForwardSlash)
	    if (path != null && !path.endsWith("/")) path += "/";
	  return path;
	}
	public static void setServerUrl(String url)
	{
	  
	  // strip any login page from the end of the url
	  if (url != null && url.toLowerCase().contains("/login.jsp"))
	    url = url.substring(0, url.toLowerCase().indexOf("/login.jsp"));
	  
	  setPreference(SERVER_URL, url);
	}
	public static int getServerTimeout()
	{
	  return _sharedPreferences.getInt(SERVER_TIMEOUT, DEFAULT_SERVER_TIMEOUT);
	}
	public static void setServerTimeout(int milliseconds)
	{
	  setPreference(SERVER_TIMEOUT, milliseconds);
	}
	public static String getServerUsername()
	{
	  // Stored encrypted; the default comes back unencrypted when nothing is stored.
	  return getEncryptedPreference(SERVER_USERNAME, DEFAULT_SERVER_USERNAME);
	}
	public static void setServerUsername(String username)
	{
	  setEncryptedPreference(SERVER_USERNAME, username);
	}
	public static boolean getServerPasswordNoRetain()
	{
	   return _sharedPreferences.getBoolean(SERVER_PASSWORD_NORETAIN, DEFAULT_SERVER_PASSWORD_NORETAIN);
	}
	public static void setServerPasswordNoRetain(boolean noRetain)
	{
	  setPreference(SERVER_PASSWORD_NORETAIN, noRetain);
	}
	/**
	 * The memory copy is emptied when it is missing or its clock has run past the shortest app
	 * duration. When no app sets a non-negative duration, the decrypted stored value (or the
	 * default) replaces the memory copy, so the expiry step has no lasting effect in that mode.
	 */
	public static String getServerPassword()
	{
    // if no timestamp or it's too old set password to empty
	  if (_password == null || !testPasswordAge())
    {
	    _password = "";
	    Log.d("RapidMobile","Password emptied");
    }
	  
	   // decrypt the current password
	  if (getAllAppStorePasswordDuration() < 0) {
	    _password = getEncryptedPreference(SERVER_PASSWORD, DEFAULT_SERVER_PASSWORD);
	  }
	  
	  return _password;
	}
	/**
	 * In the timed mode the stored copy is removed and the age set to -1, so testPasswordAge keeps
	 * passing until setServerPasswordAge(false) starts the clock.
	 */
	public static void setServerPassword(String password)
	{
	  _password = password;
	  if (getAllAppStorePasswordDuration() < 0) {
	    setEncryptedPreference(SERVER_PASSWORD, password);
	  } else {
	    setPreference(SERVER_PASSWORD, null);
	    _passwordAge = -1L;
	  }
	}
	/**
	 * reset true: if the password is still within its duration, the age goes to -1, which stops
	 * later expiry checks; if it has already expired, the memory password is emptied instead.
	 * reset false stamps the current time and starts the countdown.
	 */
	public static void setServerPasswordAge(boolean reset)
	{
	  
	  if (reset) {
	    if (testPasswordAge()) {
	      _passwordAge = -1L;
	    } else {
	      _password = "";
	      Log.d("RapidMobile","Password emptied");
	    }
	  } else {
	    _passwordAge = (new Date()).getTime();
	  }
	   
	}
	
	/**
	 * Returns true unless a clock is running, a non-negative duration exists and that duration has
	 * passed. With a 5-minute duration (300,000 ms) stamped at t, a check at t+250,000 gives diff
	 * 249,000 and passes, while a check at t+301,001 gives diff 300,001 and fails.
	 */
	public static boolean testPasswordAge()
	{
	  
    boolean result = true;
    
    // An age below 1 or a negative duration leaves result true, so the password never expires in
    // those cases.
    if (_passwordAge >= 1 && getAllAppStorePasswordDuration() >= 0) {
    
      long now = (new Date()).getTime();
    
      // Multiplying by 60L makes the product a long, so a large minute count cannot overflow int.
      long duration = getAllAppStorePasswordDuration() * 60L * 1000;
    
      // Subtracting 1000 adds one second of grace before the password counts as expired.
      long diff = now - _passwordAge - 1000;
    
      result = diff < duration;
    
      Log.d("RapidMobile","Tested password age, now = " + now + ", age = " + _passwordAge + ", difference = " + diff + ", duration = " + duration + ",  result =  " + result);
    
    }
    
    return result;

	}
	 
	public static String getAppId()
	{
	  return _sharedPreferences.getString(APP_ID, null);
	}
	public static void setAppId(String appId)
  {
    setPreference(APP_ID, appId);
  }
	public static String getVersion()
  {
    return _sharedPreferences.getString(VERSION, null);
  }
	public static void setVersion(String version)
  {
    setPreference(VERSION, version);
  }
	public static String getDownloadAppId()
  {
    return _sharedPreferences.getString(DOWNLOAD_APP_ID, null);
  }
	public static void setDownloadAppId(String downloadAppId)
  {
    setPreference(DOWNLOAD_APP_ID, downloadAppId);
  }
	public static String getDownloadVersion()
  {
    return _sharedPreferences.getString(DOWNLOAD_VERSION, null);
  }
	public static void setDownloadVersion(String downloadVersion)
  {
    setPreference(DOWNLOAD_VERSION, downloadVersion);
  }
  public static boolean getCheckForUpdates()
  {
    return _sharedPreferences.getBoolean(CHECK_UPDATES, false);
  }
  public static void setCheckForUpdates(boolean checkForUpdates)
  {
    setPreference(CHECK_UPDATES, checkForUpdates);
  }
	
	public static String getSavedHtml()
	{
	  return _sharedPreferences.getString(SAVED_HTML, null);
	}
	public static void setSavedHtml(String html)
	{
	  setPreference(SAVED_HTML, html);
	}
	public static String getSavedUrl()
  {
    return _sharedPreferences.getString(SAVED_URL, null);
  }
	public static void setSavedUrl(String url)
	{
	  setPreference(SAVED_URL, url);
	}
	public static int getStatusbarColour()
  {
    return _sharedPreferences.getInt(STATUSBAR_COLOUR, DEFAULT_STATUSBAR_COLOUR);
  }
	public static int getStatusbarButtonDownColour()
  {
    return _sharedPreferences.getInt(STATUSBAR_BUTTONDOWN_COLOUR, DEFAULT_STATUSBAR_BUTTONDOWN_COLOUR);
  }
  public static int getStatusbarTextColour()
  {
    return _sharedPreferences.getInt(STATUSBAR_TEXT_COLOUR, DEFAULT_STATUSBAR_TEXT_COLOUR);
  }
  public static String getStatusbarIconColour()
  {
    return _sharedPreferences.getString(STATUSBAR_ICON_COLOUR, DEFAULT_STATUSBAR_ICON_COLOUR);
  }
  /**
   * Copies the colours read from the current app's details.txt (positions 3 to 6) into
   * preferences, so the getStatusbar getters stop depending on the file; each falls back to its
   * default when the file is missing or a value won't parse.
   */
  public static void setStatusbarColours()
  {
    setPreference(STATUSBAR_COLOUR, getDownloadStatusbarColour());
    setPreference(STATUSBAR_BUTTONDOWN_COLOUR, getDownloadStatusbarButtonDownColour());
    setPreference(STATUSBAR_TEXT_COLOUR, getDownloadStatusbarTextColour());
    setPreference(STATUSBAR_ICON_COLOUR, getDownloadStatusbarIconColour());
  }
  public static boolean getDebugging()
  {
    return _sharedPreferences.getBoolean(DEBUGGING, DEFAULT_DEBUGGING);
  }
  public static void setDebugging(boolean debugging)
  {
    setPreference(DEBUGGING, debugging);
  }
  public static boolean getSafetyOn()
  {
    return _sharedPreferences.getBoolean(SAFETY_ON, DEFAULT_SAFETY_ON);
  }
  public static void setSafetyOn(boolean on)
  {
    setPreference(SAFETY_ON, on);
  }
  public static int getSafetyInterval()
  {
    return _sharedPreferences.getInt(SAFETY_INTERVAL, DEFAULT_SAFETY_INTERVAL);
  }
  public static void setSafetyInterval(int interval)
  {
    setPreference(SAFETY_INTERVAL, interval);
  }
  public static String getSafetyStart()
  {
    return _sharedPreferences.getString(SAFETY_START, DEFAULT_SAFETY_START);
  }
  public static void setSafetyStart(String start)
  {
    setPreference(SAFETY_START, start);
  }
  public static String getSafetyEnd()
  {
    return _sharedPreferences.getString(SAFETY_END, DEFAULT_SAFETY_END);
  }
  public static void setSafetyEnd(String end)
  {
    setPreference(SAFETY_END, end);
  }
  public static String getSafetyDays()
  {
    return _sharedPreferences.getString(SAFETY_DAYS, DEFAULT_SAFETY_DAYS);
  }
  public static void setSafetyDays(String days)
  {
    setPreference(SAFETY_DAYS, days);
  }
  /**
   * Decodes the "key=value|key=value|" string that setSavedStringsMap writes: "a=1|b=2|" gives
   * {a=1, b=2}, and a piece such as "a=" has no text after the sign and is dropped. Returns null
   * only when nothing is stored, while a stored empty string gives an empty map.
   */
  public static Map<String,String> getSavedStringsMap()
  {
    String savedStrings = _sharedPreferences.getString(SAVED_STRINGS, null);
    if (savedStrings != null)
    {
      Map<String, String> map = new HashMap<String, String>();
      String[] lines = savedStrings.split("\\|");
      for (String line : lines)
      {
        String[] keyValue = line.split("=");
        if (keyValue.length > 1)
          map.put(keyValue[0], keyValue[1]);
      }
      return map;
    }
    return null;
  }
  /**
   * A null map removes the key; otherwise each non-null entry is written as key=value followed by
   * "|", in HashMap order, and an empty map is stored as "".
   */
  public static void setSavedStringsMap(Map<String,String> map)
  {
    String sValue = null;
    
    if (map != null)
    {
      sValue = "";
      for (String key : map.keySet())
      {
        String value = map.get(key);
        if (value != null)
          sValue += key + "=" + value + "|";
      }
    }
    
    setPreference(SAVED_STRINGS, sValue);
  }
  public static String getSavedString(String key)
  {
    Map<String,String> map = getSavedStringsMap();
    if (map == null)
      return null;
    return map.get(key);
  }
  /**
   * Each call parses, changes and rewrites the whole encoded string. Passing a null value drops
   * that key, because setSavedStringsMap skips null values.
   */
  public static void setSavedString(String key, String value)
  {
    Map<String,String> map = getSavedStringsMap();
    // If no map is stored yet, getSavedStringsMap gives null, and a new map is started.
    if (map == null) map = new HashMap<String, String>();
    map.put(key, value);
    setSavedStringsMap(map);
  }
  
  /**
   * With the key removed, getSavedStringsMap and getSavedString return null until something is
   * saved again.
   */
  public static void clearSavedStrings() {
    _sharedPreferences.edit().putString(SAVED_STRINGS, null).commit();
  }
  
  public static String getSessionCookie()
  {
    return _sharedPreferences.getString(SESSION_COOKIE, null);
  }
  public static void setSessionCookie(String sessionCookie)
  {
    setPreference(SESSION_COOKIE, sessionCookie);
  }
  public static String getSettingsMessage()
  {
    return _sharedPreferences.getString(SETTINGS_MESSAGE, null);
  }
  public static void setSettingsMessage(String settingsMessage)
  {
    setPreference(SETTINGS_MESSAGE, settingsMessage);
  }
  public static boolean getSettingsServerShow()
  {
    return _sharedPreferences.getBoolean(SETTINGS_SERVER_SHOW, DEFAULT_SETTINGS_SERVER_SHOW);
  }
  public static void setSettingsServerShow(boolean settingsServerShow)
  {
    setPreference(SETTINGS_SERVER_SHOW, settingsServerShow);
  }
  public static String getSettingsApplications()
  {
    return _sharedPreferences.getString(SETTINGS_APPLICATIONS, null);
  }
  public static void setSettingsApplications(String settingsApplications)
  {
    setPreference(SETTINGS_APPLICATIONS, settingsApplications);
  }
  
  public static boolean getOnline()
  {
    return _sharedPreferences.getBoolean(ONLINE, false);
  }
  public static void setOnline(boolean online)
  {
    setPreference(ONLINE, online);
  }
  
  public static String getLastError()
  {
    return _sharedPreferences.getString(LAST_ERROR, null);
  }
  public static void setLastError(String lastError)
  {
    setPreference(LAST_ERROR, lastError);
  }
  
  /**
   * When no id is stored, each call makes a different 6-character id from the first hex digits of
   * a random UUID and does not save it, so setDeviceId is needed to keep one.
   */
  public static String getDeviceId()
	{
	  String deviceId = _sharedPreferences.getString(DEVICE_ID, null);
	  if (deviceId == null)
	    deviceId = UUID.randomUUID().toString().substring(0, 6);
	  return deviceId;
	}
	public static void setDeviceId(String deviceId)
	{
	  setPreference(DEVICE_ID, deviceId);
	}
	public static AssetManager getAssetManager()
	{
	  return _assetManager;
	}
	
	/**
	 * commit writes synchronously, so the value is on disk when the call returns.
	 */
	public static void setPreference(String name, String value)
	{
	  _sharedPreferences.edit().putString(name, value).commit();
	}
	public static void setPreference(String name, int value)
	{
	  _sharedPreferences.edit().putInt(name, value).commit();
	}
	public static void setPreference(String name, boolean value)
  {
    _sharedPreferences.edit().putBoolean(name, value).commit();
  }
	/**
	 * A null value removes the entry, so getEncryptedPreference then returns its default.
	 */
	public static void setEncryptedPreference(String name, String value)
	{
	  if (value == null)
	  {
	    _sharedPreferences.edit().putString(name, null).commit();
	  }
	  else
	  {
  	  try
  	  {
        value = Encryption.encrypt(value, _encryptionProvider);
      }
  	  catch (Exception e)
  	  {
  	    Log.e("RapidMobile", "Failed to encrypt value :" + e.getMessage(), e);
  	  } 
      _sharedPreferences.edit().putString(name, value).commit();
	  }
	}
	/**
	 * Only a stored value goes through decryption; the default is returned exactly as given.
	 */
	public static String getEncryptedPreference(String name, String defaultValue)
	{
	  String value = _sharedPreferences.getString(name, null);
	  if (value != null)
	  {
      try
      {
        value = Encryption.decrypt(value, _encryptionProvider);
      }
      catch (Exception e)
      {
        Log.e("RapidMobile", "Failed to decrypt value for " + name + " :" + e.getMessage(), e);
      } 
	  }
	  else
	  {
	    value = defaultValue;
	  }
	  return value;
	}
	
  /**
   * details.txt holds the app id on its first line and the version on its second; the version is
   * returned only when the first line matches appId, so "app1\n2.3" gives "2.3" for app1 and null
   * for any other id.
   */
  public static String getAppVersion(String appId)
  {
    File detailsFile = new File(Main.getFileRoot() + "/" + appId + "/details.txt");
    
    if (detailsFile.exists())
    {
      try
      {
      
        String details = Strings.getString(detailsFile);
  
        String[] lines = details.split("\\r?\\n");
  
        if (lines.length > 1)
        {
          String detailsAppId = lines[0].trim();
          String detailsVersion = lines[1].trim();
          if (appId.equals(detailsAppId))
            return detailsVersion;
        }
  
      }
      catch (Exception ex)
      {
        Log.e("RapidMobile", "Error app version for " + appId, ex);
      }
    }
    
    return null;
  }
	
	/**
	 * Reads the colour at the given position of the current app's details.txt and returns
	 * defaultColour when the file, the line or a valid hex value is missing.
	 */
	private static int getDetailsFileColour(int defaultColour, int line)
  {
    String colour = null;
    
    try
    {
      
      String fileRoot = Main.getFileRoot();
      
      File detailsFile = new File(fileRoot + "/" + getAppId() + "/details.txt");
      
      if (detailsFile.exists())
      {
      
        String details = Strings.getString(detailsFile);
  
        String[] lines = details.split("\\r?\\n");
  
        if (lines.length > line)
        {
          // "#336699" loses its "#", gains "FF" alpha to become "FF336699", and parses to
          // 0xFF336699, which is -13408615 as an int; "0x" prefixes are stripped the same way.
          colour = lines[line].trim().toUpperCase();
          if (colour.startsWith("#"))
            colour = colour.substring(1);
          if (colour.startsWith("0X"))
            colour = colour.substring(2);
          if (colour.length() == 6)
            colour = "FF" + colour;
          // Long.parseLong is used because values with high alpha, such as FF336699, exceed int's
          // range; the cast keeps the low 32 bits as a packed ARGB int.
          defaultColour = (int)Long.parseLong(colour, 16);
        }
      }    
    }
    catch (Exception e)
    {
      Log.e("RapidMobile", "Error in getting download status bar colour from " + colour + " position  " + line, e);
    }
    return defaultColour;
}
  
  public static int getDownloadStatusbarColour()
  {
    return getDetailsFileColour(DEFAULT_STATUSBAR_COLOUR, 3);
  }
  
  public static int getDownloadStatusbarButtonDownColour()
  {
    return getDetailsFileColour(DEFAULT_STATUSBAR_BUTTONDOWN_COLOUR, 4);
  }
  
  public static int getDownloadStatusbarTextColour()
  {
    return getDetailsFileColour(DEFAULT_STATUSBAR_TEXT_COLOUR, 5);
  }
  
  /**
   * Position 6 of the current app's details.txt, lower-cased, replaces the default icon colour
   * when that line exists.
   */
  public static String getDownloadStatusbarIconColour()
  {
    String colour = DEFAULT_STATUSBAR_ICON_COLOUR;
    try
    {
      String fileRoot = Main.getFileRoot();
      
      File detailsFile = new File(fileRoot + "/" + getAppId() + "/details.txt");
      
      if (detailsFile.exists())
      {
        String details = Strings.getString(detailsFile);
  
        String[] lines = details.split("\\r?\\n");
  
        if (lines.length > 6)
        {
          colour = lines[6].trim().toLowerCase();
        }
      }
    }
    catch (Exception e)
    {
      Log.e("RapidMobile", "Error in getDownloadStatusbarIconColour colour = " + colour, e);
    }
    return colour;
  }
  
  /**
   * Scans the stored applications JSON array for an object whose "id" equals appId. An entry
   * without an "id" throws, which ends the search and returns null.
   */
  public static String getAppTitle(String appId)
  {
    String settingsApplications = _sharedPreferences.getString(SETTINGS_APPLICATIONS, null);
    if (settingsApplications != null)
    {
      try
      {
        JSONArray apps = new JSONArray(settingsApplications);
        for (int i = 0; i < apps.length(); ++i)
        {
          JSONObject app = apps.getJSONObject(i);
          if (appId.equals(app.getString("id")))
            return app.getString("title");
        }
      }
      catch (Exception ex)
      {
        Log.e("RapidMobile", "Error getting app title for " + appId, ex);
      }
    }
    return null;
  }

  /**
   * Returns the matching app's storePasswordDuration, or -1 when the field, the app or the stored
   * list is missing, or when parsing fails.
   */
  public static int getAppStorePasswordDuration(String appId)
  {
    String settingsApplications = _sharedPreferences.getString(SETTINGS_APPLICATIONS, null);
    if (settingsApplications != null)
    {
      try
      {
        JSONArray apps = new JSONArray(settingsApplications);
        for (int i = 0; i < apps.length(); ++i)
        {
          JSONObject app = apps.getJSONObject(i);
          if (appId.equals(app.getString("id")))
            return app.optInt("storePasswordDuration", DEFAULT_PASSWORD_DURATION);
        }
      }
      catch (Exception ex)
      {
        Log.e("RapidMobile", "Error getting app no retain password for " + appId, ex);
      }
    }
    return DEFAULT_PASSWORD_DURATION;
  }
  
  /**
   * Picks the smallest non-negative duration across all apps, so durations [-1, 30, 5] give 5 and
   * a list where none is set gives -1. This value decides which mode getServerPassword and
   * setServerPassword use.
   */
  public static int getAllAppStorePasswordDuration() {
    
    int duration = DEFAULT_PASSWORD_DURATION;
    
    String settingsApplications = _sharedPreferences.getString(SETTINGS_APPLICATIONS, null);
    if (settingsApplications != null)
    {
      try
      {
        JSONArray apps = new JSONArray(settingsApplications);
        if (apps.length() > 0) {
          for (int i = 0; i < apps.length(); ++i)
          {
            JSONObject app = apps.getJSONObject(i);
            int appDuration = app.optInt("storePasswordDuration", DEFAULT_PASSWORD_DURATION);
            // The duration < 0 test lets the first non-negative value replace the starting -1.
            if (appDuration >= 0 && (appDuration < duration || duration < 0))
              duration = appDuration;
          }
        }
      }
      catch (Exception ex)
      {
        Log.e("RapidMobile", "Error getting all app no store password", ex);
      }
    }
    return duration;
  }
  
  /**
   * Takes an integer from position 7 of the current app's details.txt and writes it as
   * storePasswordDuration into each stored application entry with that id, saving the list only
   * when a value actually differs. For example, "15" replaces a stored 30. Because the minimum in
   * getAllAppStorePasswordDuration can change, this can switch how the password is stored.
   */
  public static void updatePasswordDuration() {
    
    String appId = getAppId();
    String detailsPasswordDurationString = null;
    
    try
    {
      
      String fileRoot = Main.getFileRoot();
      
      File detailsFile = new File(fileRoot + "/" + appId + "/details.txt");
      
      if (detailsFile.exists())
      {
      
        String details = Strings.getString(detailsFile);
  
        String[] lines = details.split("\\r?\\n");
  
        if (lines.length > 7)
          {
           detailsPasswordDurationString = lines[7].trim().toLowerCase();
           // Blank or non-integer text leaves the stored settings unchanged.
           if (detailsPasswordDurationString.length() > 0 && Numbers.isInteger(detailsPasswordDurationString))
            {
              int detailsPasswordDuration = Integer.parseInt(detailsPasswordDurationString);
              String settingsApplications = _sharedPreferences.getString(SETTINGS_APPLICATIONS, null);
              if (settingsApplications != null)
              {
                try
                {
                  JSONArray apps = new JSONArray(settingsApplications);
                  boolean changed = false;
                  for (int i = 0; i < apps.length(); ++i)
                  {
                    JSONObject app = apps.getJSONObject(i);
                    if (appId.equals(app.getString("id"))) {
                      if (detailsPasswordDuration != app.optInt("storePasswordDuration", DEFAULT_PASSWORD_DURATION)) {
                        app.put("storePasswordDuration", detailsPasswordDuration);
                        changed = true;
                      }
                    }
                  }
                  
                  if (changed)
                    setSettingsApplications(apps.toString());
                  
                }
                catch (Exception ex)
                {
                  Log.e("RapidMobile", "Error getting app no retain password for " + appId, ex);
                }
              }
            }
          }
        } 
    }
    catch (Exception ex)
    {
      Log.e("RapidMobile", "Error in updatePasswordRetention downloadPasswordDurationString = " + detailsPasswordDurationString, ex);
    }
      
  }

  /**
   * Finds the index of the current timeout in the resource array, or -1 when no entry matches.
   */
  public static int getServerTimeoutPosition(Resources resources) 
  {
    String[] timeoutValues = resources.getStringArray(R.array.settings_server_timeout_values);
    // The match is on exact text, so the array entries must be written as plain digits such as
    // "10000".
    String timeout = Integer.toString(getServerTimeout());
    if (timeoutValues != null)
      for (int i = 0; i < timeoutValues.length; i++)
        if (timeoutValues[i].equals(timeout))
          return i;
    return -1;
  }
  
  /**
   * Converts a list position back to milliseconds, returning the default when the position is past
   * the end of the array.
   */
  public static int getServerTimeoutValue(Resources resources, int position) 
  {
    String[] timeoutValues = resources.getStringArray(R.array.settings_server_timeout_values);
    
    if (timeoutValues != null && timeoutValues.length > position) {
      return Integer.parseInt(timeoutValues[position]);
    }
    
    return DEFAULT_SERVER_TIMEOUT;
  }
  
  
}
