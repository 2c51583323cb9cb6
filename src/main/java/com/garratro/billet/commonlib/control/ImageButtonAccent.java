/*
 * An icon button tinted with the accent colour (header actions, menus).
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageButton;

import com.garratro.billet.commonlib.model.settings.SettingsManager;

/**
 * The accent tint and the dimming of a disabled state are both applied in this class, so layouts
 * need no extra tint attributes.
 */
public class ImageButtonAccent extends AppCompatImageButton {

    public ImageButtonAccent(Context context) {
        this(context, null);
    }

    public ImageButtonAccent(Context context, AttributeSet attrs) {
        // Passing the AppCompat image button style keeps theme defaults, before the constructor
        // swaps the background for a borderless ripple.
        this(context, attrs, androidx.appcompat.R.attr.imageButtonStyle);
    }

    public ImageButtonAccent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Borderless, with the usual ripple of a toolbar action.
        TypedValue outValue = new TypedValue();
        // Resolving with references followed yields the ripple drawable's resource id, which
        // setBackgroundResource then applies.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
        setBackgroundResource(outValue.resourceId);
        // The accent colour is read once here; nothing in this class reads it again.
        setColorFilter(SettingsManager.getInstance().getAccentColor());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled button drops to 35% opacity, while super.setEnabled stops its clicks.
        setAlpha(enabled ? 1f : 0.35f);
    }
}
