/*
 * A labelled text field: a small label above an EditText with an underline. The label comes from
 * android:hint and the keyboard from android:inputType. An invalid value turns the label and the
 * underline red until the text changes or a valid value is set.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.garratro.billet.commonlib.ThemeColors;

public class CommonText extends LinearLayout {

    private static final int[] ATTRS = {android.R.attr.hint, android.R.attr.inputType};
    private static final int ERROR_COLOR = Color.rgb(0xE5, 0x39, 0x35);

    protected final TextView labelView;
    protected final EditText editText;
    private boolean invalid = false;

    public CommonText(Context context) {
        this(context, null);
    }

    public CommonText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editText = new AppCompatEditText(context);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            CharSequence label = a.getText(0);
            int inputType = a.getInt(1, InputType.TYPE_NULL);
            a.recycle();
            if (label != null) {
                labelView.setText(label);
            }
            if (inputType != InputType.TYPE_NULL) {
                editText.setInputType(inputType);
            }
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing clears a shown error.
                setInvalid(false);
            }
        });
        setInvalid(false);
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * The value the field carries besides its text (e.g. the Date a picker set): the input's tag,
     * or the field's own tag when the input has none.
     */
    public Object getEditTextTag() {
        return editText.getTag() != null ? editText.getTag() : getTag();
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    /**
     * Sets the text with the cursor at its end; with resetState the error display is cleared too.
     */
    public void setValue(String value, boolean resetState) {
        editText.setText(value);
        editText.setSelection(editText.getText().length());
        if (resetState) {
            setInvalid(false);
        }
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }

    public void setLabel(int resId) {
        labelView.setText(resId);
    }

    public void setInputType(int inputType) {
        editText.setInputType(inputType);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        editText.setEnabled(enabled);
        labelView.setEnabled(enabled);
    }

    @Override
    public void clearFocus() {
        editText.clearFocus();
        super.clearFocus();
    }

    /**
     * Focuses the field and opens the keyboard for it.
     */
    public void focusInput() {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void requestInputFocus() {
        focusInput();
    }

    public void showError() {
        setInvalid(true);
    }

    public void showInvalid() {
        setInvalid(true);
    }

    public void showInvalidState() {
        setInvalid(true);
    }

    public boolean isInvalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
        int color = invalid ? ERROR_COLOR : ContextCompat.getColor(getContext(), ThemeColors.controlColor);
        labelView.setTextColor(color);
        editText.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    public void highlightError() {
        setInvalid(true);
    }

    public void markInvalid() {
        setInvalid(true);
    }

    public void resetError() {
        setInvalid(false);
    }

    /**
     * A read-only field shows its value but takes no typing; clicks still reach the control.
     */
    public void setReadonly(boolean readonly) {
        editText.setFocusable(!readonly);
        editText.setFocusableInTouchMode(!readonly);
        editText.setCursorVisible(!readonly);
        editText.setLongClickable(!readonly);
    }

    /**
     * Sets the keyboard action button and runs the listener when it is pressed.
     */
    public void setImeActionListener(int imeAction, Runnable listener) {
        editText.setImeOptions(imeAction);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == imeAction) {
                listener.run();
                return true;
            }
            return false;
        });
    }

    // Further names the card and account screens use for the same invalid mark and keyboard action.

    /** The pay-code dialog's names: editable is the opposite of read-only. */
    public void setEditable(boolean editable) {
        setReadonly(!editable);
    }

    public void setActionButton(int imeAction, Runnable listener) {
        setImeActionListener(imeAction, listener);
    }

    public void setError() {
        setInvalid(true);
    }

    public void flagInvalid() {
        setInvalid(true);
    }

    public void setErrorShown(boolean shown) {
        setInvalid(shown);
    }

    public void setErrorVisible(boolean visible) {
        setInvalid(visible);
    }

    public void resetState() {
        setInvalid(false);
    }

    /** Applies the kept invalid mark again (after the framework restored the views). */
    public void restoreState() {
        setInvalid(invalid);
    }

    public void setOnEditorAction(int imeAction, Runnable listener) {
        setImeActionListener(imeAction, listener);
    }

    public void setOnImeAction(int imeAction, Runnable listener) {
        setImeActionListener(imeAction, listener);
    }

    public void setCompletionAction(int imeAction, Runnable listener) {
        setImeActionListener(imeAction, listener);
    }
}
