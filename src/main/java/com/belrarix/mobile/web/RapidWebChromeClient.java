/*
 * Connects WebView page events to the Main activity. Console messages and window closing are
 * logged, and JavaScript alert() and confirm() calls are shown as native dialogs, each of which
 * settles the page's JsResult. An alert whose text ends with the auth-fail string opens a
 * PasswordDialogue instead, and the page's alert stays pending until that dialogue's task reaches
 * onPostExecute. The remaining overrides only defer to WebChromeClient.
 */
package com.belrarix.mobile.web;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.belrarix.mobile.Log;
import com.belrarix.mobile.Main;
import com.belrarix.mobile.R;
import com.belrarix.mobile.dialogues.PasswordDialogue;

public class RapidWebChromeClient extends WebChromeClient {

	/**
	 * Set once in the constructor; it is the context for every AlertDialog built here and supplies
	 * the fragment manager for the password dialogue.
	 */
	private Main _main;

	public RapidWebChromeClient(Main main) {
		_main = main;
	}

	public void onCloseWindow(WebView window){
		super.onCloseWindow(window);
		Log.d("RapidMobile", "RapidWebChromeClient.onCloseWindow()");
	}

	public boolean onConsoleMessage(ConsoleMessage consoleMessage){
		if (consoleMessage == null) {
			Log.d("RapidMobile", "RapidWebChromeClient.onConsoleMessage() : no message");
		} else {
			// Logs the level, text and line of the page's console output; the source file of the
			// message is not logged.
			Log.d("RapidMobile", "RapidWebChromeClient.onConsoleMessage() : level = " + consoleMessage.messageLevel() + ", message = " + consoleMessage.message() + ", line number = " + consoleMessage.lineNumber());
		}
		return super.onConsoleMessage(consoleMessage);
	}

	public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg){
		return super.onCreateWindow(webView, isDialog, isUserGesture, resultMsg);
	}

	public void onReceivedTitle(WebView webView, String title){
		super.onReceivedTitle(webView, title);
	}

	public void onRequestFocus(WebView webView){
		super.onRequestFocus(webView);
	}

	public void onShowCustomView(View view, CustomViewCallback callback){
		super.onShowCustomView(view, callback);
	}

	// alerts ending with the auth fail text ask for a password, all others show a dialogue that can't be cancelled
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		// The suffix is compared with the localized resource string, so the page must end its
		// alert text with exactly that text, e.g. "Sync: " followed by the auth-fail string takes
		// the password path.
		if (message.endsWith(view.getResources().getString(R.string.main_authfail))) {
			// The task does no real background work; it acts as the dialogue's callback, and the
			// result.confirm() in onPostExecute is what lets the page's alert() return.
			AsyncTask<String, String, Boolean> task = new AsyncTask<String, String, Boolean>(){
				@Override
				protected Boolean doInBackground(String... params) {
					return true;
				}
				@Override
				protected void onPostExecute(Boolean success){
					// OK has shown Main again already; cancel has not
					Main.show();
					result.confirm();
				}
			};
			PasswordDialogue passwordDialogue = new PasswordDialogue();
			// The one task is given for both callback arguments, so the OK path and the cancel
			// path both end in onPostExecute and confirm the alert.
			passwordDialogue.init(task, task, true);
			passwordDialogue.show(_main.getFragmentManager(), "Password");
		} else {
			// Only the OK button settles this alert, so the dialog must not be dismissable any
			// other way.
			Dialog alertDialog = new AlertDialog.Builder(_main, android.R.style.Theme_DeviceDefault_Dialog_MinWidth)
            	.setTitle(R.string.alert_title)
            	.setMessage(message)
            	.setCancelable(false)
            	.setPositiveButton(android.R.string.ok,
            		new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int which) {
            				result.confirm();
            			}
            		}
            	).create();
			// Repeated on the built dialog, together with blocking touches outside it, so neither
			// the back key nor a stray tap can close it and leave the page's JsResult unsettled.
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
        // Returning true tells the WebView that this client shows the dialog and will settle the
        // result itself, so the page's script waits until then.
        return true;
	}
	 
	// ok confirms the result; cancel, back or a touch outside cancels it
	public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
    	// Each way out calls exactly one of confirm or cancel, so the page's confirm() gets true
    	// for OK and false for any other exit.
    	new AlertDialog.Builder(_main, android.R.style.Theme_DeviceDefault_Dialog_MinWidth)
    	.setMessage(message)
    	.setPositiveButton(android.R.string.ok,
    		new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			result.confirm();
        		}
        	}
        ).setNegativeButton(android.R.string.cancel,
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				result.cancel();
    			}
    		}
    	).setOnCancelListener(
    		new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialog) {
    				result.cancel();
    			}
    		}
    	).create().show();
        return true;
	}

}
