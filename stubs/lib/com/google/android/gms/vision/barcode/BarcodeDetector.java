// Stand-in for Google Play services' vision library (no registry serves it): reads the code in a
// frame with ZXing.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

public class BarcodeDetector extends Detector<Barcode> {

	private BarcodeDetector() {
	}

	@Override
	public SparseArray<Barcode> detect(Bitmap frame) {
		SparseArray<Barcode> barcodes = new SparseArray<Barcode>();
		int[] pixels = new int[frame.getWidth() * frame.getHeight()];
		frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), pixels)));
		try {
			// Decodes at most one code per frame, always at key 0; the library's detector can
			// report several.
			barcodes.put(0, new Barcode(new MultiFormatReader().decode(bitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText()));
		} catch (NotFoundException e) {
			// no code in this frame
		}
		return barcodes;
	}

	public static class Builder {

		public Builder(Context context) {
		}

		/**
		 * Formats are ignored here, while the library limits detection to them.
		 */
		public Builder setBarcodeFormats(int formats) {
			return this;
		}

		public BarcodeDetector build() {
			return new BarcodeDetector();
		}

	}

}
