/*
 * A PIN entry: a row of cells showing the digits typed so far above a 3x4 keypad (digits, clear,
 * backspace). When the PIN reaches its size the listener gets it. The display mode decides how
 * typed digits show: ALWAYS as digits, HIDDEN as dots, SHORT as a digit for a moment then a dot.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;

/**
 * Each state change (digits, size, mode, invalid flag, shown index) ends in updateDisplay, which
 * redraws the cells from that state.
 */
public class PinKeypadNew extends LinearLayout {

    public enum PinDisplayMode {
        ALWAYS, HIDDEN, SHORT
    }

    public interface PinListener {
        void onPinReady(String pin);
    }

    private static final String DOT = "\u25CF";
    private static final long SHORT_SHOW_MS = 600;
    /**
     * While invalid is set, every cell is drawn in this colour instead of the accent colour.
     */
    private static final int ERROR_COLOR = Color.rgb(0xE5, 0x39, 0x35);

    private final LinearLayout display;
    private final GridLayout keypad;
    private final StringBuilder pin = new StringBuilder();
    private int pinSize = 4;
    private PinDisplayMode displayMode = PinDisplayMode.HIDDEN;
    private PinListener listener;
    private boolean inputEnabled = true;
    private boolean invalid = false;
    /** Index of the last digit still shown in SHORT mode, or -1. */
    private int shownIndex = -1;
    /**
     * Posted after a digit is typed in SHORT mode; clearing shownIndex and redrawing turns that
     * digit into a dot.
     */
    private final Runnable hideShortDigit = () -> {
        shownIndex = -1;
        updateDisplay();
    };

    public PinKeypadNew(Context context) {
        this(context, null);
    }

    public PinKeypadNew(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinKeypadNew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        display = new LinearLayout(context);
        display.setOrientation(HORIZONTAL);
        display.setGravity(Gravity.CENTER);
        LayoutParams displayParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        displayParams.bottomMargin = AppUtils.dpToPx(context, 16);
        addView(display, displayParams);

        keypad = new GridLayout(context);
        keypad.setColumnCount(3);
        // With three columns these fill four rows in order: 1 2 3, 4 5 6, 7 8 9, then C, 0 and
        // backspace.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "\u232B"};
        int keySize = AppUtils.dpToPx(context, 64);
        for (String key : keys) {
            Button button = new Button(context);
            button.setText(key);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            button.setTag(key);
            // The key text is stored as the tag, so one onKey handler serves every button.
            button.setOnClickListener(v -> onKey((String) v.getTag()));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = keySize;
            params.height = keySize;
            keypad.addView(button, params);
        }
        addView(keypad, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Draws pinSize empty cells before any key is pressed.
        updateDisplay();
    }

    private void onKey(String key) {
        // Checked here as well as on the buttons, since setInputEnabled toggles both.
        if (!inputEnabled) {
            return;
        }
        boolean added = false;
        if ("C".equals(key)) {
            pin.setLength(0);
        } else if ("\u232B".equals(key)) {
            if (pin.length() > 0) {
                pin.setLength(pin.length() - 1);
            }
        } else if (pin.length() < pinSize) {
            pin.append(key);
            added = true;
            if (displayMode == PinDisplayMode.SHORT) {
                shownIndex = pin.length() - 1;
                // Cancelling the earlier timer means each digit gets the full SHORT_SHOW_MS: two
                // digits typed 300 ms apart show the second one for 600 ms after its own press.
                removeCallbacks(hideShortDigit);
                postDelayed(hideShortDigit, SHORT_SHOW_MS);
            }
        }
        // Any key, clear and backspace included, removes the wrong-PIN colouring.
        invalid = false;
        updateDisplay();
        // Fires only when a typed digit completes the PIN: with pinSize 4 that is the fourth
        // digit; clear, backspace and setPin never call it.
        if (added && pin.length() == pinSize && listener != null) {
            listener.onPinReady(pin.toString());
        }
    }

    private void updateDisplay() {
        // All cells are removed and rebuilt on every call.
        display.removeAllViews();
        int cellSize = AppUtils.dpToPx(getContext(), 36);
        int margin = AppUtils.dpToPx(getContext(), 4);
        int color = invalid ? ERROR_COLOR : SettingsManager.getInstance().getAccentColor();
        for (int i = 0; i < pinSize; i++) {
            TextView cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            cell.setTextColor(color);
            if (i < pin.length()) {
                // In SHORT mode only the cell at shownIndex shows its digit; with shownIndex at -1
                // every filled cell shows a dot.
                boolean showDigit = displayMode == PinDisplayMode.ALWAYS
                        || (displayMode == PinDisplayMode.SHORT && i == shownIndex);
                cell.setText(showDigit ? String.valueOf(pin.charAt(i)) : DOT);
            } else {
                cell.setText("_");
            }
            LayoutParams params = new LayoutParams(cellSize, cellSize);
            params.setMargins(margin, 0, margin, 0);
            display.addView(cell, params);
        }
    }

    public void setOnReadyListener(PinListener listener) {
        this.listener = listener;
    }

    /**
     * Shrinking cuts the entered digits: "12345" with a new size of 4 becomes "1234"; growing
     * keeps them and adds empty cells.
     */
    public void setPinSize(int pinSize) {
        this.pinSize = pinSize;
        if (pin.length() > pinSize) {
            pin.setLength(pinSize);
        }
        updateDisplay();
    }

    public void setDisplay(PinDisplayMode mode) {
        this.displayMode = mode;
        updateDisplay();
    }

    /**
     * Shows the given PIN (at most pinSize digits) without calling the listener.
     */
    public void setPin(String value) {
        // Replaces the whole PIN; shownIndex is cleared so no digit of the new value is shown in
        // SHORT mode.
        pin.setLength(0);
        if (value != null) {
            // Copies at most pinSize characters from the start: "123456" with pinSize 4 gives
            // "1234".
            pin.append(value, 0, Math.min(value.length(), pinSize));
        }
        shownIndex = -1;
        updateDisplay();
    }

    public String getPin() {
        return pin.toString();
    }

    public void setInputEnabled(boolean enabled) {
        this.inputEnabled = enabled;
        // Disables every key button so they look and act disabled, on top of the inputEnabled
        // check in onKey.
        for (int i = 0; i < keypad.getChildCount(); i++) {
            keypad.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Colours the cells as wrong until the next key or reset.
     */
    public void markInvalid() {
        invalid = true;
        updateDisplay();
    }

    public void reset() {
        // Cancels a pending SHORT timer, then clears digits, the invalid flag and the shown index;
        // the listener, size, mode and inputEnabled stay as they were.
        removeCallbacks(hideShortDigit);
        pin.setLength(0);
        invalid = false;
        shownIndex = -1;
        updateDisplay();
    }
}
