/*
 * Shows TCoach items as a row of coach number, a seat bar, a price with its label, and a plain
 * name. createItemView builds every child in code with fixed ids; TCoachViewHolder finds them by
 * those ids, reaching the bar's segments and label through the bar container. In bind, the coach
 * type and whether the row is in the dropdown decide which children are visible. The closed view
 * of a NORMAL coach shows just its name, while everything else shows the price labeled with the
 * name. Only the dropdown shows the seat bar, whose three segments are resized by layout weights.
 */
package com.garratro.billet.clientv2.control;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.data.dtotrain.ServicePoint;
import com.garratro.billet.commonlib.data.dtotrain.TCoach;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.saptco.android.afct.R;

import currency.CurrencyFormat;

public class SpinnerTCoach extends LabeledSpinner<TCoach> {

    /**
     * Child ids are looked up only inside one row, so they only need to be distinct from each
     * other.
     */
    private final int numberViewId = 1;
    private final int priceViewId = 2;
    private final int labelViewId = 3;
    private final int barId = 100;
    private final int firstSegmentId = 101;
    private final int secondSegmentId = 102;
    private final int thirdSegmentId = 103;
    private final int barLabelId = 104;

    /**
     * Sizes converted once in the constructor: 4 and 8 dp for padding, and 16 dp as the start
     * margin of the bar, price and name. 20 dp serves as both the bar height and the end padding
     * of the closed view.
     */
    private final int verticalPadding;
    private final int selectedPadding;

    private final int barMarginStart;
    private final int barHeight;


    public SpinnerTCoach(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("SetTextI18n")
    public SpinnerTCoach(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        verticalPadding = AppUtils.dpToPx(getContext(), 4);
        selectedPadding = AppUtils.dpToPx(getContext(), 8);

        barMarginStart = AppUtils.dpToPx(getContext(), 16);
        barHeight = AppUtils.dpToPx(getContext(), 20);
    }

    public void select(TCoach coach) {
        selectItem(coach);
    }

    @Override
    protected View createItemView(int position, ViewGroup parent, boolean dropDown) {
        LinearLayout rootLayout = new LinearLayout(getContext());
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        if (dropDown) {
            rootLayout.setPadding(selectedPadding, selectedPadding, selectedPadding, selectedPadding);
        } else {
            // The closed view reuses barHeight, 20 dp, as its end padding.
            rootLayout.setPadding(0, verticalPadding, barHeight, verticalPadding);
        }
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);

        LinearLayout.LayoutParams numberLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        TextView numberView = new TextView(getContext());
        numberView.setLayoutParams(numberLp);
        numberView.setId(numberViewId);
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        numberView.setMaxLines(1);
        rootLayout.addView(numberView);

        // The bar is a 64 by 20 dp frame holding a row of three weighted segments. A centered text
        // label is drawn on top of them, because FrameLayout stacks later children over earlier
        // ones.
        LinearLayout.LayoutParams barContainerLp = new LinearLayout.LayoutParams(AppUtils.dpToPx(getContext(), 64), barHeight);
        barContainerLp.setMargins(barMarginStart, verticalPadding, 0, verticalPadding);
        FrameLayout barContainer = new FrameLayout(getContext());
        barContainer.setLayoutParams(barContainerLp);
        barContainer.setId(barId);
        rootLayout.addView(barContainer);
        {
            FrameLayout.LayoutParams barInnerLp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            LinearLayout barInner = new LinearLayout(getContext());
            barInner.setOrientation(LinearLayout.HORIZONTAL);
            barInner.setLayoutParams(barInnerLp);
            barContainer.addView(barInner);

            {
                // All three segments start with weight 1, equal thirds. bind replaces these layout
                // params with weights taken from the coach when the row is in the dropdown.
                LinearLayout.LayoutParams lpSeg = new LinearLayout.LayoutParams(0, MATCH_PARENT);
                lpSeg.weight = 1;
                View segment = new View(getContext());
                segment.setLayoutParams(lpSeg);
                segment.setId(firstSegmentId);
                segment.setBackgroundColor(Color.parseColor("#800000"));
                barInner.addView(segment);
            }
            {
                LinearLayout.LayoutParams lpSeg = new LinearLayout.LayoutParams(0, MATCH_PARENT);
                lpSeg.weight = 1;
                View segment = new View(getContext());
                segment.setLayoutParams(lpSeg);
                segment.setId(secondSegmentId);
                segment.setBackgroundColor(Color.parseColor("#008000"));
                barInner.addView(segment);
            }
            {
                LinearLayout.LayoutParams lpSeg = new LinearLayout.LayoutParams(0, MATCH_PARENT);
                lpSeg.weight = 1;
                View segment = new View(getContext());
                segment.setLayoutParams(lpSeg);
                segment.setId(thirdSegmentId);
                segment.setBackgroundColor(Color.LTGRAY);
                barInner.addView(segment);
            }
        }
        {
            FrameLayout.LayoutParams barLabelLp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
            TextView barLabel = new TextView(getContext());
            barLabel.setLayoutParams(barLabelLp);
            barLabel.setGravity(Gravity.CENTER);
            barLabel.setTextColor(Color.WHITE);
            barLabel.setTypeface(barLabel.getTypeface(), Typeface.BOLD);
            // The bar label size is in dp rather than sp, so it does not grow with the user's font
            // scale and stays inside the fixed 20 dp bar.
            barLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            barLabel.setMaxLines(1);
            barLabel.setId(barLabelId);
            barContainer.addView(barLabel);
        }

        LinearLayout.LayoutParams priceLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        priceLp.setMarginStart(barMarginStart);
        // The price is a LabeledTextView aligned to the end, with its label in the active control
        // content color. bind puts the coach name in the label and the formatted price in the
        // value.
        LabeledTextView priceView = new LabeledTextView(getContext());
        priceView.setGravityEnd(true);
        priceView.setLayoutParams(priceLp);
        priceView.setLabelColor(ContextCompat
                .getColor(getContext(), R.color.colorControlContentActive));
        priceView.setValueTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        priceView.setId(priceViewId);
        rootLayout.addView(priceView);

        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        nameLp.setMarginStart(barMarginStart);
        TextView nameView = new TextView(getContext());
        nameView.setLayoutParams(nameLp);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        nameView.setMaxLines(1);
        nameView.setId(labelViewId);
        rootLayout.addView(nameView);
        return rootLayout;
    }

