/*
 * Shows Fare items in a LabeledSpinner row: a one-line name on the left that takes all spare
 * width, and a bold, accent-styled amount pinned to the end. createItemView builds each row in
 * code and tags its two text views with fixed ids. createViewHolder wraps the row in a
 * FareViewHolder, which finds those children by the same ids and fills them in bind. Paddings are
 * converted from dp once in the constructor and shared by every row built afterwards.
 */
package com.garratro.billet.clientv2.control;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.control.TextViewAccent;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.DateFormatter;

import currency.CurrencyFormat;

public class SpinnerFare extends LabeledSpinner<Fare> {

    /**
     * Ids of the two row children. The holder looks them up only inside its own row, so they only
     * need to differ from each other, not be unique across the screen.
     */
    private final int nameViewId = 6;
    private final int amountViewId = 3;

    /**
     * Pixel sizes computed once from 4, 8, 16 and 20 dp, so each new row reuses them instead of
     * converting again.
     */
    private final int verticalPadding;
    private final int selectedPadding;
    private final int amountMarginStart;
    private final int endPadding;

    public SpinnerFare(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("SetTextI18n")
    public SpinnerFare(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        verticalPadding = AppUtils.dpToPx(getContext(), 4);
        selectedPadding = AppUtils.dpToPx(getContext(), 8);
        amountMarginStart = AppUtils.dpToPx(getContext(), 16);
        endPadding = AppUtils.dpToPx(getContext(), 20);
    }

    @Override
    protected View createItemView(int position, ViewGroup parent, boolean dropDown) {
        LinearLayout rootLayout = new LinearLayout(getContext());
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // A drop-down row gets 8 dp on all sides. The closed view gets no start padding, 4 dp above and
        // below, and 20 dp at the end.
        if (dropDown) {
            rootLayout.setPadding(selectedPadding, selectedPadding, selectedPadding, selectedPadding);
        } else {
            rootLayout.setPadding(0, verticalPadding, endPadding, verticalPadding);
        }
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.START | Gravity.BOTTOM);

        // Zero width with weight 1 makes the name absorb all width left after the amount. The
        // amount therefore always sits at the end, and a long name is cut to one line instead of
        // pushing the amount out.
        LinearLayout.LayoutParams lpName = new LinearLayout.LayoutParams(0, WRAP_CONTENT);
        lpName.weight = 1;
        TextView nameView = new TextView(getContext());
        nameView.setLayoutParams(lpName);
        nameView.setId(nameViewId);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        nameView.setMaxLines(1);
        rootLayout.addView(nameView);

        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        barLp.setMarginStart(amountMarginStart);
        TextViewAccent amountView = new TextViewAccent(getContext());
        amountView.setGravity(Gravity.END);
        amountView.setLayoutParams(barLp);
        amountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        amountView.setId(amountViewId);
        amountView.setMaxLines(1);
        amountView.setTypeface(amountView.getTypeface(), Typeface.BOLD);
        rootLayout.addView(amountView);
        return rootLayout;
    }

    @Override
    protected Fare getDesignItem() {
        Fare fare = new Fare();
        fare.setName("DESIGN TIME FARE");
        fare.setAmount(3.48);
        fare.setCurrency("USD");
        return fare;
    }


    @Override
    protected FareViewHolder createViewHolder(View v, boolean dropdownView) {
        return new FareViewHolder(v);
    }

    protected class FareViewHolder extends ItemHolder {

        final View rootView;
        final TextView nameView;
        final TextViewAccent amountView;
        final ColorStateList defaultNameColors;

        private FareViewHolder(View itemView) {
            nameView = itemView.findViewById(nameViewId);
            defaultNameColors = nameView.getTextColors();
            amountView = itemView.findViewById(amountViewId);
            rootView = itemView;
        }

        @Override
        protected void bind(Fare item, int position, boolean dropdown) {
            // Only non-negative amounts are shown, formatted with the currency's unit and decimal
            // count. A negative amount, e.g. -1, leaves the amount blank, while 0 is still
            // formatted.
            if (item.getAmount() >= 0) {
                CurrencyFormat format = CurrencyFormat.forCode(item.getCurrency());
                amountView.setText(
                        DateFormatter.formatDecimalWithUnit(item.getAmount(),
                        format.getUnit(), format.getDecimals()));
            } else {
                amountView.setText(null);
            }
            nameView.setText(item.getName());

            // In the dropdown the row background takes accentColor, or white when it is null. The
            // name of the currently selected position is tinted with the app accent color, and the
            // closed view stays transparent.
            if (dropdown) {
                rootView.setBackgroundColor(accentColor == null ? Color.WHITE : accentColor);
                if (position == spinner.getSelectedItemPosition()) {
                    nameView.setTextColor(SettingsManager.getInstance().getAccentColor());
                } else {
                    nameView.setTextColor(defaultNameColors);
                }
            } else {
                rootView.setBackgroundColor(Color.TRANSPARENT);
                nameView.setTextColor(defaultNameColors);
            }
        }


    }
}
