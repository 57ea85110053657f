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

import com.teldevio.android.app.activities.ToolbarActivity;
import com.teldevio.android.app.helpers.CameraSourcePreview;
import com.teldevio.android.app.helpers.GraphicOverlay;
import com.teldevio.android.app.helpers.RemoteLogger;

import d.a.a.b.j.e_2;
import d.a.a.b.j.f_2;

import java.io.IOException;

import pl.esterownik.android.ecoal.R;

public class ScanQRCodeActivity extends ToolbarActivity {
    private static String TAG = ScanQRCodeActivity.class.getSimpleName();

    private CameraSourcePreview cameraPreview;
    private d.a.a.b.j.g.b_2 barcodeDetector;
    private d.a.a.b.j.a cameraSource;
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
    private void handleBarcode(d.a.a.b.j.g.a barcode) {

        String ServerHost = getString(R.string.server_pair_host);
        String ServerPath = getString(R.string.server_pair_path);

        try {
            // Text that is not an absolute URL yields null parts. The resulting exception is
            // caught below and treated like any other rejection.
            Uri url = Uri.parse(barcode.g);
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
     * Keeps one graphic on the overlay per tracked item: a() and b() remove it, and d() adds it
     * again and updates it. d() also hands every update to handleBarcode, so a code is rechecked
     * each time it is reported until the activity finishes.
     */
    class BarcodeTrackerCallback<T> extends f_2<T> {
        private GraphicOverlay overlay;
        private GraphicBase<T> graphic;

        BarcodeTrackerCallback(GraphicOverlay overlay, GraphicBase<T> graphic) {
            this.overlay = overlay;
            this.graphic = graphic;
        }

        @Override
        public void a() {
            overlay.remove(graphic);
        }


        @Override
        public void b(d.a.a.b.j.b_2.a<T> detections) {
            overlay.remove(graphic);
        }

        @Override
        public void c(int id, T t) {
            graphic.setFocusedItem(id);
        }

        @Override
        public void d(d.a.a.b.j.b_2.a<T> detections, T t) {
            overlay.add(graphic);
            graphic.updateItem(t);
            handleBarcode((d.a.a.b.j.g.a) t);
        }
    }

    /**
     * Called for each new item to create its graphic and callback pair, all sharing the one
     * overlay.
     */
    class BarcodeTrackerFactory implements e_2.b_2<d.a.a.b.j.g.a> {
        private GraphicOverlay overlay;

        BarcodeTrackerFactory(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        @Override
        public f_2<d.a.a.b.j.g.a> a(d.a.a.b.j.g.a barcode) {
            BarcodeGraphic graphic = new BarcodeGraphic(overlay);
            return (new BarcodeTrackerCallback<d.a.a.b.j.g.a>(overlay, graphic));
        }
    }

    class BarcodeGraphic extends GraphicBase<d.a.a.b.j.g.a> {
        private Paint boxPaint;
        private Paint textPaint;
        /**
         * Written by updateItem and read by draw from different callers, hence volatile. draw
         * copies it to a local so the null check and the drawing use the same item.
         */
        private volatile d.a.a.b.j.g.a barcode;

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
            d.a.a.b.j.g.a barcode = this.barcode;
            if (barcode == null) {
                return;
            }
            // The box is rebuilt on every draw, and each edge is passed through the overlay's
            // translateX/translateY before drawing.
            RectF box = new RectF(barcode.N());
            box.left = (translateX(box.left));
            box.top = (translateY(box.top));
            box.right = (translateX(box.right));
            box.bottom = (translateY(box.bottom));
            canvas.drawRect(box, boxPaint);
        }

        @Override
        void updateItem(final d.a.a.b.j.g.a item) {
            barcode = item;
            // postInvalidate requests a redraw without needing to run on the UI thread.
            postInvalidate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bar_code_detector);
        androidx.appcompat.app.a actionBar = J();
        actionBar.s(true);
        actionBar.u(true);

        cameraPreview = (CameraSourcePreview) findViewById(R.id.preview);
        graphicOverlay = (GraphicOverlay) findViewById(R.id.overlay);

        // Results flow from the detector into the processor built from the tracker factory, and
        // from there into BarcodeTrackerCallback.
        barcodeDetector = new d.a.a.b.j.g.b_2.a(this).a();
        BarcodeTrackerFactory bf = new BarcodeTrackerFactory(graphicOverlay);
        e_2<d.a.a.b.j.g.a> processor = new e_2.a<d.a.a.b.j.g.a>(bf).a();
        barcodeDetector.e(processor);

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
        if (c.g.e.a.a(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cameraSource != null) {
            cameraSource.c();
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
            cameraPreview.g();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // A fresh camera source is built on every resume from the shared detector and the
            // facing found in onCreate. It is then handed to the preview together with the overlay
            // the graphics draw on.
            d.a.a.b.j.a.a_2 builder = new d.a.a.b.j.a.a_2(this, barcodeDetector);
            builder.c(cameraFacing);
            builder.b(true);
            builder.d(1024, 768);

            cameraSource = builder.a();
            cameraPreview.e(cameraSource, graphicOverlay);
        } catch (IOException e) {
            e.printStackTrace();
            cameraSource.c();
            cameraSource = null;
        }
    }
}
