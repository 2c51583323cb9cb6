/*
 * The plain light dialog button (OK, close, save): a dark label on a light, borderless background.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.garratro.billet.commonlib.ThemeColors;

/**
 * Takes its label colour from the theme's default colour at construction. The five progress
 * methods are interchangeable names that each call showProgressIndicator, swapping the label for
 * the spinner and blocking clicks.
 */
public class CommonButtonLight extends CommonButton {

    public CommonButtonLight(Context context) {
        this(context, null);
    }

    public CommonButtonLight(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonButtonLight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTextColor(ContextCompat.getColor(context, ThemeColors.defaultColor));
    }

    /**
     * On this class only setEnabled ends the progress state, since it calls hideProgressIndicator
     * while loading.
     */
    public void showProgress() {
        showProgressIndicator();
    }

    public void showLoading() {
        showProgressIndicator();
    }

    public void startLoading() {
        showProgressIndicator();
    }

    public void lockWhileBusy() {
        showProgressIndicator();
    }

    public void setLoading() {
        showProgressIndicator();
    }
}
