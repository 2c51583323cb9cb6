/*
 * The periods a dashboard chart can be set to, with the labels the edit dialog shows for them.
 * A dashboard stores the name; ChartPeriod holds the same names for drawing.
 */
package app.chart;

import android.content.Context;

import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;

public enum LastPeriod {
    LAST_7_DAYS(R.string.f_dash_period_last_7_days),
    LAST_30_DAYS(R.string.f_dash_period_last_30_days);

    private final int labelResId;

    LastPeriod(int labelResId) {
        this.labelResId = labelResId;
    }

    public static List<String> getLabels(Context context) {
        List<String> labels = new ArrayList<>();
        for (LastPeriod period : values()) {
            labels.add(period.getLabel(context));
        }
        return labels;
    }

    public String getLabel(Context context) {
        return context.getString(labelResId);
    }

    /**
     * The period whose label is given; an unknown label gives the shortest period.
     */
    public static LastPeriod fromLabel(Context context, CharSequence label) {
        for (LastPeriod period : values()) {
            if (period.getLabel(context).contentEquals(label == null ? "" : label)) {
                return period;
            }
        }
        return LAST_7_DAYS;
    }
}
