// Stand-in for Google Play services' vision library (no registry serves it). The camera is a device,
// so this camera "sees" the image file that the system property camera.image names: started, it
// hands that picture to its detector as a frame.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

	public static final String IMAGE_PROPERTY = "camera.image";

	private final Detector<?> _detector;

	private CameraSource(Detector<?> detector) {
		_detector = detector;
	}

	public CameraSource start(SurfaceHolder holder) throws IOException {
		String image = System.getProperty(IMAGE_PROPERTY);
		if (image == null) throw new IOException("No camera: set " + IMAGE_PROPERTY + " to an image file");
		Bitmap frame = BitmapFactory.decodeFile(image);
		if (frame == null) throw new IOException("The camera cannot read " + image);
		_detector.receiveFrame(frame);
		return this;
	}

	public void stop() {
	}

	public void release() {
		stop();
	}

	public static class Builder {

		private final Detector<?> _detector;

		public Builder(Context context, Detector<?> detector) {
			_detector = detector;
		}

		public Builder setRequestedPreviewSize(int width, int height) {
			return this;
		}

		public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
			return this;
		}

		public CameraSource build() {
			return new CameraSource(_detector);
		}

	}

}
