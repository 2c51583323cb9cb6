/*
 * An icon tinted with the accent colour of the active settings (list rows, spinners).
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.garratro.billet.commonlib.model.settings.SettingsManager;

/**
 * The tint comes from setColorFilter in the constructor, read once from the SettingsManager
 * instance.
 */
public class ImageViewAccent extends AppCompatImageView {

    public ImageViewAccent(Context context) {
        this(context, null);
    }

    public ImageViewAccent(Context context, AttributeSet attrs) {
        // A default style attribute of 0 means only the theme's base image view style and any XML
        // attributes apply.
        this(context, attrs, 0);
    }

    public ImageViewAccent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Overrides any tint given in XML.
        setColorFilter(SettingsManager.getInstance().getAccentColor());
    }
}
