/*
 * The light dialog button drawn in the accent colour, used for the second choice (cancel, back).
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class CommonButtonLightAccent extends AppCompatButton {

    public CommonButtonLightAccent(Context context) {
        super(context);
    }

    public CommonButtonLightAccent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonButtonLightAccent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
