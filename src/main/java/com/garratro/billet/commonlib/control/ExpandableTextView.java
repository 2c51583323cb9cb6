/*
 * Clamps the text to two lines with an ellipsis at the end, and a click listener set in the
 * constructor flips that limit between two lines and Integer.MAX_VALUE.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/** A message line that is hidden while empty; a tap expands a long message to all its lines and collapses it again. */
public class ExpandableTextView extends AppCompatTextView {
    private static final int COLLAPSED_LINES = 2;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(COLLAPSED_LINES);
        setEllipsize(TextUtils.TruncateAt.END);
        // The toggle compares against COLLAPSED_LINES, so any other limit counts as expanded and
        // the next tap collapses back to two lines.
        setOnClickListener(v -> setMaxLines(getMaxLines() == COLLAPSED_LINES ? Integer.MAX_VALUE : COLLAPSED_LINES));
        // Only the text present at construction is checked here; later text hides or shows the
        // view only through setString.
        if (TextUtils.isEmpty(getText())) {
            setVisibility(View.GONE);
        }
    }

    public void setString(int textRes) {
        setString(getContext().getString(textRes));
    }

    public void setString(String text) {
        setText(text);
        // Every new text starts collapsed, even if the previous one was expanded.
        setMaxLines(COLLAPSED_LINES);
        // A null or empty string hides the view with GONE so it takes no space.
        setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
