/*
 * A one-line strip in a screen or dialog that shows a status or error text. Setting a text shows
 * the bar and an empty one hides it. A plain text hides itself after a few seconds; a sticky text
 * stays until tapped; an action text runs its action when tapped and then hides.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class MessageBar extends AppCompatTextView {

    private static final long PLAIN_TEXT_MILLIS = 5000;

    /** Counts the texts set, so only the latest plain text's timer hides the bar. */
    private int textsSet;

    public MessageBar(Context context) {
        super(context);
    }

    public MessageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // A plain text carries no action: show() sets the tap after the text.
        setOnClickListener(null);
        setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        int textSet = ++textsSet;
        postDelayed(() -> {
            if (textSet == textsSet && !hasOnClickListeners()) {
                hide();
            }
        }, PLAIN_TEXT_MILLIS);
    }

    public void setColors(int textColor, int bgColor) {
        setTextColor(textColor);
        setBackgroundColor(bgColor);
    }

    /** Shows the text until the bar is tapped. */
    public void setTextSticky(String text) {
        show(text, null);
    }

    public void setTextSticky(int resourceId) {
        show(getContext().getString(resourceId), null);
    }

    /** Shows the text; a tap hides the bar and runs the action. */
    public void setTextAction(String text, Runnable action) {
        show(text, action);
    }

    public void setAction(int resourceId, Runnable action) {
        show(getContext().getString(resourceId), action);
    }

    public void setAction(String text, Runnable action) {
        show(text, action);
    }

    public void setStickyAction(int resourceId, Runnable action) {
        show(getContext().getString(resourceId), action);
    }

    private void show(String text, Runnable action) {
        setText(text);
        setVisibility(View.VISIBLE);
        setOnClickListener(v -> {
            setVisibility(View.GONE);
            if (action != null) {
                action.run();
            }
        });
    }

    public void setTextWithAction(String text, Runnable action) {
        setTextAction(text, action);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
