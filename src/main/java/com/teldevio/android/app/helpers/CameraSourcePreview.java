/*
 * Starting the camera needs both a start call and a ready surface, and these can arrive in either
 * order. start records the request, the surface callback records availability, and startIfReady
 * starts the camera once both hold. It then clears the request, so the camera starts once per
 * start call. The view holds a single SurfaceView child laid out over its whole area.
 */
package com.teldevio.android.app.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Shows the picture of a camera source on a surface and tells the overlay that draws over it the
 * size and facing of the preview, so that detected items are drawn where they are seen.
 */
public class CameraSourcePreview extends ViewGroup {
    private final SurfaceView surfaceView;
    private boolean surfaceAvailable = false;
    private boolean startRequested = false;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable = true;
                try {
                    // Covers start being called before the surface existed; a failure here is only
                    // logged, while start throws it to its caller.
                    startIfReady();
                } catch (IOException e) {
                    RemoteLogger.logTrace("CameraSourcePreview", "Unable to start the camera: " + e.getMessage());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // A recreated surface does not restart the camera by itself; start must be called
                // again.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
        startRequested = false;
    }

    private void startIfReady() throws IOException {
        // If cameraSource.start throws, startRequested stays true and the next surfaceCreated
        // tries again.
        if (startRequested && surfaceAvailable && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
            Size size = cameraSource.getPreviewSize();
            // The overlay gets the preview size and facing so it can map detection coordinates,
            // and its old graphics are cleared. A null overlay or an unknown preview size skips
            // this step.
            if (overlay != null && size != null) {
                overlay.setCameraInfo(size.getWidth(), size.getHeight(), cameraSource.getCameraFacing());
                overlay.clear();
            }
            startRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Each child is stretched to fill the view, without keeping the preview's aspect
            // ratio.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
