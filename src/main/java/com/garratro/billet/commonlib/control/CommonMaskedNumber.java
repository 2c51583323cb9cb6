/*
 * A CommonText for numbers typed into a mask (card number, expiry, CVC): every mask character
 * (for example '#' in "## / ##") takes one digit and the other characters are filled in while
 * typing. getText gives the digits only. When the last mask place is filled the text-entered
 * listener gets the digits, so a form can move on to the next field.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class CommonMaskedNumber extends CommonText {

    public interface TextEnteredListener {
        void onTextEntered(String text);
    }

    private String mask;
    private char maskChar = '#';
    private TextEnteredListener textEnteredListener;
    private boolean formatting;

    public CommonMaskedNumber(Context context) {
        this(context, null);
    }

    public CommonMaskedNumber(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonMaskedNumber(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Forced left-to-right so the mask's digit groups keep their order in right-to-left layouts.
        editText.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting || mask == null) {
                    return;
                }
                String digits = digitsOf(s.toString());
                String shown = format(digits);
                if (!shown.equals(s.toString())) {
                    formatting = true;
                    editText.setText(shown);
                    editText.setSelection(shown.length());
                    formatting = false;
                }
                if (textEnteredListener != null && digits.length() == places()) {
                    textEnteredListener.onTextEntered(digits);
                }
            }
        });
    }

    public void setMask(String mask, char maskChar) {
        this.mask = mask;
        this.maskChar = maskChar;
        setMaskedText(getText());
    }

    public void setTextEnteredListener(TextEnteredListener listener) {
        this.textEnteredListener = listener;
    }

    /** The digits typed, without the mask's separators. */
    @Override
    public String getText() {
        return digitsOf(editText.getText().toString());
    }

    public void setMaskedText(String text) {
        formatting = true;
        editText.setText(mask == null ? (text == null ? "" : text) : format(digitsOf(text)));
        formatting = false;
    }

    public void setNumber(String number) {
        setMaskedText(number);
    }

    private int places() {
        int n = 0;
        for (int i = 0; i < mask.length(); i++) {
            if (mask.charAt(i) == maskChar) {
                n++;
            }
        }
        return n;
    }

    private String format(String digits) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length() && next < digits.length(); i++) {
            char c = mask.charAt(i);
            out.append(c == maskChar ? digits.charAt(next++) : c);
        }
        return out.toString();
    }

    private static String digitsOf(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                digits.append(text.charAt(i));
            }
        }
        return digits.toString();
    }
}
