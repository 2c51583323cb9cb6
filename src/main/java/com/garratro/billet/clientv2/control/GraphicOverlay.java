/*
 * A transparent view over the camera preview that outlines what a scan processor found in the
 * current frame, with a label under it. Frame coordinates are scaled to the view with the source
 * size given by setImageSourceInfo (width and height as the frame is shown).
 */
package com.garratro.billet.clientv2.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class GraphicOverlay extends View {

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int imageWidth;
    private int imageHeight;
    private boolean flipped;
    private RectF box;
    private String label;

    public GraphicOverlay(Context context) {
        this(context, null);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4f);
        textPaint.setTextSize(36f);
    }

    public void setImageSourceInfo(int width, int height, boolean isFlipped) {
        imageWidth = width;
        imageHeight = height;
        flipped = isFlipped;
        postInvalidate();
    }

    /** Outlines the found area (frame coordinates) with the label in green, or red when not good. */
    public void show(RectF frameBox, String text, boolean good) {
        box = frameBox;
        label = text;
        int color = good ? Color.GREEN : Color.RED;
        boxPaint.setColor(color);
        textPaint.setColor(color);
        postInvalidate();
    }

    public void clear() {
        box = null;
        label = null;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (box == null || imageWidth == 0 || imageHeight == 0) {
            return;
        }
        float sx = getWidth() / (float) imageWidth;
        float sy = getHeight() / (float) imageHeight;
        float left = flipped ? getWidth() - box.right * sx : box.left * sx;
        float right = flipped ? getWidth() - box.left * sx : box.right * sx;
        RectF r = new RectF(left, box.top * sy, right, box.bottom * sy);
        canvas.drawRect(r, boxPaint);
        if (label != null) {
            canvas.drawText(label, r.left, r.bottom + textPaint.getTextSize(), textPaint);
        }
    }
}
