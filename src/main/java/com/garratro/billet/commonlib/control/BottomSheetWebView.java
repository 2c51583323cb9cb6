/*
 * A WebView for bottom sheets: while the page can still scroll up it keeps the touch, so a drag
 * scrolls the page instead of pulling the sheet down.
 */
package com.garratro.billet.commonlib.control;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class BottomSheetWebView extends WebView {

    public BottomSheetWebView(Context context) {
        super(context);
    }

    public BottomSheetWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            getParent().requestDisallowInterceptTouchEvent(canScrollVertically(-1));
        }
        return super.onTouchEvent(event);
    }
}
