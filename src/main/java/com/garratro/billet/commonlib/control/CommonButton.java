/*
 * Base of the app's text buttons: a FrameLayout holding a centered label (android:text from the
 * layout) and a small progress spinner that can stand in for the label while work runs. Disabling
 * fades the button and stops clicks; the subclasses give the look.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garratro.billet.commonlib.utils.AppUtils;

public abstract class CommonButton extends FrameLayout {

    private static final int[] ATTRS = {android.R.attr.text};

    protected final TextView textView;
    protected final ProgressBar progressBar;
    private boolean userEnabled = true;
    private boolean loading = false;

    protected CommonButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int padH = AppUtils.dpToPx(context, 16);
        int padV = AppUtils.dpToPx(context, 8);
        setPadding(padH, padV, padH, padV);
        setMinimumHeight(AppUtils.dpToPx(context, 40));
        setClickable(true);
        setFocusable(true);

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setAllCaps(true);
        textView.setDuplicateParentStateEnabled(true);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        int progressSize = AppUtils.dpToPx(context, 20);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        addView(progressBar, new LayoutParams(progressSize, progressSize, Gravity.CENTER));

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            CharSequence text = a.getText(0);
            a.recycle();
            if (text != null) {
                textView.setText(text);
            }
        }
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public CharSequence getText() {
        return textView.getText();
    }

    /**
     * The size is taken in pixels, as the dialogs pass sizes already converted from sp.
     */
    public void setTextSize(float sizePx) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
    }

    protected void setTextColor(int color) {
        textView.setTextColor(color);
    }

    @Override
    public void setEnabled(boolean enabled) {
        userEnabled = enabled;
        if (loading) {
            hideProgressIndicator();
        }
        super.setEnabled(enabled);
        textView.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f);
    }

    /**
     * Swaps the label for the spinner and blocks clicks until hideProgress or setEnabled.
     */
    protected void showProgressIndicator() {
        loading = true;
        super.setEnabled(false);
        textView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgressIndicator() {
        loading = false;
        progressBar.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        super.setEnabled(userEnabled);
    }
}
