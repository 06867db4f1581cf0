/*
 * Builds a dialog that asks the user to turn on location. The positive button opens the system
 * location settings page, and the negative button only closes the dialog. Nothing here checks
 * whether location was actually turned on after the settings page closes.
 */
package com.belrarix.mobile.dialogues;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.belrarix.mobile.R;

public class GPSDialogue extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The MinWidth device theme keeps the dialog from shrinking to the width of its text.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_DeviceDefault_Dialog_MinWidth);

        builder.setMessage(R.string.gps_text).setTitle(R.string.gps_title).setPositiveButton(R.string.update_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The settings page opens as a separate activity, and its outcome is not
                        // returned here.
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.update_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

        return builder.create();
    }
}
