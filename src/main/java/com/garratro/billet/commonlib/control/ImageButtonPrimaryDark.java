/*
 * An icon button tinted with the dark primary colour, for headers when the accent theme is off.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;

import com.garratro.billet.commonlib.model.settings.SettingsManager;

public class ImageButtonPrimaryDark extends AppCompatImageButton {

    public ImageButtonPrimaryDark(Context context) {
        this(context, null);
    }

    public ImageButtonPrimaryDark(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.imageButtonStyle);
    }

    public ImageButtonPrimaryDark(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Borderless, with the usual ripple of a toolbar action.
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
        setBackgroundResource(outValue.resourceId);
        setColorFilter(SettingsManager.getInstance().getPrimaryDarkColor());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.35f);
    }
}
