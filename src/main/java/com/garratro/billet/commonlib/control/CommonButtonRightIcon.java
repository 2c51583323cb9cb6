/*
 * The main action button of the sign-in and form screens: a label with an icon on its right
 * (android:src), in the accent colour. While a request runs it shows a spinner instead of the label
 * and ignores clicks.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;

public class CommonButtonRightIcon extends CommonButton {

    private static final int[] ICON_ATTRS = {android.R.attr.src};

    public CommonButtonRightIcon(Context context) {
        this(context, null);
    }

    public CommonButtonRightIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonButtonRightIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int accent = SettingsManager.getInstance().getAccentColor();
        setTextColor(accent);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ICON_ATTRS);
            Drawable icon = a.getDrawable(0);
            a.recycle();
            if (icon != null) {
                icon.mutate().setTint(accent);
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null);
                textView.setCompoundDrawablePadding(AppUtils.dpToPx(context, 8));
            }
        }
    }

    public void showProgress() {
        showProgressIndicator();
    }

    public void hideProgress() {
        hideProgressIndicator();
    }

    /**
     * Same as showProgress; the spinner stays until hideProgress or setEnabled.
     */
    public void startLoading() {
        showProgressIndicator();
    }

    public void showLoading() {
        showProgressIndicator();
    }

    /**
     * Ends startLoading: the spinner goes away.
     */
    public void stopLoading() {
        hideProgressIndicator();
    }
}
