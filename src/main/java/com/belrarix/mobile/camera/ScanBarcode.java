/*
 * Shows a live camera preview, scans it for barcodes of any format, and returns the first value it
 * finds to the activity that started it. Each onResume builds a fresh detector, camera source and
 * surface callback, and onPause releases the camera and removes that callback, so the two always
 * run as a pair. The surface callback starts the camera once the surface exists, or asks for
 * camera permission first. The detector's processor ends the activity on the first frame that
 * holds a barcode, returning its text as "data" and the launch intent's "outputs" extra unchanged.
 */
package com.belrarix.mobile.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.belrarix.mobile.R;

import java.io.IOException;

public class ScanBarcode extends Activity {

    /**
     * Set once in onCreate; the surface callback and onPause both reach the preview through it.
     */
    SurfaceView _surfaceView;
    private BarcodeDetector _barcodeDetector;
    private CameraSource _cameraSource;
    /**
     * Copied from the launch intent on every resume; stays null if the extra is absent, and is
     * then returned as null.
     */
    private String _outputs;
    /**
     * Kept as a field so onPause can remove the same instance that onResume added.
     */
    private SurfaceHolder.Callback _surfaceCallback;
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to recognise the
     * camera request.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanbarcode);

        _surfaceView = findViewById(R.id.surfaceView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The lifecycle always runs onResume before onPause, so the camera source is set here.
        _cameraSource.release();
        // onResume adds a new callback for the new camera source
        _surfaceView.getHolder().removeCallback(_surfaceCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the surface was made before the camera could start, so a new one starts it
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            recreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if(intent != null) {
            _outputs = intent.getStringExtra("outputs");
        }
        // Built again on every resume because the previous camera source was released in onPause.
        _barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.ALL_FORMATS).build();
        _cameraSource = new CameraSource.Builder(this, _barcodeDetector)
                .setRequestedPreviewSize(1920,1080)
                .setAutoFocusEnabled(true)
                .build();
        _surfaceCallback = new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Without permission the camera is not started here; the grant is handled in
                    // onRequestPermissionsResult.
                    if (ActivityCompat.checkSelfPermission(ScanBarcode.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        _cameraSource.start(_surfaceView.getHolder());
                    } else {
                        ActivityCompat.requestPermissions(ScanBarcode.this,
                                new
                                        String[]{Manifest.permission.CAMERA},
                                REQUEST_CAMERA_PERMISSION);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // no camera, so no scan: the caller gets a cancelled result
                    finish();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only stops the preview; the camera is released in onPause.
                _cameraSource.stop();
            }
        };
        _surfaceView.getHolder().addCallback(_surfaceCallback);

        _barcodeDetector.setProcessor(
                new Detector.Processor<Barcode>() {
                    @Override
                    public void release() {
                    }

                    @Override
                    public void receiveDetections(Detector.Detections<Barcode> detections) {
                        final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                        // Frames with no barcode are ignored, so scanning goes on until a frame
                        // holds at least one.
                        if (barcodes.size() > 0) {
                            // With several barcodes in one frame, only the one at index 0 is
                            // returned.
                            String data = barcodes.valueAt(0).displayValue;
                            Intent intent = new Intent();
                            intent.putExtra("data", data);
                            intent.putExtra("outputs", _outputs);
                            // RESULT_OK is set only here, so any other way of closing leaves the
                            // caller with a cancelled result.
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    }
                }
        );
    }
}
