/*
 * A dialog's title row: the title text and, once a help listener is set, a help button at the end.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Its two children are built in code, the title first and the help button second, so the button
 * always sits after the title.
 */
public class LinearLayoutDialogHeader extends LinearLayout {

    public interface OnHelpListener {
        void onHelp();
    }

    private final TextViewDialogHeader title;
    private final ImageButton helpButton;

    public LinearLayoutDialogHeader(Context context) {
        this(context, null);
    }

    /**
     * The one-argument constructor delegates here, so both paths build the same children.
     */
    public LinearLayoutDialogHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        title = new TextViewDialogHeader(context);
        title.setTextSize(18);
        // Zero width with weight 1 lets the title take all the width left over by the help button,
        // pushing the button to the end.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        helpButton = new ImageButton(context);
        helpButton.setImageResource(android.R.drawable.ic_menu_help);
        helpButton.setBackground(null);
        // GONE rather than INVISIBLE, so the title spans the whole row until a listener is set.
        helpButton.setVisibility(GONE);
        addView(helpButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Text calls go to the title child, not to the layout.
     */
    public void setText(int resId) {
        title.setText(resId);
    }

    public void setText(CharSequence text) {
        title.setText(text);
    }

    public CharSequence getText() {
        return title.getText();
    }

    public void setOnHelpListener(OnHelpListener listener) {
        // A null listener removes the click handler and hides the button; a non-null one is
        // wrapped so the View argument is dropped.
        helpButton.setOnClickListener(listener == null ? null : v -> listener.onHelp());
        helpButton.setVisibility(listener == null ? GONE : VISIBLE);
    }
}
