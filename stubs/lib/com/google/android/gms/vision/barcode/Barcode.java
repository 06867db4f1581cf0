// Stand-in for Google Play services' vision library (no registry serves it).
package com.google.android.gms.vision.barcode;

public class Barcode {

	public static final int ALL_FORMATS = 0;

	public String displayValue;

	public Barcode(String value) {
		displayValue = value;
	}

}
