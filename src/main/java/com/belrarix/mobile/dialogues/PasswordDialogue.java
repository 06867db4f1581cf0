package com.belrarix.mobile.dialogues;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.belrarix.mobile.Main;
import com.belrarix.mobile.R;
import com.belrarix.mobile.RapidSettings;
import com.belrarix.mobile.tasks.CheckPasswordTask;
import com.belrarix.mobile.web.RapidConnection;

/**
 * Credentials prompt that stays open while CheckPasswordTask checks the entered values. The yes
 * task is handed to that check, and the no task runs on cancel.
 */
public class PasswordDialogue extends DialogFragment {

    private volatile AsyncTask<String, String, Boolean> _yesTask;
    private volatile AsyncTask<String, String, Boolean> _noTask;
    private volatile boolean _checkApp;

    // shown in the username field in place of a saved username
    private static final String USERNAME_OBSCURED = "********";

    // sets the tasks to run on yes and no, and whether the app is checked
    public void init(AsyncTask<String, String, Boolean> yesTask, AsyncTask<String, String, Boolean> noTask, boolean checkApp) {
        _yesTask = yesTask;
        _noTask = noTask;
        _checkApp = checkApp;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //create the alert
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_DeviceDefault_Dialog_NoActionBar_MinWidth);

        //get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The root is null because the AlertDialog supplies the parent through setView.
        View dialogView = inflater.inflate(R.layout.password, null);

        final EditText usernameField = dialogView.findViewById(R.id.password_server_username);
        final EditText passwordField = dialogView.findViewById(R.id.password_server_password);

        // focus the username if none is saved, otherwise obscure it and focus the password
        if ("".equals(RapidSettings.getServerUsername())) {
            usernameField.requestFocus();
        } else {
            usernameField.setText(USERNAME_OBSCURED);
            passwordField.requestFocus();
        }

        // A focused field is cleared only while a transformation method is set, so text the user
        // typed survives a later refocus. If the field is left empty, the placeholder comes back,
        // and OK then keeps the saved username.
        usernameField.setOnFocusChangeListener((v, gainFocus) -> {
            if (gainFocus) {
                if (usernameField.getTransformationMethod() != null) {
                    usernameField.setText("");
                    usernameField.setTransformationMethod(null);
                }
            } else if ("".equals(usernameField.getText().toString())) {
                usernameField.setTransformationMethod(new PasswordTransformationMethod());
                usernameField.setText(USERNAME_OBSCURED);
            }
        });

        // The positive listener is null here and attached in the show listener, so a click does
        // not dismiss the dialog automatically.
        builder.setView(dialogView).setTitle(R.string.password_prompt)
                .setPositiveButton(R.string.password_yes, null)
                .setNegativeButton(R.string.password_no, (dialog, id) -> {
                    if(_noTask != null) {
                        // On the serial executor the task runs only after any task already queued
                        // there.
                        _noTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                });

        //prevent us clicking outside the dialogue to dismiss it
        this.setCancelable(false);

        final Dialog dialog = builder.create();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        //Handle the yes button here so we can keep the dialogue on screen until we validate
        dialog.setOnShowListener(dialogInterface -> {

            // getButton returns the button only once the dialog is shown, hence this lookup inside
            // the show listener.
            final Button okButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setOnClickListener(view -> {
                //Clear any previous cookies we're about to use new stuff
                RapidSettings.setSessionCookie(null);
                // The old session is dropped before new credentials are stored, so the check
                // starts with no cookie.
                RapidConnection.reset();
                String username = usernameField.getText().toString();
                // only store the username if it was changed
                if(!USERNAME_OBSCURED.equals(username)) {
                    RapidSettings.setServerUsername(username);
                }
                // always store the password
                RapidSettings.setServerPassword(passwordField.getText().toString());
                //Disable the username field and ok button on the dialog while we check the credentials
                usernameField.setEnabled(false);
                // Disabling OK stops a second check being queued while one runs. The dialog and
                // button go to CheckPasswordTask, which decides what happens to them next.
                okButton.setEnabled(false);
                // check the credentials
                CheckPasswordTask checkPasswordTask = new CheckPasswordTask(Main.getActivity(), dialog, okButton, _yesTask, _checkApp);
                checkPasswordTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            });
        });

        return dialog;

    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show(FragmentManager manager, String tag){
        // hide before the dialog opens
        Main.hide();
        // Main.hide runs before the dialog is shown.
        super.show(manager,tag);
    }
}
