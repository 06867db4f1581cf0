package com.belrarix.mobile.web;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.belrarix.mobile.Log;
import com.belrarix.mobile.Main;
import com.belrarix.mobile.OutputWriter;
import com.belrarix.mobile.RapidSettings;
import com.belrarix.mobile.SafetyService;
import com.belrarix.mobile.camera.ScanBarcode;
import com.belrarix.mobile.tasks.UploadImagesTask;
import com.belrarix.utils.Mobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;

public class RapidJavaScript{

  private static Main _main;

  public RapidJavaScript(Main main) {

    _main = main;
    _main.setRapidJavaScript(this);

  }

  @JavascriptInterface
  public String getClientVersion(){

    String version = "unknown";

    try {

      version = _main.getPackageManager().getPackageInfo(_main.getPackageName(), 0).versionName;

    } catch (PackageManager.NameNotFoundException e) {}

    return version;

  }

  @JavascriptInterface
  public void savePage(String html){
	
	html = "<!DOCTYPE html encoding=\"utf-8\"><html>" + html + "</html>"; 

    String logHtml = html.replace("\n","");

    Log.d("RapidMobile","RapidJavaScript.savePage() called, html = " + logHtml.substring(0, Math.min(Main.HTML_LOG_SIZE, logHtml.length())) + "...");

    RapidSettings.setSavedHtml(html);

  }

  @JavascriptInterface
  public boolean isOnline() {

    boolean online = RapidSettings.getOnline();

    Log.d("RapidMobile","RapidJavaScript.isOnline() called - online = " + online);

    return online;

  }

  @JavascriptInterface
  public void openPhone(String phoneNumber){

    Log.d("RapidMobile","RapidJavaScript.openPhone() called");

    try {

      Uri callUri = Uri.parse("tel:" + phoneNumber);
      Intent callIntent = new Intent(Intent.ACTION_DIAL);

      if (Mobile.isIntentAvailable(_main,callIntent)) {

        callIntent.setData(callUri);
        _main.startActivity(callIntent);

      } else {

        Log.d("RapidMobile","RapidJavaScript.openPhone() - no intent handler available");

      }

    } catch (Exception e) {

      Log.e("RapidMobile","Error with opening call : " + e.getMessage(), e);
    }

  }

