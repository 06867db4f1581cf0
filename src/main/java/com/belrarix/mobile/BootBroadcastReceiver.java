/*
 * When the device finishes booting, initialises the settings and starts the safety service, but
 * only if a positive safety interval is set; any other broadcast action is ignored.
 */
package com.belrarix.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("RapidMobile-BootBroadcastReceiver", "BootBroadcastReceiver onReceive");
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
			RapidSettings.init(context);
			// A zero or negative interval means the safety service is left stopped after boot.
			if (RapidSettings.getSafetyInterval() > 0) {
				context.startService(new Intent(context, SafetyService.class));
				Log.d("RapidMobile-BootBroadcastReceiver", "SafeyService started");
			}
		}
	}

}
