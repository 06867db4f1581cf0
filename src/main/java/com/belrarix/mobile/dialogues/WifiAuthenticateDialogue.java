package com.belrarix.mobile.dialogues;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.belrarix.mobile.Main;
import com.belrarix.mobile.R;

/**
 * Offers three choices: open the authentication URL in an external browser, open the wifi
 * settings, or just close.
 */
public class WifiAuthenticateDialogue extends DialogFragment {
 
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
	  
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_MinWidth);
    
    builder.setMessage(R.string.authentication_message).setTitle(R.string.authentication_title)
    .setPositiveButton(R.string.authentication_yes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
    	// get the url
    	String url = Main.getActivity().getString(R.string.authentication_url);
    	// get an intent to open the url in an external browser rather than in our app
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
      }
    })
    .setNegativeButton(R.string.authentication_no, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // User cancelled the dialog
      }
    })
    .setNeutralButton(R.string.authentication_wifi, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
    	// get an intent to open the android settings wifi page
    	Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
      }
    });
    
    return builder.create();  
    
  }
  
}
