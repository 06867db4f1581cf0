/*
 * Shows the last stored error text in a dialog whose only button closes it. The message is read
 * from the settings once, when the dialog is built, so an error stored while the dialog is open
 * does not appear in it.
 */
package com.belrarix.mobile.dialogues;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.belrarix.mobile.R;
import com.belrarix.mobile.RapidSettings;

public class LastErrorDialogue extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_DeviceDefault_Dialog_MinWidth);

        builder.setMessage(RapidSettings.getLastError()).setTitle(R.string.lasterror_title)
                .setNegativeButton(R.string.lasterror_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // do nothing
                    }
                });

        return builder.create();

    }
}
