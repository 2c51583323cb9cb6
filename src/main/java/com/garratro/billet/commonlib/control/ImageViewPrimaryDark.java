/*
 * An icon tinted with the primary dark colour of the active settings (the frame around the payment QR).
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.garratro.billet.commonlib.model.settings.SettingsManager;

public class ImageViewPrimaryDark extends AppCompatImageView {

    public ImageViewPrimaryDark(Context context) {
        this(context, null);
    }

    public ImageViewPrimaryDark(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewPrimaryDark(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setColorFilter(SettingsManager.getInstance().getPrimaryDarkColor());
    }
}
