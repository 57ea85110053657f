/*
 * Transparent view that draws a set of Graphic objects over a camera preview. Graphics convert
 * preview-frame coordinates to view coordinates with scale factors that onDraw recomputes from the
 * size given to setCameraInfo, and they mirror x for the front camera. The lock guards the set and
 * the camera fields, so add, remove, clear and setCameraInfo can come from other threads, and each
 * one posts an invalidate.
 */
package com.teldevio.android.app.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class GraphicOverlay extends View {
    private final Object lock = new Object();
    /**
     * A HashSet, so adding the same graphic twice keeps one copy and draw order is unspecified.
     */
    private Set<Graphic> graphics;
    private int previewWidth;
    /**
     * The scales stay 1.0 until a non-zero preview size arrives, so coordinates pass through
     * unchanged.
     */
    private float widthScale = 1.0f;
    private int previewHeight;
    private float heightScale = 1.0f;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;

    public static abstract class Graphic {
        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public void postInvalidate()
        {
            overlay.postInvalidate();
        }

        public float scaleX(float horizontal) {
            return horizontal * overlay.widthScale;
        }

        public float scaleY(float vertical) {
            return vertical * overlay.heightScale;
        }

        /**
         * For the front camera, x is mirrored: with a view width of 1000, a scaled x of 200 maps
         * to 800.
         */
        public float translateX(float x) {
            if (this.overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return this.overlay.getWidth() - scaleX(x);
            } else {
                return scaleX(x);
            }
        }

        public float translateY(float y) {
            return scaleY(y);
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);

        graphics = new HashSet<>();
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (lock) {
            if ((previewWidth != 0) && (previewHeight != 0)) {
                // For example, a 1080-pixel canvas over a 540-pixel preview gives a scale of 2.0.
                widthScale = (float) canvas.getWidth() / (float) previewWidth;
                heightScale = (float) canvas.getHeight() / (float) previewHeight;
            }

            // draw runs under the lock while the set is being iterated, so a Graphic must not add
            // or remove graphics from within draw.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
