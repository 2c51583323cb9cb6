/*
 * A LabeledSpinner of plain strings, each row a single text line.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garratro.billet.commonlib.utils.AppUtils;

/**
 * Overrides the item view, holder and design item hooks of LabeledSpinner for plain string items.
 */
public class SpinnerString extends LabeledSpinner<String> {

    public SpinnerString(Context context) {
        this(context, null);
    }

    public SpinnerString(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public SpinnerString(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    protected View createItemView(int position, ViewGroup parent, boolean dropDown) {
        TextView view = new TextView(getContext());
        // Drop-down rows get 12dp padding, the closed view 4dp, with no start padding on the
        // closed view.
        int padding = AppUtils.dpToPx(getContext(), dropDown ? 12 : 4);
        view.setPadding(dropDown ? padding : 0, padding, padding, padding);
        // The inherited compact flag picks 14sp over 16sp.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, compact ? 14 : 16);
        // Long strings stay on one line instead of growing the row.
        view.setSingleLine(true);
        return view;
    }

    @Override
    protected ItemHolder createViewHolder(View view, boolean dropDown) {
        // The cast holds because createItemView here always returns a TextView.
        return new StringHolder((TextView) view);
    }

    @Override
    protected String getDesignItem() {
        return "Item";
    }

    /**
     * An inner class, since ItemHolder belongs to the LabeledSpinner instance.
     */
    private class StringHolder extends ItemHolder {
        private final TextView textView;

        StringHolder(TextView textView) {
            this.textView = textView;
        }

        @Override
        protected void bind(String item, int position, boolean dropDown) {
            // Shows the string itself; position and dropDown are not used.
            textView.setText(item);
        }
    }
}
