/*
 * The period bar over the trip charts: a label with the year or the month shown, between a
 * previous and a next arrow that move it back or forth by one period. The charts read the span
 * (getStart, getEnd) and redraw when it changes (setOnPeriodChangeListener). Collapsed, only the
 * label shows.
 */
package com.garratro.billet.clientv2.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.chart.ChartPeriod;

public class PeriodSelector extends LinearLayout {

    public interface OnPeriodChangeListener {
        void onPeriodChanged(PeriodSelector selector);
    }

    private final TextView prevButton;
    private final TextView label;
    private final TextView nextButton;
    private ChartPeriod period = ChartPeriod.YEAR;
    private final Calendar date = Calendar.getInstance();
    private OnPeriodChangeListener listener;

    public PeriodSelector(Context context) {
        this(context, null);
    }

    public PeriodSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        prevButton = arrow(context, "\u2039", -1);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        nextButton = arrow(context, "\u203A", 1);
        addView(prevButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(nextButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        updateLabel();
    }

    private TextView arrow(Context context, String text, int step) {
        TextView v = new TextView(context);
        v.setText(text);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        v.setPadding(pad, 0, pad, 0);
        v.setTextSize(22);
        v.setOnClickListener(b -> move(step));
        return v;
    }

    /** Moves the span by the given number of periods (negative: back) and tells the listener. */
    public void move(int step) {
        date.add(period == ChartPeriod.YEAR ? Calendar.YEAR : Calendar.MONTH, step);
        changed();
    }

    public void setPeriod(ChartPeriod period) {
        this.period = period == ChartPeriod.YEAR ? ChartPeriod.YEAR : ChartPeriod.MONTH;
        changed();
    }

    public ChartPeriod getPeriod() {
        return period;
    }

    /** Shows the arrows (true) or only the label (false). */
    public void setExpanded(boolean expanded) {
        prevButton.setVisibility(expanded ? VISIBLE : GONE);
        nextButton.setVisibility(expanded ? VISIBLE : GONE);
    }

    /** The span shown becomes the one holding the date (null: now). */
    public void setDate(Date value) {
        date.setTime(value == null ? new Date() : value);
        changed();
    }

    public void setOnPeriodChangeListener(OnPeriodChangeListener listener) {
        this.listener = listener;
    }

    /** The first moment of the span shown. */
    public Date getStart() {
        Calendar c = (Calendar) date.clone();
        if (period == ChartPeriod.YEAR) {
            c.set(Calendar.MONTH, Calendar.JANUARY);
        }
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The first moment after the span shown. */
    public Date getEnd() {
        Calendar c = Calendar.getInstance();
        c.setTime(getStart());
        c.add(period == ChartPeriod.YEAR ? Calendar.YEAR : Calendar.MONTH, 1);
        return c.getTime();
    }

    public String getLabel() {
        return label.getText().toString();
    }

    private void changed() {
        updateLabel();
        if (listener != null) {
            listener.onPeriodChanged(this);
        }
    }

    private void updateLabel() {
        String pattern = period == ChartPeriod.YEAR ? "yyyy" : "LLLL yyyy";
        label.setText(new SimpleDateFormat(pattern, Locale.getDefault()).format(date.getTime()));
    }
}