    @Override
    protected TCoach getDesignItem() {
        // Builds a sample NORMAL coach in English, priced in USD, from a ServicePoint display
        // item. If TCoach.create throws a CoachException, the trace is printed and null is
        // returned.
        ServicePoint displayItem = ServicePoint.getDisplayItem();
        try {
            return TCoach.create(displayItem, "en", CurrencyFormat.forCode("USD"),
                    TCoach.CoachType.NORMAL);
        } catch (TCoach.CoachException e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    protected TCoachViewHolder createViewHolder(View v, boolean dropdownView) {
        return new TCoachViewHolder(v);
    }

    protected class TCoachViewHolder extends ItemHolder {

        final TextView numberView;
        final LabeledTextView priceView;
        final FrameLayout barContainer;
        final View firstSegment;
        final View secondSegment;
        final View thirdSegment;
        final TextView barLabelView;
        final TextView nameView;

        private TCoachViewHolder(View itemView) {
            numberView = itemView.findViewById(numberViewId);
            priceView = itemView.findViewById(priceViewId);
            barContainer = itemView.findViewById(barId);
            // Segments and the bar label are searched inside the bar container that holds them.
            firstSegment = barContainer.findViewById(firstSegmentId);
            secondSegment = barContainer.findViewById(secondSegmentId);
            thirdSegment = barContainer.findViewById(thirdSegmentId);
            barLabelView = barContainer.findViewById(barLabelId);
            nameView = itemView.findViewById(labelViewId);
        }

        @Override
        protected void bind(TCoach item, int position, boolean dropDown) {

            // The closed view of a NORMAL coach shows only the name. Dropdown rows and other coach
            // types show the formatted price with the name as its label instead.
            if (!dropDown &&
                    item.type == TCoach.CoachType.NORMAL) {
                priceView.setVisibility(View.GONE);
                nameView.setVisibility(View.VISIBLE);
                nameView.setText(item.name);
            } else {
                CurrencyFormat format = CurrencyFormat
                        .forCode(isInEditMode() ? "USD" : item.currency);

                priceView.setText(DateFormatter.formatDecimalWithUnit(
                        item.price, format.getUnit(), format.getDecimals()));
                priceView.setLabel(item.name);
                priceView.setVisibility(View.VISIBLE);
                nameView.setVisibility(View.GONE);
            }

            numberView.setText(item.number);
            if (dropDown) {
                // Weights split the bar in proportion to seat counts. For example, 30 occupied and
                // 10 free seats give the first segment 30/40, three quarters of the width, the
                // second one quarter and the third none, with 10 shown on the bar.
                if (item.type == TCoach.CoachType.NORMAL) {
                    {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, MATCH_PARENT);
                        lp.weight = item.getOccupiedSeats();
                        firstSegment.setLayoutParams(lp);
                    }
                    {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, MATCH_PARENT);
                        lp.weight = item.getFreeSeats();
                        secondSegment.setLayoutParams(lp);
                    }
                    {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, MATCH_PARENT);
                        lp.weight = 0;
                        thirdSegment.setLayoutParams(lp);
                    }
                    barLabelView.setText(String.valueOf(item.getFreeSeats()));
                } else {
                    {
                        // Other coach types show no seat counts: the first two segments collapse
                        // to zero width, the third fills the whole bar, and the label is cleared.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, MATCH_PARENT);
                        lp.weight = 0;
                        firstSegment.setLayoutParams(lp);
                    }
                    {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, MATCH_PARENT);
                        lp.weight = 0;
                        secondSegment.setLayoutParams(lp);
                    }
                    {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, MATCH_PARENT);
                        lp.weight = 1;
                        thirdSegment.setLayoutParams(lp);
                    }
                    barLabelView.setText(null);
                }
            } else {
                // Outside the dropdown the bar is hidden with GONE, so it takes no space in the
                // closed view.
                barContainer.setVisibility(View.GONE);
            }
        }
    }
}
