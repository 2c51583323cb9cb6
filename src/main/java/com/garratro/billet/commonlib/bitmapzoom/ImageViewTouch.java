/*
 * ZoomBase with touch: pinch to scale, double tap to zoom in or back, quick scale (double tap and
 * drag), each of which can be switched off, and single taps reported in bitmap coordinates.
 */
package com.garratro.billet.commonlib.bitmapzoom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * All touch handling changes userMatrix and then pushes the change through applyMatrix.
 * currentScale reads only the matrix's x scale.
 */
public class ImageViewTouch extends ZoomBase {

    public interface SingleTapListener {
        /**
         * The tap event and the tapped point in the bitmap's own pixels.
         */
        void onSingleTap(MotionEvent event, int bitmapX, int bitmapY);
    }

    /**
     * The upper zoom bound, measured on userMatrix. A pinch keeps the scale between 1 and this
     * value.
     */
    private static final float MAX_SCALE = 4f;

    private boolean doubleTapEnabled = true;
    private boolean scaleEnabled = true;
    private SingleTapListener singleTapListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ImageViewTouch(Context context) {
        this(context, null);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!scaleEnabled) {
                    return false;
                }
                float current = currentScale();
                // The factor is clamped so the resulting scale stays within 1 to MAX_SCALE. At
                // scale 3, a pinch factor of 2 becomes min(2, 4/3), ending at 4. At scale 1.5, a
                // factor of 0.5 becomes max(1/1.5, 0.5), ending at 1.
                float factor = Math.max(1f / current, Math.min(detector.getScaleFactor(), MAX_SCALE / current));
                // Scaling about the pinch focus keeps the point under the fingers in place.
                userMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleTapListener != null) {
                    // The inverse of the display matrix maps the tap from view coordinates back to
                    // bitmap pixels. The int cast then truncates the fractions.
                    Matrix inverse = new Matrix();
                    getDisplayMatrix().invert(inverse);
                    float[] point = {e.getX(), e.getY()};
                    inverse.mapPoints(point);
                    singleTapListener.onSingleTap(e, (int) point[0], (int) point[1]);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!doubleTapEnabled) {
                    return false;
                }
                // Works as a toggle: any zoom above 1 resets to the unzoomed matrix, and otherwise
                // the image doubles about the tapped point, so a double tap at scale 1 gives 2.
                if (currentScale() > 1f) {
                    userMatrix.reset();
                } else {
                    userMatrix.postScale(2f, 2f, e.getX(), e.getY());
                }
                applyMatrix();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Pans only while zoomed. The scroll distances are negated so the image moves with
                // the finger.
                if (currentScale() > 1f) {
                    userMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    /**
     * MSCALE_X equals the zoom factor only while userMatrix holds nothing but uniform scaling and
     * translation.
     */
    private float currentScale() {
        float[] values = new float[9];
        userMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public void setDoubleTapEnabled(boolean enabled) {
        doubleTapEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setQuickScaleEnabled(boolean enabled) {
        scaleDetector.setQuickScaleEnabled(enabled);
    }

    public void setSingleTapListener(SingleTapListener listener) {
        singleTapListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event. The gesture detector is skipped during a pinch, so
        // a two-finger move does not also scroll or count as a tap.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }
}
