/*
 * Scans a pairing QR code with the camera and returns its serial number and key to the caller.
 * onCreate hands the detector a processor built from BarcodeTrackerFactory, so each tracked item
 * gets its own BarcodeGraphic and BarcodeTrackerCallback. Every update redraws that item's box on
 * the overlay and passes the item to handleBarcode. handleBarcode finishes with RESULT_OK only for
 * a link that passes all its checks; other codes are ignored and scanning continues. The camera
 * source is rebuilt in onResume from the detector and the facing chosen in onCreate, and onCreate
 * cancels with an "error" extra when no camera is found.
 */
package com.teldevio.android.app.adddevice;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.teldevio.android.app.activities.ToolbarActivity;
import com.teldevio.android.app.helpers.CameraSourcePreview;
import com.teldevio.android.app.helpers.GraphicOverlay;
import com.teldevio.android.app.helpers.RemoteLogger;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import pl.esterownik.android.ecoal.R;

public class ScanQRCodeActivity extends ToolbarActivity {
    private static String TAG = ScanQRCodeActivity.class.getSimpleName();

    private CameraSourcePreview cameraPreview;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private GraphicOverlay graphicOverlay;

    /**
     * -1 means no matching camera. In that case onCreate finishes before onResume would use the
     * value.
     */
    private int cameraFacing = -1;

