// Stand-in for Google Play services' vision library (no registry serves it): a detector that hands
// what it finds in a frame to its processor.
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.util.SparseArray;

public abstract class Detector<T> {

	private Processor<T> _processor;

	public interface Processor<T> {
		void release();
		void receiveDetections(Detections<T> detections);
	}

	public static class Detections<T> {

		private final SparseArray<T> _items;

		public Detections(SparseArray<T> items) {
			_items = items;
		}

		public SparseArray<T> getDetectedItems() {
			return _items;
		}

	}

	public abstract SparseArray<T> detect(Bitmap frame);

	public void setProcessor(Processor<T> processor) {
		_processor = processor;
	}

	// runs detection on one camera frame and passes the result on
	public void receiveFrame(Bitmap frame) {
		if (_processor != null) _processor.receiveDetections(new Detections<T>(detect(frame)));
	}

}
