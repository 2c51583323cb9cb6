/*
 * A button in two parts: the main part shows a label (e.g. the total balance) and runs the main
 * action; the arrow beside it opens a menu of further actions (items added with addItem). Both
 * report to the ChoiceListener: a main click with mainClick true, a menu pick with the item's id.
 * While showProgress is on, a spinner stands in for the label and clicks are ignored until the
 * next setLabel.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a main FrameLayout and an arrow ImageButton in code, both filled with the accent colour
 * read once at construction.
 */
public class SplitButton extends LinearLayout {

    public interface ChoiceListener {
        void onChoice(boolean mainClick, int itemId);
    }

    private final TextView labelView;
    private final ProgressBar progressView;
    private final ImageButton arrowView;
    /**
     * Each entry is a pair {itemId, labelRes}, kept in the order added, which becomes the menu
     * order.
     */
    private final List<int[]> items = new ArrayList<>();
    private ChoiceListener listener;
    /**
     * Set by showProgress and cleared only by setLabel; while set both click paths return early.
     */
    private boolean busy;

    public SplitButton(Context context) {
        this(context, null);
    }

    public SplitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int accent = SettingsManager.getInstance().getAccentColor();
        int pad = ViewUtils.dpToPx(context, 8);

        FrameLayout main = new FrameLayout(context);
        main.setBackgroundColor(accent);
        main.setMinimumHeight(ViewUtils.dpToPx(context, 48));
        labelView = new TextView(context);
        labelView.setTextColor(Color.WHITE);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        labelView.setGravity(Gravity.CENTER);
        labelView.setPadding(pad, pad, pad, pad);
        // Label and spinner share the same FrameLayout, both centred, so one stands in for the
        // other.
        main.addView(labelView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        progressView = new ProgressBar(context);
        progressView.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        progressView.setVisibility(View.GONE);
        int size = ViewUtils.dpToPx(context, 32);
        main.addView(progressView, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        main.setOnClickListener(v -> onMainClicked());
        // Zero width with weight 1 lets the main part fill whatever width the arrow leaves.
        addView(main, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        arrowView = new ImageButton(context);
        arrowView.setImageResource(android.R.drawable.arrow_down_float);
        arrowView.setColorFilter(Color.WHITE);
        arrowView.setBackgroundColor(accent);
        arrowView.setOnClickListener(this::showMenu);
        // Hidden until the first addItem, so a button without items shows only the main part.
        arrowView.setVisibility(View.GONE);
        addView(arrowView, new LayoutParams(ViewUtils.dpToPx(context, 48), LayoutParams.MATCH_PARENT));
    }

    /**
     * An overload taking ChoiceListener, separate from View's own setOnClickListener; main-part
     * clicks reach it through onMainClicked.
     */
    public void setOnClickListener(ChoiceListener listener) {
        this.listener = listener;
    }

    public void setLabel(int labelRes) {
        setLabel(getContext().getString(labelRes));
    }

    /**
     * Setting a label is what ends the progress state.
     */
    public void setLabel(String label) {
        busy = false;
        progressView.setVisibility(View.GONE);
        labelView.setVisibility(View.VISIBLE);
        labelView.setText(label);
    }

    public String getLabel() {
        return labelView.getText().toString();
    }

    public void showProgress() {
        busy = true;
        // INVISIBLE keeps the label's space in the layout, so the button keeps its size while the
        // spinner shows.
        labelView.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.VISIBLE);
    }

    public boolean isInProgress() {
        return busy;
    }

    public void addItem(int itemId, int labelRes) {
        // Ids are not checked for repeats; adding the same id twice gives two menu rows with that
        // id.
        items.add(new int[]{itemId, labelRes});
        arrowView.setVisibility(View.VISIBLE);
    }

    public void clearItems() {
        items.clear();
        arrowView.setVisibility(View.GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the arrow is disabled directly; the main part stays enabled and onMainClicked
        // checks isEnabled on this layout.
        if (arrowView != null) {
            arrowView.setEnabled(enabled);
        }
    }

    private void onMainClicked() {
        // A main click reports mainClick true with itemId 0.
        if (busy || !isEnabled() || listener == null) {
            return;
        }
        listener.onChoice(true, 0);
    }

    private void showMenu(View anchor) {
        // The menu is built fresh on every open from the current items.
        if (busy || !isEnabled() || items.isEmpty()) {
            return;
        }
        PopupMenu menu = new PopupMenu(getContext(), anchor);
        for (int i = 0; i < items.size(); i++) {
            // Uses group 0, the item's id and its list index as order, so rows appear in the order
            // added.
            menu.getMenu().add(0, items.get(i)[0], i, items.get(i)[1]);
        }
        menu.setOnMenuItemClickListener(item -> {
            if (listener != null) {
                // A menu pick reports mainClick false with the item's id; returning true marks the
                // click as handled.
                listener.onChoice(false, item.getItemId());
            }
            return true;
        });
        menu.show();
    }
}
