/*
 * The title text at the top of a dialog.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Adds nothing to AppCompatTextView: each constructor hands its arguments unchanged to the
 * matching super constructor, so styling comes only from XML attributes and the theme.
 */
public class TextViewDialogHeader extends AppCompatTextView {

    public TextViewDialogHeader(Context context) {
        super(context);
    }

    public TextViewDialogHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewDialogHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