  @JavascriptInterface
  public void openSMS(String phoneNumber, String message){

    Log.d("RapidMobile","RapidJavaScript.openSMS() called");

    try {

      Uri smsUri = Uri.parse("smsto:"+phoneNumber);
      Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);

      if (Mobile.isIntentAvailable(_main,smsIntent)) {

        smsIntent.putExtra("sms_body", message);
        _main.startActivity(smsIntent);

      } else {

        Log.d("RapidMobile","RapidJavaScript.openSMS() - no intent handler available");

      }

    } catch (Exception e) {

      Log.e("RapidMobile","Error with opening sms : " + e.getMessage(), e);

    }

  }

  @JavascriptInterface
  public void openEmail(String to, String subject, String message){

    Log.d("RapidMobile","RapidJavaScript.openEmail() called");

    try {

      String[] email = {to};

      Intent emailIntent = new Intent(Intent.ACTION_SEND);

      emailIntent.setType("text/html");
      emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
      emailIntent.putExtra(Intent.EXTRA_TEXT, message);

      _main.startActivity(Intent.createChooser(emailIntent,"Send email using: "));

    } catch (Exception e) {

      Log.e("RapidMobile","Error with opening email : " + e.getMessage(), e);

    }

  }

  @JavascriptInterface
  public void openURL(String url){

    Log.d("RapidMobile","RapidJavaScript.openURL() called");

    try {

      Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

      if (Mobile.isIntentAvailable(_main,browser)) {

        _main.startActivity(browser);

      } else {

        Log.d("RapidMobile","RapidJavaScript.openURL() - no intent handler available");

      }

    } catch (Exception e) {

      Log.e("RapidMobile", "Error with opening URL : " + e.getMessage(), e);

    }

  }

  // a static class to hold permission stuff
  public static class PermissionRequest {

    private int _intentId;
    private int _rationaleId;
    private String[] _parameters;

    public int getIntentId() { return _intentId; }
    public String[] getParameters() { return _parameters; }
    public int getRationaleId() { return _rationaleId; }

    public PermissionRequest(int intentId, String... parameters) {
      _intentId = intentId;
      _parameters = parameters;
    }
    public PermissionRequest(int intentId, int rationaleId, String... parameters) {
      _intentId = intentId;
      _rationaleId = rationaleId;
      _parameters = parameters;
    }

  }

  // general routine to create and start the image capture/select intent
  private void startImageIntent(boolean allowCamera, boolean allowGallery, String imageButtonId, int maxDimension, int quality, boolean multi){

    // turn off to allow user's file path to be seen by intent chooser
    final StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
    StrictMode.setVmPolicy(vmPolicy);

    PermissionRequest permissionRequest = new PermissionRequest(Main.INTENT_ADD_IMAGE, imageButtonId, Integer.toString(maxDimension), Integer.toString(quality));

    boolean permitCamera = false;
    boolean permitExternalStorage = false;
    boolean permitImageLocation = false;

    permitCamera = Main.checkPermission(Manifest.permission.CAMERA, permissionRequest);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      permitExternalStorage = Main.checkPermission(Manifest.permission.READ_MEDIA_IMAGES, permissionRequest);
      permitImageLocation = Main.checkPermission(Manifest.permission.ACCESS_MEDIA_LOCATION, permissionRequest);
    } else {
      permitExternalStorage = Main.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionRequest);
      permitImageLocation = true;
    }

    if ((permitExternalStorage) && ((allowCamera && permitCamera) || (allowGallery && permitImageLocation))) {

      // start constructing our intents
      String fileName = "rapid";
      String fileUrl = null;
      boolean captureAvailable = false;
      boolean selectAvailable = false;
      Intent selectIntent = null;
      Intent captureIntent = null;

      // create a generic name for the file
      fileName += new SimpleDateFormat("yyyyMMdd_HHmmssS").format(new Date()) + ".jpg";

      // the chooser
      Intent chooseIntent = new Intent(Intent.ACTION_CHOOSER);

      if (allowCamera) {

        // the camera intent
        captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // check we have something that can handle this intent
        captureAvailable = Mobile.isIntentAvailable(_main, captureIntent);

        // if a capture intent isn't available then there's no point looking for a file path
        if (captureAvailable) {

          File destination = null;

          // set the destination for the image
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

          } else {

            destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

          }

          // add it to the file out parameter
          File image = new File(destination + "/" + fileName);

          captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));

          // create a destination uri to be controlled outside this if block
          fileUrl = image.toURI().toString();

        }

      }

      if (allowGallery) {

        // android 10+ requires an external images uri
        Uri extImagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          extImagesUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }

        // create the select intent
        selectIntent = new Intent(Intent.ACTION_PICK,extImagesUri);

        // select can only be used if it is available and permitted
        selectAvailable = Mobile.isIntentAvailable(_main, selectIntent) && permitImageLocation;

        if (selectAvailable) {

          if (multi) selectIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);

          if (fileUrl == null) fileUrl = _main.getFilesDir() + "/" + fileName;

        }

      } // end if select intent available

      // check we can do something
      if (captureAvailable || selectAvailable) {

        // if we can do both then add the capture intent as the initial intent
        if (captureAvailable && selectAvailable) {

          chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,new Intent[] { captureIntent });
          chooseIntent.putExtra(Intent.EXTRA_INTENT, selectIntent);

        } else if (captureAvailable) {

          // just use the capture intent as the one to start initially
          chooseIntent = captureIntent;

        } else {

          // just use the select intent as the one to start initially
          chooseIntent = selectIntent;

        }

        // we put together params for the saved page function
        HashMap<String,String> params = new HashMap<>();
        params.put("galleryControlId", imageButtonId);
        params.put("maxSize", Integer.toString(maxDimension));
        params.put("quality", Integer.toString(quality));
        params.put("fileName", fileUrl);

        RapidSettings.setSavedStringsMap(params);

        // save the page, so we can reload in main activity
        _main.savePage();

        // start the intent
        _main.startActivityForResult(chooseIntent, Main.INTENT_ADD_IMAGE);

      }

    }

  }

  @JavascriptInterface
  public void addImage(String imageButtonId, int maxDimension, int quality, boolean allowMultiple) {

    Log.d("RapidMobile","RapidJavaScript.addImage() with multi called");

    startImageIntent(true, true, imageButtonId, maxDimension, quality, allowMultiple);

  }

  @JavascriptInterface
  public void addImage(String imageButtonId, int maxDimension, int quality) {

    Log.d("RapidMobile","RapidJavaScript.addImage() without multi called");

    addImage(imageButtonId, maxDimension, quality, false);

  }

  @JavascriptInterface
  public void selectImage(String imageButtonId, int maxDimension, int quality, boolean allowMultiple) {

    Log.d("RapidMobile","RapidJavaScript.selectImage() called");

    startImageIntent(false, true, imageButtonId, maxDimension, quality, allowMultiple);

  }

  @JavascriptInterface
  public void removeImage(String imageButtonId, String url) {

    Log.d("RapidMobile","RapidJavaScript.removeImage() called, url = " + url);

    // the page's http://images/ form names the same file in _images
    if ((url != null) && url.startsWith("http://images/")) url = RapidSettings.INTERNALSERVER_URL + "/_images" + url.substring(13);

    // if this image is one from this app's folder
    if ((url != null) && url.startsWith(RapidSettings.INTERNALSERVER_URL + "/_images") && url.endsWith(".jpg")) {

      // strip the local server address
      String uri = url.substring(22);

      File imageFile = new File(Main.getFileRoot() + uri);

      if (imageFile.exists() && isWithin(new File(Main.getFileRoot() + "_images"), imageFile)) {

        imageFile.delete();

      }
    }

  }

  @JavascriptInterface
  public void uploadImages(String imageButtonId, String imageUrls, String successCallback, String errorCallback) {

    Log.d("RapidMobile","RapidJavaScript.uploadImages() called, urls = " + imageUrls);

    (new UploadImagesTask(imageUrls, successCallback, errorCallback)).execute();

  }

  @JavascriptInterface
  public void updateImage(String url, String data) {

    Log.d("RapidMobile","RapidJavaScript.updateImage() called, name = " + url);

    if ((url != null) && (data != null)) {

      try {

        if (url.startsWith("http://images/")
                && url.endsWith(".jpg")
                && data.startsWith("data:image/png;base64,")) {

          // strip the "http://images" prefix, keeping the leading slash
          String uri = url.substring(13);

          File imageFile = new File(Main.getFileRoot() + "_images" + uri);

          if (imageFile.exists() && isWithin(new File(Main.getFileRoot() + "_images"), imageFile)) {

            String pngData = data.substring(data.indexOf(",") + 1);

            byte[] pngBytes = Base64.decode(pngData, Base64.DEFAULT);

            Bitmap bitmap = BitmapFactory.decodeByteArray(pngBytes, 0, pngBytes.length);

            if (bitmap != null) {

              FileOutputStream out = new FileOutputStream(imageFile);
              try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
              } finally {
                out.close();
              }

            }

          }

        }

      } catch (Exception ex) {

        Log.e("RapidMobile","RapidJavaScript.updateImage() error : " + ex.getMessage(), ex);

      }

    }

  }

  @JavascriptInterface
  public void showMessage(String message) {

    Log.d("RapidMobile", "RapidJavaScript.showMessage() called, message = " + message);

    _main.showStatusBar(message);

  }

  @JavascriptInterface
  public void disableBackButton() {

    Log.d("RapidMobile","RapidJavaScript.disableBackButton() called");

    _main.disableBack();

  }

  @JavascriptInterface
  public void checkGPS(){

    Log.d("RapidMobile","RapidJavaScript.checkGPS() called");

    // get the location manager class
    LocationManager locationManager = _main.getLocationManager();

    // if the location manager is null then we don't have location services
    if (locationManager != null)

      if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) Main.getGPSDialogue().show(_main.getFragmentManager(), "RapidMobile-GPSDialogue");

  }

  @JavascriptInterface
  public void getGPS(int intervalSeconds, String outputJson){

    Log.d("RapidMobile","RapidJavaScript.getGPS() called");

    // get the location manager class
    LocationManager locationManager = _main.getLocationManager();

    // if the location manager is null then we don't have location services
    if (locationManager != null) {

      PermissionRequest permissionRequest = new PermissionRequest(Main.INTENT_GET_GPS, Integer.toString(intervalSeconds), outputJson);

      // if we have permission to get GPS information
      if (Main.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, permissionRequest)) {

        // if a listener interval has been set (an update interval)
        if (intervalSeconds > 0){

          // get network location if permitted
          if (Main.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, null)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervalSeconds * 1000, 1, _main.getLocationListener());
          }

          // get gps location if permitted - code shouldn't fall this far without having fine permissions so just check for them
          if (Main.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, null)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalSeconds * 1000, 1, _main.getLocationListener());

            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, intervalSeconds * 1000, 1, _main.getLocationListener());
          }

        } else {

          // we need to remove listeners
          _main.stopLocationUpdates(false);

        }

        try {

          // if we have an output for the location then add it
          if ((outputJson != null) && (outputJson.startsWith("["))) {

            OutputWriter.Outputs locationOutputs = new OutputWriter.Outputs(outputJson);

            // we need to add outputs from this control
            _main.getLocationSender().setOutputs(locationOutputs);

          }

        } catch (JSONException e) {

          Log.e("RapidMobile","Error adding location output : " + e.getMessage(), e);

        }

        // update now
        _main.sendLocation();

      }

    }

  }

  @JavascriptInterface
  public void stopGPS(){

    Log.d("RapidMobile","RapidJavaScript.stopGPS() called");

    // we need to remove listeners
    _main.stopLocationUpdates(false);

  }

  @JavascriptInterface
  public void navigateTo(double latitude, double longitude, String address, String mode){

    Log.d("RapidMobile","RapidJavaScript.navigateTo() called : " + latitude + ", " + longitude + ", " + address + "," + mode);

    String uriString = null;

    if ((latitude != 0) && (longitude != 0)) {
      uriString = "google.navigation:q=" + latitude + "," + longitude;
    } else {
      uriString = "google.navigation:q=" + Uri.encode(address);
    }

    // if there's a mode, one of the following:
    // mode=d for driving (default)
    // mode=l for bicycling
    // mode=w for walking
    if (mode != null) uriString += "&mode=" + mode;

    Uri mapsUri = Uri.parse(uriString);

    Intent navigateIntent = new Intent(Intent.ACTION_VIEW, mapsUri);

    navigateIntent.setPackage("com.google.android.apps.maps");

    // if we can then fire the intent, if not (they don't have google maps for example we won't do anything)
    if (Mobile.isIntentAvailable(_main, navigateIntent)){
      _main.startActivity(navigateIntent);
    }

  }

  @JavascriptInterface
  public void addBarcode(String outputsJson){

	PermissionRequest permissionRequest = new PermissionRequest(Main.INTENT_ADD_BARCODE, outputsJson);
	  
    if (Main.checkPermission(Manifest.permission.CAMERA, permissionRequest)){

      // create a barcode scanner intent
      Intent intent = new Intent(_main, ScanBarcode.class);
      intent.putExtra("outputs", outputsJson);

      _main.savePage();

      _main.startActivityForResult(intent, Main.INTENT_ADD_BARCODE);

    }

  }

  @JavascriptInterface
  public void addRFID(String outputsJson){

    _main.startRFID(outputsJson);

  }

  @JavascriptInterface
  public void close(){

    Main.getActivity().finish();

  }

  @JavascriptInterface
  public void logout(){

    // first call reset on rapid connection
    RapidConnection.reset();

    // now clear the session details
    RapidSettings.setServerUsername("");
    RapidSettings.setServerPassword("");

    // quit the app
    Main.getActivity().finish();

  }

  @JavascriptInterface
  public void setSafetyDays(String days){

    SafetyService.setDays(days);

  }

  @JavascriptInterface
  public void setSafetyStart(int hours, int minutes){

    SafetyService.setStart(hours, minutes);

  }

  @JavascriptInterface
  public void setSafetyEnd(int hours, int minutes){

    SafetyService.setEnd(hours, minutes);

  }

  @JavascriptInterface
  public void setSafetyOn(int interval){

    SafetyService.setInterval(interval);

    // if interval is more than 0 then we have a service to run
    if (interval > 0) {

      SafetyService.setSafetyOn(true);

      SafetyService.start(_main);

    } else {

      // shutting down the service
      SafetyService.setSafetyOn(false);

    }


  }

  @JavascriptInterface
  public boolean setSafetyAlarm(int minutes, int interval, int reminders, int reminder, boolean sound, String days, String times){

    // call SafetyService and ask it to set the alarm
    return SafetyService.setAlarm(_main, minutes, interval, reminders, reminder, sound, days, times);

  }

  @JavascriptInterface
  public boolean cancelSafetyAlarm(){

    // call SafetyService and ask it to cancel the alarm
    return SafetyService.cancelAlarm(_main);

  }

  @JavascriptInterface
  public String getUserName(){

    Log.d("RapidMobile","RapidJavaScript.getUserName() called");

    String userName = RapidSettings.getServerUsername();

    // just take the "core" of the name if we find a domain or other @ suffix
    if (userName != null) {

      if (userName.contains("\\")) userName = userName.substring(userName.indexOf("\\") + 1);
      if (userName.contains("@")) userName = userName.substring(0, userName.indexOf("@"));

    }

    return userName;

  }

  private static boolean isWithin(File base, File file) {
    try {
      String basePath = base.getCanonicalPath();
      String filePath = file.getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return filePath.equals(basePath) || filePath.startsWith(prefix);
    } catch (IOException e) {
      return false;
    }
  }

  @JavascriptInterface
  public int getVersion(){
    return 3;
  }

  @JavascriptInterface
  public boolean isMultiThreaded(){
    return true;
  }

}
