/*
 * A text view in the accent colour of the current settings (hints, notices, links).
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.garratro.billet.commonlib.model.settings.SettingsManager;

public class TextViewAccent extends AppCompatTextView {

    /**
     * Hands on to the two-argument constructor with no XML attributes, so only the default style
     * and the accent colour apply.
     */
    public TextViewAccent(Context context) {
        this(context, null);
    }

    public TextViewAccent(Context context, AttributeSet attrs) {
        // Uses the theme's textViewStyle as the default style, as a framework TextView does.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextViewAccent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Read once here, after super has applied any XML attributes, so it overrides a textColor
        // given there; a later accent change does not recolour this view.
        setTextColor(SettingsManager.getInstance().getAccentColor());
    }
}
