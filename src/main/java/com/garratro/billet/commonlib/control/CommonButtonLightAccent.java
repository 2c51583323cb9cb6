/*
 * The light dialog button drawn in the accent colour, used for the second choice (cancel, back).
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;

import com.garratro.billet.commonlib.model.settings.SettingsManager;

public class CommonButtonLightAccent extends CommonButton {

    public CommonButtonLightAccent(Context context) {
        this(context, null);
    }

    public CommonButtonLightAccent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonButtonLightAccent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTextColor(SettingsManager.getInstance().getAccentColor());
    }

    public void setBgColor(int color) {
        setBackgroundColor(color);
    }
}
