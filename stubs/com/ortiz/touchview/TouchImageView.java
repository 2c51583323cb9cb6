/*
 * A stand-in for com.ortiz.touchview.TouchImageView (the TouchImageView library, not served): an
 * ImageView that pans with one finger and zooms with a pinch between the set minimum and maximum
 * zoom. Not the real library.
 */
package com.ortiz.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {

    private final Matrix imageMatrix = new Matrix();
    private final PointF last = new PointF();
    private final ScaleGestureDetector scaleDetector;
    private float minZoom = 1f;
    private float maxZoom = 3f;
    private float currentZoom = 1f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With MATRIX and no matrix set, the image starts unscaled at the top-left, so zoom 1 here
        // is natural size, not the library's fitted image.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMinZoom(float min) {
        minZoom = min;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    /**
     * Zooms to the given factor around the view's centre, kept between the minimum and maximum.
     */
    public void setZoom(float zoom) {
        zoomBy(zoom / currentZoom, getWidth() / 2f, getHeight() / 2f);
    }

    public void resetZoom() {
        imageMatrix.reset();
        currentZoom = 1f;
        setImageMatrix(imageMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float target = Math.max(minZoom, Math.min(maxZoom, currentZoom * factor));
        float applied = target / currentZoom;
        currentZoom = target;
        imageMatrix.postScale(applied, applied, focusX, focusY);
        setImageMatrix(imageMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    // Panning here has no bounds; the library keeps the image inside the view.
                    imageMatrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    setImageMatrix(imageMatrix);
                }
                last.set(event.getX(), event.getY());
                break;
            default:
                break;
        }
        return true;
    }
}
