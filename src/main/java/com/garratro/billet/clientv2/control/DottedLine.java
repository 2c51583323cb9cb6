/*
 * A vertical dotted line (the selection mark of a path row): dots of the set size, in the set
 * colour, one dot size apart.
 */
package com.garratro.billet.clientv2.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DottedLine extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int size = 12;

    public DottedLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setSize(int size) {
        this.size = size;
        invalidate();
    }

    public int getColor() {
        return paint.getColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = size / 2f;
        for (float y = r; y + r <= getHeight(); y += size * 2) {
            canvas.drawCircle(getWidth() / 2f, y, r, paint);
        }
    }
}
