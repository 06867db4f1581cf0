package com.belrarix.mobile;

import android.location.Location;

public class LocationSender implements Runnable {

	// handle back to the main activity
	private Main _main;

	private OutputWriter.Outputs _outputs;
	public OutputWriter.Outputs getOutputs() { return _outputs; }
	public void setOutputs(OutputWriter.Outputs outputs) {
		_outputs = outputs;
	}

	// handle back to the main activity
	public LocationSender(Main main) {
		_main = main;
	}

	// executed by the timer
	@Override
	public void run() {


		Log.i("LocationSender.run()");

		// if we have some outputs
		if (_outputs != null) {


			// get the last location
			Location location = Main.getLocation();

			// if not null
			if (location != null) {

				// build a json object of the data fields and rows required
				String dataJson = "{fields:['lat','lng','accuracy'],rows:[[" + location.getLatitude() + "," + location.getLongitude() + "," + location.getAccuracy() + "]]}";

				// get the raw output javascript
				String javaScript = _outputs.getJavaScript("SendGPS", dataJson);

				// run the java script
				_main.getRapidView().runJavaScript(javaScript);

			}

		}

	}

}
