/*
 * Read-only field: a small label above a value line, both built in code inside this vertical
 * LinearLayout. Used for stations, dates, seats and totals in the ticket dialogs and lists.
 * setGravityEnd aligns both lines to the end edge.
 */
package com.garratro.billet.clientv2.control;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LabeledTextView extends LinearLayout {
    private final TextView labelView;
    private final TextView valueView;

    public LabeledTextView(Context context) {
        this(context, null);
    }

    public LabeledTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabeledTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // The label starts hidden, so a field that never gets a label takes only the height of its
        // value line.
        labelView.setVisibility(View.GONE);
        valueView = new TextView(context);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // A value too long for the line is cut with an ellipsis at its end; setTextMaxLines sets
        // how many lines it may take first.
        valueView.setEllipsize(TextUtils.TruncateAt.END);
        addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(valueView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLabel(CharSequence label) {
        labelView.setText(label);
        // Empty or null text hides the label again, so clearing it also gives back its space.
        labelView.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }

    public void setLabel(int resId) {
        // The resource is turned into a string first so that the same visibility rule applies as
        // for plain text.
        setLabel(getContext().getString(resId));
    }

    public CharSequence getLabel() {
        return labelView.getText();
    }

    public void setText(CharSequence text) {
        valueView.setText(text);
    }

    public void setText(int resId) {
        valueView.setText(resId);
    }

    public CharSequence getText() {
        return valueView.getText();
    }

    public void setTextColor(int color) {
        valueView.setTextColor(color);
    }

    public void setLabelColor(int color) {
        labelView.setTextColor(color);
    }

    public void setLabelSize(int unit, float size) {
        labelView.setTextSize(unit, size);
    }

    public void setValueSize(int unit, float size) {
        valueView.setTextSize(unit, size);
    }

    public void setValueTextSize(int unit, float size) {
        // Same as setValueSize; both change only the value line, never the label.
        setValueSize(unit, size);
    }

    public void setTextMaxLines(int maxLines) {
        valueView.setMaxLines(maxLines);
    }

    public void setGravityEnd(boolean end) {
        // Only the start or the end edge can be chosen, and both lines always get the same one.
        int gravity = end ? Gravity.END : Gravity.START;
        labelView.setGravity(gravity);
        valueView.setGravity(gravity);
    }
}
