/*
 * Asks the user whether to download an update for the current app and reports the choice in the
 * main activity's status bar. The message joins a start text, the app's title and an end text. On
 * yes, the app id is stored as the download target before the download starts.
 */
package com.belrarix.mobile.dialogues;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.belrarix.mobile.Main;
import com.belrarix.mobile.R;
import com.belrarix.mobile.RapidSettings;

public class UpdateDialogue extends DialogFragment {
 
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
	  
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_DeviceDefault_Dialog_MinWidth);
    
    String message = getString(R.string.update_text_start);
    // Held final so the click handler uses the id read when the dialog was built.
    final String appId = RapidSettings.getAppId();
    String title = RapidSettings.getAppTitle(appId);
    // With the title "Maps", the message becomes start + " Maps " + end; with a null or empty
    // title, the start and end texts are joined with no spaces added.
    if (title != null && title.length() > 0) message += " " + title + " ";
    message += getString(R.string.update_text_end);
    
    builder.setMessage(message).setTitle(R.string.update_title).setPositiveButton(R.string.update_yes, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // set the app to download on the settings
          RapidSettings.setDownloadAppId(appId);
          Main.getActivity().downloadApp();
          Main.getActivity().updateStatusBar(getString(R.string.update_done));
        }
      })
      .setNegativeButton(R.string.update_no, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // User cancelled the dialog
          Main.getActivity().updateStatusBar(getString(R.string.update_cancelled));
          
        }
      });
    
    return builder.create();
  }
}
