/*
 * Shows items that pair a label text with a drawable resource id, as a row of a 24 dp icon
 * followed by a one-line black label. createItemView builds the row and tags the icon and label
 * with fixed ids, and SquareDrawableViewHolder finds them by those ids. bind copies the pair's
 * first value into the label and loads its second as the image resource. Item identity is decided
 * by the drawable id alone.
 */
package com.garratro.billet.clientv2.control;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

public class SpinnerSquareDrawable extends LabeledSpinner<Pair<String, Integer>> {

    private final int iconViewId = 12 * 168;
    private final int labelViewId = 6;

    public SpinnerSquareDrawable(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("SetTextI18n")
    public SpinnerSquareDrawable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    protected View createItemView(int position, ViewGroup parent, boolean dropDown) {
        int verticalPadding = AppUtils.dpToPx(getContext(), 4);
        int selectedPadding = AppUtils.dpToPx(getContext(), 8);
        int iconSize = AppUtils.dpToPx(getContext(), 24);

        LinearLayout rootLayout = new LinearLayout(getContext());
        // A drop-down row spans the full width with 8 dp padding all round. Other rows only wrap
        // their content, with no start padding, 4 dp top and bottom, and 5 × 4 = 20 dp at the end.
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(dropDown ?
                ViewGroup.LayoutParams.MATCH_PARENT :
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (dropDown) {
            rootLayout.setPadding(selectedPadding, selectedPadding, selectedPadding, selectedPadding);
        } else {
            rootLayout.setPadding(0, verticalPadding, 5*verticalPadding, verticalPadding);
        }
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        LinearLayout.LayoutParams squareLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        ImageView iconView = new ImageView(getContext());
        iconView.setLayoutParams(squareLp);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setId(iconViewId);
        rootLayout.addView(iconView);

        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);
        // An 8 dp gap between icon and label, reusing the selected padding value.
        labelLp.setMargins(selectedPadding, 0, 0, 0);
        TextView labelView = new TextView(getContext());
        labelView.setLayoutParams(labelLp);
        labelView.setId(labelViewId);
        labelView.setTextColor(Color.BLACK);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        labelView.setMaxLines(1);
        rootLayout.addView(labelView);

        return rootLayout;
    }

    @Override
    protected Pair<String, Integer> getDesignItem() {
        return Pair.create("square drawable", R.drawable.ic_bus_stop_black_24dp);
    }


    @Override
    protected boolean isSameItem(Pair<String, Integer> oldItem, Pair<String, Integer> newItem) {
        return oldItem.second.equals(newItem.second);
    }

    @Override
    protected SquareDrawableViewHolder createViewHolder(View v, boolean dropdownView) {
        return new SquareDrawableViewHolder(v);
    }

    protected class SquareDrawableViewHolder extends ItemHolder {
        final ImageView iconView;
        final TextView labelView;

        private SquareDrawableViewHolder(View itemView) {
            iconView = itemView.findViewById(iconViewId);
            labelView = itemView.findViewById(labelViewId);
        }

        @Override
        protected void bind(Pair<String, Integer> item, int position, boolean dropDown) {
            labelView.setText(item.first);
            iconView.setImageResource(item.second);
        }


    }
}
