/*
 * The row at the bottom of a dialog that holds its buttons.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;

import android.widget.LinearLayout;

public class LinearLayoutDialogFooter extends LinearLayout {

    public LinearLayoutDialogFooter(Context context) {
        super(context);
    }

    public LinearLayoutDialogFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutDialogFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
