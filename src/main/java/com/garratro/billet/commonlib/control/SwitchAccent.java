/*
 * An on/off switch with a label, tinted with the accent colour by the theme.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

public class SwitchAccent extends SwitchCompat {

    public SwitchAccent(Context context) {
        super(context);
    }

    public SwitchAccent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchAccent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
