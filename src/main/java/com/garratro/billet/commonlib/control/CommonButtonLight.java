/*
 * The plain light dialog button (OK, close, save). Its look comes from the layout or theme.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class CommonButtonLight extends AppCompatButton {

    public CommonButtonLight(Context context) {
        super(context);
    }

    public CommonButtonLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonButtonLight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