    /**
     * Returns the facing of the lowest-numbered camera that reports back or front. Example: if
     * camera 0 faces front and camera 1 faces back, this returns FRONT. It returns -1 only when no
     * camera matches, as on a device with zero cameras.
     */
    private int findCameraFacing() {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return Camera.CameraInfo.CAMERA_FACING_BACK;
            }
            else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return Camera.CameraInfo.CAMERA_FACING_FRONT;
            }
        }

        return -1;
    }

    // Accepts only https pairing links to the configured host and path carrying exactly one sn and one uid
    private void handleBarcode(Barcode barcode) {

        String ServerHost = getString(R.string.server_pair_host);
        String ServerPath = getString(R.string.server_pair_path);

        try {
            // Text that is not an absolute URL yields null parts. The resulting exception is
            // caught below and treated like any other rejection.
            Uri url = Uri.parse(barcode.rawValue);
            if (!url.getScheme().equals("https")) {
                RemoteLogger.logTrace(TAG, "Schema: " + url.getScheme());
                return;
            }

            if (!url.getHost().equals(ServerHost)) {
                RemoteLogger.logTrace(TAG, "Host: " + url.getHost());
                return;
            }

            if (!url.getPath().equals(ServerPath)) {
                RemoteLogger.logTrace(TAG, "Path: " + url.getPath());
                return;
            }

            // Each parameter must appear exactly once. "?sn=A&sn=B" is rejected rather than one
            // value being picked.
            if (url.getQueryParameters("sn").size() != 1) {
                RemoteLogger.logTrace(TAG, "Param sn");
                return;
            }
            if (url.getQueryParameters("uid").size() != 1) {
                RemoteLogger.logTrace(TAG, "Param uid");
                return;
            }

            Intent intent = new Intent();
            intent.putExtra("pl.esterownik.android.ecoal.pairdevice.DATA_SERIAL_NUMBER", url.getQueryParameters("sn").get(0));
            intent.putExtra("pl.esterownik.android.ecoal.pairdevice.DATA_DEVICE_UTID", url.getQueryParameters("uid").get(0));
            // QR pairing always reports wifi as false.
            intent.putExtra("pl.esterownik.android.ecoal.adddevice.DATA_DEVICE_WIFI", false);
            setResult(RESULT_OK, intent);
            finish();

        } catch (Exception e) {
            // Any failure leaves the activity running so later detections are still checked.
            return;
        }
    }

    /**
     * Base for per-item overlay drawings. setFocusedItem does nothing unless overridden, and
     * BarcodeGraphic does not override it.
     */
    abstract class GraphicBase<T> extends GraphicOverlay.Graphic {
        GraphicBase(GraphicOverlay overlay) {
            super(overlay);
        }

        abstract void updateItem(T item);

        void setFocusedItem(int id) {
        }
    }

    /**
     * Keeps one graphic on the overlay per tracked item: onDone() and onMissing() remove it, and
     * onUpdate() adds it again and updates it. onUpdate() also hands every update to
     * handleBarcode, so a code is rechecked each time it is reported until the activity finishes.
     */
    class BarcodeTrackerCallback<T> extends Tracker<T> {
        private GraphicOverlay overlay;
        private GraphicBase<T> graphic;

        BarcodeTrackerCallback(GraphicOverlay overlay, GraphicBase<T> graphic) {
            this.overlay = overlay;
            this.graphic = graphic;
        }

        @Override
        public void onDone() {
            overlay.remove(graphic);
        }


        @Override
        public void onMissing(Detector.Detections<T> detections) {
            overlay.remove(graphic);
        }

        @Override
        public void onNewItem(int id, T t) {
            graphic.setFocusedItem(id);
        }

        @Override
        public void onUpdate(Detector.Detections<T> detections, T t) {
            overlay.add(graphic);
            graphic.updateItem(t);
            handleBarcode((Barcode) t);
        }
    }

    /**
     * Called for each new item to create its graphic and callback pair, all sharing the one
     * overlay.
     */
    class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
        private GraphicOverlay overlay;

        BarcodeTrackerFactory(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        @Override
        public Tracker<Barcode> create(Barcode barcode) {
            BarcodeGraphic graphic = new BarcodeGraphic(overlay);
            return (new BarcodeTrackerCallback<Barcode>(overlay, graphic));
        }
    }

    class BarcodeGraphic extends GraphicBase<Barcode> {
        private Paint boxPaint;
        private Paint textPaint;
        /**
         * Written by updateItem and read by draw from different callers, hence volatile. draw
         * copies it to a local so the null check and the drawing use the same item.
         */
        private volatile Barcode barcode;

        BarcodeGraphic(GraphicOverlay overlay) {
            super(overlay);
            boxPaint = new Paint();
            boxPaint.setColor(Color.GREEN);
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setStrokeWidth(4.0f);
            textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(40.0f);
        }

        @Override
        public void draw(Canvas canvas) {
            Barcode barcode = this.barcode;
            if (barcode == null) {
                return;
            }
            // The box is rebuilt on every draw, and each edge is passed through the overlay's
            // translateX/translateY before drawing.
            RectF box = new RectF(barcode.getBoundingBox());
            box.left = (translateX(box.left));
            box.top = (translateY(box.top));
            box.right = (translateX(box.right));
            box.bottom = (translateY(box.bottom));
            canvas.drawRect(box, boxPaint);
        }

        @Override
        void updateItem(final Barcode item) {
            barcode = item;
            // postInvalidate requests a redraw without needing to run on the UI thread.
            postInvalidate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bar_code_detector);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        cameraPreview = findViewById(R.id.preview);
        graphicOverlay = findViewById(R.id.overlay);

        // Results flow from the detector into the processor built from the tracker factory, and
        // from there into BarcodeTrackerCallback.
        barcodeDetector = new BarcodeDetector.Builder(this).build();
        BarcodeTrackerFactory bf = new BarcodeTrackerFactory(graphicOverlay);
        MultiProcessor<Barcode> processor = new MultiProcessor.Builder<Barcode>(bf).build();
        barcodeDetector.setProcessor(processor);

        setActionBarTitle(getString(R.string.scan_qr_code));

        cameraFacing = findCameraFacing();
        // Reported as RESULT_CANCELED with "error", which the caller shows as a camera error
        // toast. The return also skips the permission request.
        if (cameraFacing < 0) {
            Intent intent = new Intent();
            intent.putExtra("error", true);
            setResult(RESULT_CANCELED, intent);
            finish();
            return;
        }

        // Asks for camera access only on API 23 and later, where runtime permission requests
        // exist; the request code is 0.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Acts only when onResume managed to build a source.
        if (cameraSource != null) {
            cameraPreview.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // A fresh camera source is built on every resume from the shared detector and the
            // facing found in onCreate. It is then handed to the preview together with the overlay
            // the graphics draw on.
            CameraSource.Builder builder = new CameraSource.Builder(this, barcodeDetector);
            builder.setFacing(cameraFacing);
            builder.setAutoFocusEnabled(true);
            builder.setRequestedPreviewSize(1024, 768);

            cameraSource = builder.build();
            cameraPreview.start(cameraSource, graphicOverlay);
        } catch (IOException e) {
            e.printStackTrace();
            cameraSource.release();
            cameraSource = null;
        }
    }
}
