package com.belrarix.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		RapidSettings.init(context);

		Log.d("RapidMobile","InstallReferrerReceiver.onReceive() called");

		try {

			String rawReferrer = intent.getStringExtra("referrer");

			// the referrer can carry credentials so its value is not logged
			Log.d("RapidMobile", "referrer received = " + (rawReferrer != null));

			if (rawReferrer != null) updateSettings(rawReferrer);

		} catch (Exception ex) {

			Log.e("RapidMobile", "Error with InstallReferrerReceiver.onReceive() : " + ex.getMessage());

		}

	}

	public static void updateSettings(String rawReferrer) {

		// hide the server settings unless the referrer says otherwise
		RapidSettings.setSettingsServerShow(false);

		// get the raw pairs
		String[] rawPairs = rawReferrer.split("&");

		// the link, username and password we find
		String link = null;
		String user = null;
		String password = null;

		// loop the raw pairs
		for (String rawPair : rawPairs) {

			// split this up into a pair
			String[] pair = rawPair.split("=");

			// if there are two elements
			if (pair.length == 2) {

				// get the key, setting to lowercase
				String key = pair[0].toLowerCase();

				// get the value
				String value = pair[1];

				// server url
				if ("url".equals(key) || "s".equals(key)) {

					// keep the link for added logic just after
					link = value;

					// username
				} else if ("user".equals(key) || "u".equals(key)) {

					// store the username
					user = value;

					// password
				} else if ("password".equals(key) || "p".equals(key)) {

					// save the password
					password = value;

					// download app
				} else if ("download".equals(key) || "d".equals(key)) {

					// set this into the server settings
					RapidSettings.setDownloadAppId(value);

					// max timeout
				}  else if ("timeout".equals(key) || "o".equals(key)) {

					try {

						// parse the timeout as an int
						int timeout = Integer.parseInt(value);

						// only set if zero or more
						if (timeout >= 0) RapidSettings.setServerTimeout(timeout);

					} catch (Exception ex) {
						// ignore timeouts that aren't numbers
					}

					// show server settings on app launch
				} else if ("ticked".equals(key) || "t".equals(key)) {

					// boolean parse the value
					RapidSettings.setSettingsServerShow(Boolean.parseBoolean(value));

					// safety on
				} else if ("safeon".equals(key) || "so".equals(key)) {

					// boolean parse the value
					RapidSettings.setSafetyOn(Boolean.parseBoolean(value));

					// safety start
				} else if ("safestart".equals(key) || "ss".equals(key)) {

					// save the value
					RapidSettings.setSafetyStart(value);

					// safety end
				} else if ("safeend".equals(key) || "se".equals(key)) {

					// save the value
					RapidSettings.setSafetyEnd(value);

					// safety days
				} else if ("safedays".equals(key) || "sd".equals(key)) {

					// save the value
					RapidSettings.setSafetyDays(value);

				}

			}
		}

		// if we are here and have extracted all details
		// then there should be a link to a server with credentials

		if (link != null) {

			// set the path to this server
			RapidSettings.setServerUrl(link);

			// if there's a user
			if (user != null) {

				// set the user
				RapidSettings.setServerUsername(user);

				// if there's no pass word make an empty string
				if (password == null) password = "";
				// set the password
				RapidSettings.setServerPassword(password);

			}

		}

	}

}
