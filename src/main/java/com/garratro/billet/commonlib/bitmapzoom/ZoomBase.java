/*
 * Image view that shows its bitmap through a display matrix: fitted to the view by the display
 * type, then scaled by the user. Subclasses add the gestures.
 */
package com.garratro.billet.commonlib.bitmapzoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ZoomBase extends AppCompatImageView {

    public enum DisplayType {
        /** The bitmap at its own size. */
        NONE,
        /** The bitmap scaled to fit the view. */
        FIT_TO_SCREEN,
        /** Scaled down to fit only when it is bigger than the view. */
        FIT_IF_BIGGER
    }

    protected final Matrix baseMatrix = new Matrix();
    protected final Matrix userMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private DisplayType displayType = DisplayType.FIT_IF_BIGGER;
    protected Bitmap bitmap;

    public ZoomBase(Context context) {
        this(context, null);
    }

    public ZoomBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setDisplayType(DisplayType type) {
        displayType = type;
        updateBaseMatrix();
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        userMatrix.reset();
        super.setImageBitmap(bm);
        updateBaseMatrix();
    }

    /**
     * Shows the bitmap with the given user matrix kept; the sizes are unused (-1).
     */
    public void setImageBitmapWithMatrix(Bitmap bm, Matrix matrix, int minZoom, int maxZoom) {
        bitmap = bm;
        super.setImageBitmap(bm);
        updateBaseMatrix();
        if (matrix != null) {
            Matrix inverse = new Matrix();
            baseMatrix.invert(inverse);
            userMatrix.set(matrix);
            userMatrix.preConcat(inverse);
        }
        applyMatrix();
    }

    /**
     * A copy of the matrix the bitmap is drawn with.
     */
    public Matrix getDisplayMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(userMatrix);
        return new Matrix(displayMatrix);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            updateBaseMatrix();
        }
    }

    protected void updateBaseMatrix() {
        baseMatrix.reset();
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            if (displayType == DisplayType.NONE || (displayType == DisplayType.FIT_IF_BIGGER && scale > 1f)) {
                scale = 1f;
            }
            RectF src = new RectF(0, 0, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((getWidth() - src.width()) / 2f, (getHeight() - src.height()) / 2f);
        }
        applyMatrix();
    }

    protected void applyMatrix() {
        setImageMatrix(getDisplayMatrix());
        invalidate();
    }
}
