/*
 * A labelled password field. Its text is also handed out as UTF-8 bytes, which the login calls
 * take and wipe after use.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import java.nio.charset.StandardCharsets;

public class CommonPassword extends CommonText {

    public CommonPassword(Context context) {
        this(context, null);
    }

    public CommonPassword(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonPassword(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    /**
     * A fresh array on each call, so the caller may wipe it.
     */
    public byte[] getTextBytes() {
        return getText().getBytes(StandardCharsets.UTF_8);
    }

    public void highlightError() {
        setInvalid(true);
    }

    public void setHighlighted(boolean highlighted) {
        setInvalid(highlighted);
    }
}
