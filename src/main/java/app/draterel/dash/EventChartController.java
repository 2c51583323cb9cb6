/*
 * Drives a drill-down column chart of event counts inside a container view, keeping a stack of
 * EventCountSet levels whose bottom entry is a synthetic root built from the Root's list. render
 * builds a fresh chart from the top entry's children, slides it in with a forward or backward
 * animation, rebuilds the breadcrumb and stores the shown list in DashboardStore. Touching a bar
 * whose column's EventCountSet has children pushes that set and renders again.
 * buildChartData turns the list into columns, using the current Aggregation to pick the figure and
 * a power-of-ten factor to keep bar heights below 100.
 */
package app.draterel.dash;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

import com.garratro.billet.clientv2.uzdash.EventCountSet;
import com.garratro.billet.clientv2.uzdash.Root;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class EventChartController {
    /**
     * Old and new chart views sit here together during a transition; each outgoing view is removed
     * only when its 300 ms animation ends.
     */
    private ViewGroup container;
    private TextView breadcrumb;
    /**
     * Never empty in the shown code: the constructor pushes the root and resetStack keeps one
     * entry. The top entry's eventCountSet is what gets drawn.
     */
    private Stack<EventCountSet> history = new Stack<>();
    private Aggregation aggregation;

    public EventChartController(Root root, ViewGroup container, Aggregation aggregation, TextView breadcrumb) {
        // The root wrapper gets only the child list, no objectType or objectName, which is why the
        // breadcrumb skips index 0.
        EventCountSet data = new EventCountSet();
        data.eventCountSet = root.eventCountSet;
        history.push(data);
        this.container = container;
        this.breadcrumb = breadcrumb;
        this.aggregation = aggregation;
    }

    /**
     * Forward transition: the incoming chart grows from half size behind the current one while the
     * current one grows to 1.5x and fades, giving a zoom-in effect.
     */
    private void animateForward(lecho.lib.hellocharts.view.AbstractChartView newChart) {
        // Captured before the insert below, because afterwards index 0 would be the new chart
        // itself.
        View topView = container.getChildCount() > 0 ? container.getChildAt(0) : null;
        newChart.setAlpha(0.5F);
        newChart.setScaleX(0.5F);
        newChart.setScaleY(0.5F);
        if (container.indexOfChild(newChart) > -1) {
            container.removeView(newChart);
        }
        // Index 0 is drawn first, so the new chart starts underneath the fading old one.
        container.addView(newChart, 0);
        newChart.animate()
                .alpha(1.0F)
                .scaleX(1.0F)
                .scaleY(1.0F)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(300L)
                .withEndAction(() -> EventChartController.revealChartDelayed(newChart))
                .start();
        if (topView != null) {
            topView.animate()
                    .alpha(0.0F)
                    .scaleX(1.5F)
                    .scaleY(1.5F)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(300L)
                    .withEndAction(() -> EventChartController.this.detachView(topView))
                    .start();
        }
    }

    /**
     * Backward transition, the mirror of animateForward: the new chart is inserted underneath and
     * shrinks from 1.5x while fully transparent, and the old one shrinks to half size and fades.
     */
    private void animateBackward(lecho.lib.hellocharts.view.AbstractChartView newChart) {
        View topView = container.getChildCount() > 0 ? container.getChildAt(0) : null;
        newChart.setAlpha(0.0F);
        newChart.setScaleX(1.5F);
        newChart.setScaleY(1.5F);
        container.addView(newChart, 0);
        if (topView != null) {
            topView.animate()
                    .alpha(0.0F)
                    .scaleX(0.5F)
                    .scaleY(0.5F)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(300L)
                    .withEndAction(() -> EventChartController.this.detachOutgoingView(topView))
                    .start();
        }
        newChart.animate()
                .alpha(1.0F)
                .scaleX(1.0F)
                .scaleY(1.0F)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(300L)
                .withEndAction(() -> EventChartController.revealChartInstantDelayed(newChart))
                .start();
    }

    /**
     * Reduces one set to the single number a bar shows. Both total modes return passCount; the
     * paid, unpaid and amount modes sum the same field over the four payment buckets. AMOUNT
     * values are later divided by 100 and shown with two decimals.
     */
    private long aggregate(EventCountSet countSet, Aggregation aggregation) {
        switch (aggregation) {
            case COUNT_TOTAL:
            case COUNT_TOTAL_VS:
                return countSet.passCount;
            case COUNT_PAID:
                return countSet.bankCard.paidCount + countSet.byCash.paidCount + countSet.transportCard.paidCount
                        + countSet.undefined.paidCount;
            case COUNT_UNPAID:
                return countSet.bankCard.notPaidCount + countSet.byCash.notPaidCount + countSet.transportCard.notPaidCount
                        + countSet.undefined.notPaidCount;
            case AMOUNT:
                return countSet.bankCard.paidSum + countSet.byCash.paidSum + countSet.transportCard.paidSum
                        + countSet.undefined.paidSum;
            default:
                throw new IllegalArgumentException("Invalid Aggregation enum: " + aggregation.name());
        }
    }

    /**
     * Blends two colors linearly by where value lies in [min, max]. Example: min 10, max 30, value
     * 20 gives relative 10, range 20, fraction 0.5, so each channel lands halfway. Alpha is not
     * carried over; Color.rgb yields an opaque color.
     */
    private int interpolateColor(int startColor, int endColor, double min, double max, double value) {
        double range = max - min;
        double relative = value - min;
        // value equal to min returns startColor at once, which also covers the case where every
        // set has the same value (range 0), so the 0.5 fallback below is reached only for a
        // non-positive range with value away from min.
        if (Math.abs(relative) < 0.001D) {
            return startColor;
        } else if (Math.abs(range - relative) < 0.001D) {
            return endColor;
        } else {
            double fraction = (range <= 0.0D) ? 0.5D : (value - min) / (max - min);
            double sr = Color.red(startColor);
            double sg = Color.green(startColor);
            double sb = Color.blue(startColor);
            double er = Color.red(endColor) - sr;
            double eg = Color.green(endColor) - sg;
            double eb = Color.blue(endColor) - sb;
            double r = sr + er * fraction;
            double g = sg + eg * fraction;
            double b = sb + eb * fraction;
            // Clamping keeps each channel inside 0..255 when fraction falls outside 0..1.
            if (r < 0.0D) {
                r = 0.0D;
            }

            if (r > 255.0D) {
                r = 255.0D;
            }

            if (g < 0.0D) {
                g = 0.0D;
            }

            if (g > 255.0D) {
                g = 255.0D;
            }

            if (b < 0.0D) {
                b = 0.0D;
            }

            if (b > 255.0D) {
                b = 255.0D;
            }

            return Color.rgb((int) r, (int) g, (int) b);
        }
    }

    /**
     * Called by both transitions through a 200 ms delay posted to the main thread.
     */
    private static void revealChart(final lecho.lib.hellocharts.view.AbstractChartView chart) {
        chart.startDataAnimation(300L);
    }

    private static void revealChartDelayed(final lecho.lib.hellocharts.view.AbstractChartView chart) {
        ViewUtils.postDelayedOnMain(() -> EventChartController.revealChart(chart), 200L);
    }

    private void detachView(View view) {
        container.removeView(view);
    }

    private void detachOutgoingView(View view) {
        container.removeView(view);
    }

    private static void revealChartInstant(lecho.lib.hellocharts.view.AbstractChartView chart) {
        chart.startDataAnimation(300L);
    }

    private static void revealChartInstantDelayed(final lecho.lib.hellocharts.view.AbstractChartView chart) {
        ViewUtils.postDelayedOnMain(() -> EventChartController.revealChartInstant(chart), 200L);
    }

    /**
     * value is the EventCountSet of the touched column (null for the placeholder column). Anything other than an EventCountSet
     * with a non-empty child list leaves the stack unchanged and passes the pattern {0, 100} to
     * ViewUtils.vibrate instead.
     */
    private void drillDown(Object value) {
        boolean hasDrillDown = false;
        if (value instanceof EventCountSet) {
            EventCountSet countSet = (EventCountSet) value;
            if (countSet.eventCountSet != null && countSet.eventCountSet.size() > 0) {
                hasDrillDown = true;
                // Pushed before render, so the new top entry supplies the chart and the
                // breadcrumb.
                history.push(countSet);
                render(true);
            }
        }

        if (!hasDrillDown) {
            ViewUtils.vibrate(container.getContext(), new long[]{0L, 100L});
        }

    }

    public void refresh() {
        render(true);
    }

    /**
     * forward chooses the zoom-in transition; false chooses the zoom-out one. The stack is only
     * read here, never popped.
     */
    public void render(boolean forward) {
        // Stack.peek throws on an empty stack rather than returning null, so this guards only a
        // null entry.
        if (history.peek() == null) {
            return;
        }
        ColumnChartView updatedChart = createChartView(history.peek().eventCountSet);
        if (forward) {
            animateForward(updatedChart);
        } else {
            animateBackward(updatedChart);
        }
        if (history.size() > 1) {
            // Example: a stack of root, A and B yields "A's objectType: A's objectName :: B's
            // objectType: B's objectName".
            String[] list = new String[history.size() - 1];
            for (int i = 1; i < history.size(); ++i) {
                list[i - 1] = history.get(i).objectType + ": " + history.get(i).objectName;
            }
            breadcrumb.setText(TextUtils.join(" :: ", list));
        } else {
            breadcrumb.setText(null);
        }
        // Publishes the list now on screen, so other code reading DashboardStore sees the current
        // drill level.
        DashboardStore.getInstance().eventCountSets = history.peek().eventCountSet;
    }

    /**
     * Builds column data for one level. An empty list gets a single placeholder column and axes
     * labelled "no data"; otherwise each set becomes one column whose label, height and color
     * follow the current aggregation.
     */
    ColumnChartData buildChartData(List<EventCountSet> countSets) {
        long min = Long.MAX_VALUE;
        int maxLength = 0;
        int accentColor = SettingsManager.getInstance().getAccentColor();
        int primaryDarkColor = SettingsManager.getInstance().getPrimaryDarkColor();
        int textColor = ContextCompat.getColor(App.getContext(), android.R.color.white);
        if (countSets.size() == 0) {
            List<SubcolumnValue> emptyValues = new ArrayList<>();
            emptyValues.add(new SubcolumnValue().setValue(1.0F).setTarget(0.0F));
            List<lecho.lib.hellocharts.model.Column> emptyColumns = new ArrayList<>();
            emptyColumns.add(new lecho.lib.hellocharts.model.Column(emptyValues));
            ColumnChartData emptyChartData = new ColumnChartData(emptyColumns);
            emptyChartData.setValueLabelBackgroundEnabled(true);
            emptyChartData.setValueLabelsTextColor(textColor);
            emptyChartData.setValueLabelTextSize(12);
            emptyChartData.setFillRatio(0.9F);
            emptyChartData.setStacked(false);
            List<AxisValue> axisXValues = new ArrayList<>();
            axisXValues.add(new AxisValue(0.0F));
            Axis axisX = new Axis(axisXValues);
            axisX.setHasLines(false);
            axisX.setHasTiltedLabels(true);
            axisX.setTextSize(12);
            axisX.setTextColor(accentColor);
            axisX.setName("no data");
            axisX.setMaxLabelChars(20);
            emptyChartData.setAxisXBottom(axisX);
            List<AxisValue> axisYValues = new ArrayList<>();
            axisYValues.add(new AxisValue(0.0F));
            Axis axisY = new Axis(axisYValues);
            axisY.setHasLines(false);
            axisY.setHasTiltedLabels(true);
            axisY.setTextSize(12);
            axisY.setTextColor(accentColor);
            axisY.setName("no data");
            axisY.setMaxLabelChars(20);
            emptyChartData.setAxisYLeft(axisY);
            emptyChartData.setAxisXTop(null);
            emptyChartData.setAxisYRight(null);
            emptyChartData.setValueLabelTextSize(12);
            return emptyChartData;
        } else {
            long max = Long.MIN_VALUE;

            long totalPrevious;
            for (EventCountSet countSet : countSets) {
                // One pass collects the largest and smallest figure and the longest object name;
                // max and min drive scaling and bar colors, and the longest name is passed to the
                // x axis.
                totalPrevious = aggregate(countSet, aggregation);
                max = Math.max(max, totalPrevious);
                min = Math.min(min, totalPrevious);
                maxLength = Math.max(maxLength, countSet.objectName.length());
            }

            // totalPrevious is reused here as the scale factor. Example: max 45300 gives maxPower
            // 45.3 and factor 1000, so bars stay below 100 and the y label reads " x " plus the
            // factor. A max below 100, zero or negative keeps factor 1.
            double maxPower = max;
            totalPrevious = 1L;

            // Scale factor that brings the largest value below 100
            while (maxPower >= 100.0D) {
                maxPower /= 10.0D;
                totalPrevious *= 10L;
            }

            // AMOUNT heights are also divided by 100, so the factor drops by up to two powers of
            // ten to make up for it. Example: max 45300 gives factor 1000, cut to 10, and a height
            // of 45300 / 100 / 10 = 45.3.
            if (aggregation == Aggregation.AMOUNT && totalPrevious >= 10L) {
                totalPrevious /= 10L;
                if (totalPrevious >= 10L) {
                    totalPrevious /= 10L;
                }
            }

            List<AxisValue> xAxisLabels = new ArrayList<>();
            List<lecho.lib.hellocharts.model.Column> columns = new ArrayList<>();
            int paidColor = Color.parseColor("#9FE79F");
            int unpaidColor = Color.parseColor("#F15151");
            String paidLabel = container.getContext().getString(R.string.f_draterel_state_paid);
            String unpaidLabel = container.getContext().getString(R.string.f_draterel_state_unpaid);
            String totalLabel = container.getContext().getString(R.string.f_draterel_count_total);

            for (EventCountSet countSet : countSets) {
                List<SubcolumnValue> values = new ArrayList<>();
                String countVsLabel;
                long aggregated;
                // The VS mode puts two values in one column, paid then unpaid, each with its own
                // label and the fixed paid or unpaid color, and passes max / 2 / factor to setValue for
                // both.
                if (aggregation == Aggregation.COUNT_TOTAL_VS) {
                    countVsLabel = countSet.objectName + "  " + paidLabel + " " + DateFormatter.formatLong(aggregate(countSet, Aggregation.COUNT_PAID));
                    values.add((new SubcolumnValue()).setValue((float) (max / 2.0D / totalPrevious)).setTarget((float) aggregate(countSet, Aggregation.COUNT_PAID) / (float) totalPrevious).setLabel(countVsLabel).setColor(paidColor));
                    String unpaidVsLabel = countSet.objectName + "  " + unpaidLabel + " " + DateFormatter.formatLong(aggregate(countSet, Aggregation.COUNT_UNPAID));
                    values.add((new SubcolumnValue()).setValue((float) (max / 2.0D / totalPrevious)).setTarget(aggregate(countSet, Aggregation.COUNT_UNPAID) / (float) totalPrevious).setLabel(unpaidVsLabel).setColor(unpaidColor));
                } else {
                    aggregated = aggregate(countSet, aggregation);
                    countVsLabel = countSet.objectName + ":  ";

                    String countLabel;
                    switch (aggregation) {
                        case AMOUNT: {
                            // Amounts are printed divided by 100 with two decimals, followed by
                            // the currency code from settings.
                            countLabel = countVsLabel + DateFormatter.formatDecimal((double) aggregated / 100.0D, 2) + " " + SettingsManager.getInstance().getCurrencyCode();
                            break;
                        }
                        case COUNT_PAID: {
                            countLabel = countVsLabel + paidLabel + " " + DateFormatter.formatLong(aggregated);
                            break;
                        }
                        case COUNT_UNPAID: {
                            countLabel = countVsLabel + unpaidLabel + " " + DateFormatter.formatLong(aggregated);
                            break;
                        }
                        case COUNT_TOTAL: {
                            countLabel = countVsLabel + totalLabel + " " + DateFormatter.formatLong(aggregated);
                            break;
                        }
                        default: {
                            countLabel = countVsLabel + DateFormatter.formatLong(aggregated);
                        }
                    }

                    // Height and the value passed to setValue use the same scaling as the factor logic
                    // above, including the extra division by 100 for AMOUNT; the color runs from
                    // the primary dark color at min to the accent color at max.
                    values.add((new SubcolumnValue())
                            .setValue((float) (aggregation == Aggregation.AMOUNT ? max / 100.0D / totalPrevious :
                                    (float) max / totalPrevious))
                            .setTarget((aggregation == Aggregation.AMOUNT ? (float) aggregated / 100.0F : (float) aggregated)
                                    / totalPrevious)
                            .setLabel(countLabel)
                            .setColor(interpolateColor(primaryDarkColor, accentColor, min, max, aggregated)));
                }
                columns.add((new lecho.lib.hellocharts.model.Column()).setValues(values).setHasLabels(true).setHasLabelsOnlyForSelected(true));
                // The column's x position is its index in the list and its label is the object
                // name.
                xAxisLabels.add((new AxisValue((float) countSets.indexOf(countSet))).setLabel(countSet.objectName));
            }

            ColumnChartData chartData = new ColumnChartData(columns);
            chartData.setValueLabelBackgroundEnabled(true);
            chartData.setValueLabelsTextColor(textColor);
            chartData.setValueLabelTextSize(16);
            chartData.setFillRatio(0.9F);
            // The flag is true only in the VS mode, where columns hold two values.
            chartData.setStacked(aggregation == Aggregation.COUNT_TOTAL_VS);
            Axis axisX = new Axis(xAxisLabels);
            axisX.setHasLines(false);
            axisX.setHasTiltedLabels(false);
            axisX.setTextSize(12);
            axisX.setTextColor(accentColor);
            // The x axis title comes from the first set, which assumes every set on a level shares
            // one objectType.
            axisX.setName(countSets.get(0).objectType);
            axisX.setMaxLabelChars(maxLength);
            chartData.setAxisXBottom(axisX);
            // The ten y values rise from 0.11 x to 1.1 x the scaled max at i = 1 to 10; for max 50
            // with factor 1 that is 5.5 up to 55, rounded up.
            double yAxisMax = 1.1 * (aggregation == Aggregation.AMOUNT ? max / 100.0D : max) / totalPrevious;
            List<AxisValue> yAxisValues = new ArrayList<>();

            for (int i = 1; i <= 10; ++i) {
                yAxisValues.add(new AxisValue((float) Math.ceil(yAxisMax * ((double) i * 0.1))));
            }

            Axis axisY = new Axis(yAxisValues);
            axisY.setHasTiltedLabels(true);
            axisY.setTextSize(12);
            axisY.setTextColor(accentColor);
            axisY.setHasLines(true);
            String yLabel = container.getContext().getString(aggregation.getTitleResId()) + (totalPrevious == 1L ? "" : " x " + DateFormatter.formatLong(totalPrevious));
            axisY.setName(yLabel);
            chartData.setAxisYLeft(axisY);
            chartData.setAxisXTop(null);
            chartData.setAxisYRight(null);
            chartData.setValueLabelTextSize(12);
            return chartData;
        }
    }

    /**
     * Makes a new chart view for each render, filling and centred in the container, with 16 dp
     * padding and horizontal zoom. A bar touch is routed to drillDown,
     * which can push a level and trigger another render.
     */
    ColumnChartView createChartView(List<EventCountSet> countSets) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        ColumnChartView chartView = new ColumnChartView(container.getContext());
        int padding = ViewUtils.dpToPx(container.getContext(), 16);
        chartView.setPadding(padding, padding, padding, padding);
        chartView.setLayoutParams(layoutParams);
        chartView.setInteractive(true);
        chartView.setZoomEnabled(true);
        chartView.setZoomType(ZoomType.HORIZONTAL);
        chartView.setOnValueTouchListener(new ColumnChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value) {
                drillDown(columnIndex < countSets.size() ? countSets.get(columnIndex) : null);
            }

            @Override
            public void onValueDeselected() {
            }
        });
        // Data is built after the listener is set; buildChartData reads the current aggregation,
        // so the chart reflects the mode at the time of this call.
        ColumnChartData chartData = buildChartData(countSets);
        chartView.setColumnChartData(chartData);
        return chartView;
    }

    /**
     * Drops every drilled level but does not redraw; the old level stays on screen until render or
     * refresh is called.
     */
    public void resetStack() {
        // Keep only the root entry of the stack
        if (history != null && history.size() >= 2) {
            history.setSize(1);
        }
    }

    /**
     * Takes effect only on the next render or refresh.
     */
    public void setAggregation(Aggregation aggregation) {
        this.aggregation = aggregation;
    }

    /**
     * Each mode carries the string resource used as the y axis title.
     */
    enum Aggregation {
        COUNT_PAID(R.string.f_draterel_aggregation_count_paid),
        COUNT_UNPAID(R.string.f_draterel_aggregation_count_unpaid),
        COUNT_TOTAL(R.string.f_draterel_aggregation_count_all),
        COUNT_TOTAL_VS(R.string.f_draterel_aggregation_count_all_vs),
        AMOUNT(R.string.f_draterel_aggregation_amount);

        private int titleResId;

        private Aggregation(int title) {
            this.titleResId = title;
        }

        public int getTitleResId() {
            return this.titleResId;
        }
    }

    /**
     * Pairs each period's title resource with a span in days, with 0 for today and 3650 for the
     * widest span.
     */
    enum Period {
        PERIOD_ALL(R.string.f_draterel_period_all, 3650),
        PERIOD_QUARTER(R.string.f_draterel_period_quarter, 90),
        PERIOD_MONTH(R.string.f_draterel_period_month, 30),
        PERIOD_WEEK(R.string.f_draterel_period_week, 7),
        PERIOD_TODAY(R.string.f_draterel_period_today, 0);
        private int days;
        private int titleResId;

        private Period(int title, int days) {
            this.titleResId = title;
            this.days = days;
        }

        public int getDays() {
            return this.days;
        }

        public int getTitleResId() {
            return this.titleResId;
        }
    }
}
