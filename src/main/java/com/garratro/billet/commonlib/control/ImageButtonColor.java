/*
 * An icon button tinted with a colour chosen by the code (setColor), e.g. white chevrons on a
 * banner or the balance refresh button in the drawer.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;

import com.garratro.billet.commonlib.model.settings.SettingsManager;

public class ImageButtonColor extends AppCompatImageButton {

    public ImageButtonColor(Context context) {
        this(context, null);
    }

    public ImageButtonColor(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.imageButtonStyle);
    }

    public ImageButtonColor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
        setBackgroundResource(outValue.resourceId);
        setColor(SettingsManager.getInstance().getAccentColor());
    }

    public void setColor(int color) {
        setColorFilter(color);
    }
}
