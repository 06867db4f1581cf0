package com.belrarix.mobile.dialogues;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.belrarix.mobile.Main;
import com.belrarix.mobile.R;
import com.belrarix.mobile.web.RapidJavaScript.PermissionRequest;

/**
 * Explains why a permission is needed, using the rationale text of Main's pending
 * PermissionRequest. OK re-runs the permission check.
 */
public class RationaleDialogue extends DialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

  	final PermissionRequest permissionRequest = Main.getPermissionRequest();
  	
    // With no pending request no dialog is built and null is returned.
    if (permissionRequest != null) {
    	
	  	// create the alert
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_DeviceDefault_Dialog_MinWidth);
	
	    final Main main = Main.getActivity();
	    
	    // ignore the sensor for the orientation while the dialogue is shown
	    main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

	    // only OK, which gives the sensor back and asks again, closes it
	    setCancelable(false);
	
	    builder.setMessage(Main.getPermissionRequest().getRationaleId()).setTitle(R.string.rationale_title)
	        
	    // set a negative button as the user can't actually do anything - this will bring up the native permission dialogue
	    .setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {
	              
	    public void onClick(DialogInterface dialog, int id) {
	      
	      // let the sensor set the orientation again
	      main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	        
	      // show progress while the user interacts with the OS permissions dialog
	  	  main.runOnUiThread(new Runnable() {
	  	    @Override
	        public void run() {
	          // onClick already runs on the UI thread, where runOnUiThread runs the action at
	          // once.
	          Main.show();
	        }
	      });
	        
	      // check the permission again with only the request's intent id and parameters
	      Main.checkPermission(Manifest.permission.READ_PHONE_STATE, new PermissionRequest(permissionRequest.getIntentId(),permissionRequest.getParameters()));
	    }
	  });
	  
      return builder.create();
  	  
    } else {
        
      return null;
        
    }
    
  }
}
