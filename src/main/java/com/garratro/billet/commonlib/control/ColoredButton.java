/*
 * Gives a view a press-only feedback background: an oval in the chosen color shown faintly while
 * pressed, and transparent otherwise. Its own enabled flag, not the view's, decides whether that
 * background and the click listener are attached.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class ColoredButton extends AppCompatImageButton {

    private boolean enabled = true;
    private OnClickListener clickHandler = null;
    /**
     * Fill color of the pressed oval; setColor rebuilds the background with it.
     */
    private int color = 0xFF888888;

    public ColoredButton(Context context) {
        this(context, null);
    }

    public ColoredButton(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.imageButtonStyle);
    }

    public ColoredButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Layout-editor previews get no background or listener.
        if (!isInEditMode()) {
            setEnabledColors(true);
        }
    }

    private void setEnabledColors(boolean enabled) {
        if (enabled) {
            GradientDrawable normalDrawable = new GradientDrawable();
            normalDrawable.setShape(GradientDrawable.OVAL);
            normalDrawable.setColor(color);
            StateListDrawable states = new StateListDrawable();
            states.setExitFadeDuration(250);
            // Alpha 32 of 255 applies to every state, so the pressed oval shows at about 12.5%
            // opacity.
            states.setAlpha(32);
            // The pressed state must be added before the empty state set, because
            // StateListDrawable takes the first match and the empty set matches everything.
            states.addState(new int[]{android.R.attr.state_pressed}, normalDrawable);
            states.addState(new int[]{}, new ColorDrawable(0));
            setBackground(states);
            super.setOnClickListener(clickHandler);
        } else {
            setBackground(null);
            super.setOnClickListener(null);
        }
    }

    public void setColor(int color) {
        this.color = color;
        setEnabledColors(enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            setEnabledColors(enabled);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener clickHandler) {
        this.clickHandler = clickHandler;
        if (enabled) {
            super.setOnClickListener(clickHandler);
        }
    }
}
