/*
 * A stop dot on a vertical trip line: a filled circle of the route colour with an optional centre dot,
 * and the line drawn above it, below it, on both sides or not at all (LinePlace).
 */
package com.garratro.billet.clientv2.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class TripPointDot extends View {

    public enum LinePlace {NONE, TOP, BOTTOM, BOTH}

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.GRAY;
    private int centerColor = Color.WHITE;
    private boolean showCenterDot = true;
    private LinePlace linePlace = LinePlace.NONE;
    private int size;

    public TripPointDot(Context context) {
        super(context);
    }

    public TripPointDot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setCenterColor(int centerColor) {
        this.centerColor = centerColor;
        invalidate();
    }

    public void setShowCenterDot(boolean showCenterDot) {
        this.showCenterDot = showCenterDot;
        invalidate();
    }

    public void setLinePlace(LinePlace linePlace) {
        this.linePlace = linePlace;
        invalidate();
    }

    public LinePlace getLinePlace() {
        return linePlace;
    }

    /** Diameter of the dot in pixels; 0 means the smaller side of the view. */
    public void setSize(int size) {
        this.size = size;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = (size > 0 ? size : Math.min(getWidth(), getHeight())) / 2f;
        paint.setColor(color);
        paint.setStrokeWidth(Math.max(2f, r / 2f));
        if (linePlace == LinePlace.TOP || linePlace == LinePlace.BOTH) canvas.drawLine(cx, 0, cx, cy, paint);
        if (linePlace == LinePlace.BOTTOM || linePlace == LinePlace.BOTH) canvas.drawLine(cx, cy, cx, getHeight(), paint);
        canvas.drawCircle(cx, cy, r, paint);
        if (showCenterDot) {
            paint.setColor(centerColor);
            canvas.drawCircle(cx, cy, r / 2f, paint);
        }
    }
}
