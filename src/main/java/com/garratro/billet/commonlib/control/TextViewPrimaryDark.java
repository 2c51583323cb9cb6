/*
 * A text view in the dark primary colour of the current settings (titles and headers).
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.garratro.billet.commonlib.model.settings.SettingsManager;

public class TextViewPrimaryDark extends AppCompatTextView {

    public TextViewPrimaryDark(Context context) {
        // With null attributes the view gets only the default style and the dark primary colour.
        this(context, null);
    }

    public TextViewPrimaryDark(Context context, AttributeSet attrs) {
        // Falls back to the theme's textViewStyle, so a view built in code looks like a plain text
        // view.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextViewPrimaryDark(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Set after super has applied the attributes, so it wins over any XML textColor; read
        // once, so a later settings change does not reach this view.
        setTextColor(SettingsManager.getInstance().getPrimaryDarkColor());
    }
}
