/*
 * Builds and draws one dashboard chart of the locally stored demo transactions (DummyTransaction)
 * into a container: the transactions of the period (or of the dates given) are grouped by a
 * field (day, month, route or fare), each group reduced by the aggregation (sum of amounts or
 * count), and drawn as columns or pie slices with their group labels. The setters return the
 * builder; build returns it ready to draw, and draw replaces what the container showed.
 */
package com.garratro.billet.clientv2.chart;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.DummyRoute;
import com.garratro.billet.commonlib.data.dto.DummyTransaction;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.EventEntryEntityInfo;
import com.garratro.billet.commonlib.utils.DateFormatter;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import app.chart.AggregationType;
import app.chart.ChartDiagramType;
import app.chart.ChartField;
import app.chart.ChartPeriod;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.AbstractChartView;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.PieChartView;

/**
 * One object serves two uses. The fluent setters with draw() chart DummyTransaction records, and
 * newBuilder, the set* members, addChild and render drive the drill-down over EventEntry. Both end
 * in drawColumns or drawPie, which read title, subtitle, legend, clickListener and labelFormatter
 * from the builder they are called on.
 */
public class ChartBuilder {

    /**
     * Hears a tap on a group (its label and its value).
     */
    public interface GroupClickListener {
        /**
         * label is the group's label as drawn (the map key), and value is the drawn value of that
         * group.
         */
        void onGroupClick(String label, float value);
    }

    /**
     * Decides which transactions the chart counts.
     */
    public interface TransactionFilter {
        /**
         * Applied after the date bounds; returning false leaves the transaction out of every
         * group.
         */
        boolean accept(DummyTransaction transaction);
    }

    /**
     * draw and showLevel both replace every child view of the container. In the drill-down,
     * showLevel copies the top builder's container onto each level it shows.
     */
    private FrameLayout container;
    private String title;
    private String subtitle;
    private AggregationType aggregation = AggregationType.SUM;
    private ChartField grouping = ChartField.DAY;
    private ChartDiagramType diagramType = ChartDiagramType.COLUMN;
    /**
     * Used only when dateFrom is null; collect turns its getDays() into a start time counted back
     * from now.
     */
    private ChartPeriod period;
    private Date dateFrom;
    private Date dateTo;
    private String axisX;
    private List<String> yKeys;
    private TransactionFilter filter;
    private GroupClickListener clickListener;
    private Format labelFormatter;
    private boolean legend;
    /**
     * The view most recently put into the container, by draw or by showLevel.
     */
    private AbstractChartView chartView;

    /**
     * Same as create() and newBuilder(): a fresh builder with SUM, DAY and COLUMN as defaults.
     */
    public static ChartBuilder builder() {
        return new ChartBuilder();
    }

    public static ChartBuilder create() {
        return new ChartBuilder();
    }

    public ChartBuilder container(FrameLayout container) {
        this.container = container;
        return this;
    }

    public ChartBuilder title(String title) {
        this.title = title;
        return this;
    }

    public ChartBuilder subtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public ChartBuilder aggregation(AggregationType aggregation) {
        this.aggregation = aggregation;
        return this;
    }

    public ChartBuilder grouping(ChartField grouping) {
        this.grouping = grouping;
        return this;
    }

    public ChartBuilder diagramType(ChartDiagramType diagramType) {
        this.diagramType = diagramType;
        return this;
    }

    /**
     * The span counted back from now; without it (and without dates) every transaction counts.
     */
    public ChartBuilder period(ChartPeriod period) {
        this.period = period;
        return this;
    }

    public ChartBuilder dateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
        return this;
    }

    public ChartBuilder dateTo(Date dateTo) {
        this.dateTo = dateTo;
        return this;
    }

    public ChartBuilder axisX(String axisX) {
        this.axisX = axisX;
        return this;
    }

    /**
     * Only these group labels are drawn; null draws every group.
     */
    public ChartBuilder yKeys(List<String> yKeys) {
        this.yKeys = yKeys;
        return this;
    }

    public ChartBuilder filter(TransactionFilter filter) {
        this.filter = filter;
        return this;
    }

    public ChartBuilder clickListener(GroupClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    /**
     * Formats the values shown on the chart; null shows them as whole numbers.
     */
    public ChartBuilder labelFormatter(Format formatter) {
        this.labelFormatter = formatter;
        return this;
    }

    public ChartBuilder formatter(Format formatter) {
        return labelFormatter(formatter);
    }

    /**
     * Names each group on the chart itself (pie slices carry their labels).
     */
    public ChartBuilder showLegend() {
        this.legend = true;
        return this;
    }

    /**
     * Does no work, since the setters already stored everything; draw() must still be called to
     * show the chart.
     */
    public ChartBuilder build() {
        return this;
    }

    /**
     * Without a container nothing happens. Otherwise it aggregates, optionally keeps only the
     * yKeys groups (their order unchanged), and swaps the new chart view into the container.
     */
    public void draw() {
        if (container == null) {
            return;
        }
        Map<String, float[]> groups = collect();
        if (yKeys != null) {
            // Removing through keySet drops those entries from the map. The comparison is against
            // the drawn labels, such as a route name, not against the sort keys.
            groups.keySet().retainAll(yKeys);
        }
        chartView = diagramType == ChartDiagramType.PIE ? drawPie(groups) : drawColumns(groups);
        container.removeAllViews();
        container.addView(chartView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Group label to its value, in the group's natural order (days and months by date).
     */
    private Map<String, float[]> collect() {
        Date from = dateFrom;
        if (from == null && period != null) {
            // The L suffix makes the product long, so 30 days gives 2,592,000,000 ms without
            // overflowing int.
            from = new Date(System.currentTimeMillis() - period.getDays() * 86400000L);
        }
        Map<Long, String> routeNames = new HashMap<>();
        // Route names are loaded only when grouping by route, as a map from route id to name.
        if (grouping == ChartField.ROUTE) {
            for (DummyRoute route : App.getBoxStore().boxFor(DummyRoute.class).getAll()) {
                routeNames.put(route.id, route.name);
            }
        }
        // Each grouping yields a sort key and a drawn label. A key such as yyyyMMdd orders by date
        // as a plain string in the TreeMap, while the shorter label dd.MM is what appears on the
        // chart.
        SimpleDateFormat sortDay = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat showDay = new SimpleDateFormat("dd.MM", Locale.US);
        SimpleDateFormat sortMonth = new SimpleDateFormat("yyyyMM", Locale.US);
        SimpleDateFormat showMonth = new SimpleDateFormat("MM.yyyy", Locale.US);
        TreeMap<String, String> labels = new TreeMap<>();
        Map<String, float[]> values = new HashMap<>();
        for (DummyTransaction t : App.getBoxStore().boxFor(DummyTransaction.class).getAll()) {
            // Both bounds are inclusive, since only before and after exclude. A transaction with
            // no date is skipped in every grouping, route and fare included.
            if (t.date == null || (from != null && t.date.before(from)) || (dateTo != null && t.date.after(dateTo))) {
                continue;
            }
            if (filter != null && !filter.accept(t)) {
                continue;
            }
            String key;
            String label;
            switch (grouping) {
                case MONTH:
                    key = sortMonth.format(t.date);
                    label = showMonth.format(t.date);
                    break;
                case ROUTE:
                    // A route id missing from the store gives a null label; all such transactions
                    // share the key "" and an empty label.
                    label = routeNames.get(t.route.getTargetId());
                    key = label == null ? "" : label;
                    break;
                case FARE:
                    // Zero-padding to 8 digits makes string order match numeric order, so 150
                    // gives "00000150" and sorts before 1200 ("00001200").
                    key = String.format(Locale.US, "%08d", t.amount);
                    label = DateFormatter.formatLong(t.amount);
                    break;
                case DAY:
                default:
                    key = sortDay.format(t.date);
                    label = showDay.format(t.date);
                    break;
            }
            labels.put(key, label == null ? "" : label);
            float[] value = values.get(key);
            if (value == null) {
                value = new float[1];
                values.put(key, value);
            }
            // COUNT adds 1 per transaction; any other aggregation adds the transaction's amount.
            value[0] += aggregation == AggregationType.COUNT ? 1 : t.amount;
        }
        // Walks the keys in sorted order and re-keys by label; the LinkedHashMap keeps that order
        // for drawing. When two keys share a label (the same dd.MM in two years, or ""), the
        // totals merge. For example, key A with label X and value 3 followed by key B with label X
        // and value 4 leaves X mapped to 7, in A's position.
        Map<String, float[]> groups = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, String> entry : labels.entrySet()) {
            float[] value = values.get(entry.getKey());
            float[] existing = groups.put(entry.getValue(), value);
            if (existing != null) {
                value[0] += existing[0];
            }
        }
        return groups;
    }

    /**
     * Without a formatter the value is rounded to the nearest whole number, so 12.5 shows as 13.
     */
    private String formatValue(float value) {
        return labelFormatter != null ? labelFormatter.format(value) : DateFormatter.formatLong(Math.round(value));
    }

    /**
     * Draws one column per group, each with a single subcolumn in a colour from pickColor. Column
     * i sits at x value i, labelled with its group. names keeps the same order, so a tapped column
     * index maps back to its label.
     */
    private AbstractChartView drawColumns(Map<String, float[]> groups) {
        List<Column> columns = new ArrayList<>();
        List<AxisValue> axisValues = new ArrayList<>();
        final List<String> names = new ArrayList<>(groups.keySet());
        int i = 0;
        for (Map.Entry<String, float[]> group : groups.entrySet()) {
            List<SubcolumnValue> values = new ArrayList<>();
            values.add(new SubcolumnValue(group.getValue()[0], ChartUtils.pickColor())
                    .setLabel(formatValue(group.getValue()[0])));
            // Value labels appear only on the selected column, not on all columns at once.
            columns.add(new Column(values).setHasLabelsOnlyForSelected(true));
            axisValues.add(new AxisValue(i++).setLabel(group.getKey()));
        }
        ColumnChartData data = new ColumnChartData(columns);
        Axis bottom = new Axis(axisValues).setHasTiltedLabels(true);
        if (axisX != null) {
            bottom.setName(axisX);
        }
        data.setAxisXBottom(bottom);
        Axis left = new Axis().setHasLines(true);
        // In the column chart the title names the y axis; in the pie it becomes the centre text.
        if (title != null && !title.isEmpty()) {
            left.setName(title);
        }
        data.setAxisYLeft(left);
        ColumnChartView view = new ColumnChartView(container.getContext());
        view.setColumnChartData(data);
        if (clickListener != null) {
            view.setOnValueTouchListener(new lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener() {
                @Override
                public void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value) {
                    clickListener.onGroupClick(names.get(columnIndex), value.getValue());
                }

                @Override
                public void onValueDeselected() {
                }
            });
        }
        return view;
    }

    private AbstractChartView drawPie(Map<String, float[]> groups) {
        List<SliceValue> slices = new ArrayList<>();
        final List<String> names = new ArrayList<>(groups.keySet());
        for (Map.Entry<String, float[]> group : groups.entrySet()) {
            String value = formatValue(group.getValue()[0]);
            // With legend the slice reads "label: value", otherwise only the formatted value.
            slices.add(new SliceValue(group.getValue()[0], ChartUtils.pickColor())
                    .setLabel(legend ? group.getKey() + ": " + value : value));
        }
        PieChartData data = new PieChartData(slices);
        data.setHasLabels(true);
        if (title != null && !title.isEmpty()) {
            // The centre circle appears only with a non-empty title, and the subtitle is shown
            // only alongside it.
            data.setHasCenterCircle(true);
            data.setCenterText1(title);
            if (subtitle != null && !subtitle.isEmpty()) {
                data.setCenterText2(subtitle);
            }
        }
        PieChartView view = new PieChartView(container.getContext());
        view.setPieChartData(data);
        if (clickListener != null) {
            view.setOnValueTouchListener(new lecho.lib.hellocharts.listener.PieChartOnValueSelectListener() {
                @Override
                public void onValueSelected(int arcIndex, SliceValue value) {
                    clickListener.onGroupClick(names.get(arcIndex), value.getValue());
                }

                @Override
                public void onValueDeselected() {
                }
            });
        }
        return view;
    }

    /*
     * The drill-down charts of the trip history (app.dashboard.TripsFragment): built with
     * newBuilder() and the set* members, each level a ChartBuilder added to its parent with
     * addChild and closed with end(). render() draws the top level from the stored payment events
     * (AUTHORIZATION and DEBIT) of the period selector's span; tapping a group shows the next level
     * for the events of that group, and on the last level hands them to setOnEvents' listener.
     */

    /**
     * Hears the events of the group tapped on the last level.
     */
    public interface EventsListener {
        void onEvents(List<EventEntry> events);
    }

    private TextView titleView;
    private PeriodSelector periodSelector;
    private String headline;
    private String totalLabel;
    private boolean totals;
    private EventsListener eventsListener;
    /**
     * Only the first child is ever opened as the next level, because onGroupPicked uses
     * children.get(0).
     */
    private final List<ChartBuilder> children = new ArrayList<>();
    /** The levels shown below the top one, each with the events and group it was opened for. */
    private final List<Object[]> drillPath = new ArrayList<>();

    public static ChartBuilder newBuilder() {
        return new ChartBuilder();
    }

    public ChartBuilder setChartContainer(FrameLayout container) {
        this.container = container;
        return this;
    }

    public ChartBuilder setTitleView(TextView titleView) {
        this.titleView = titleView;
        return this;
    }

    public ChartBuilder setPeriodSelector(PeriodSelector periodSelector) {
        this.periodSelector = periodSelector;
        return this;
    }

    public ChartBuilder setAggregation(AggregationType aggregation) {
        return aggregation(aggregation);
    }

    public ChartBuilder setField(ChartField field) {
        return grouping(field);
    }

    public ChartBuilder setDiagram(ChartDiagramType diagram) {
        return diagramType(diagram);
    }

    /**
     * Sets headline, not title. showLevel overwrites title with the formatted total, or with null,
     * each time a level is shown.
     */
    public ChartBuilder setTitle(String title) {
        this.headline = title;
        return this;
    }

    public ChartBuilder setPeriod(ChartPeriod period) {
        return period(period);
    }

    /** Shows the level's total, named with the label. */
    public ChartBuilder setTotalLabel(String label) {
        this.totalLabel = label;
        this.totals = true;
        return this;
    }

    /** Shows the level's total. */
    public ChartBuilder withTotals() {
        this.totals = true;
        return this;
    }

    /**
     * Read from the level whose group was tapped, so it must be set on the builder of the deepest
     * level.
     */
    public ChartBuilder setOnEvents(EventsListener listener) {
        this.eventsListener = listener;
        return this;
    }

    /** The level a tap on a group opens. */
    public ChartBuilder addChild(ChartBuilder child) {
        children.add(child);
        return this;
    }

    /** Closes the level's description. */
    public ChartBuilder end() {
        // Returns this same builder and changes no state.
        return this;
    }

    /**
     * Draws the top level for the selector's span, and again whenever the span changes.
     */
    public ChartBuilder render() {
        // A change of span drops every drill level, since those levels hold events of the old
        // span, and redraws the top.
        if (periodSelector != null) {
            periodSelector.setOnPeriodChangeListener(selector -> {
                drillPath.clear();
                showLevel();
            });
        }
        drillPath.clear();
        showLevel();
        return this;
    }

    /**
     * Whether a level below the top one is shown; if so, it goes back up one level (the back
     * press is taken by the chart).
     */
    public boolean goBackFromDetails() {
        // Returns false at the top level, so the caller handles the back press itself.
        if (drillPath.isEmpty()) {
            return false;
        }
        drillPath.remove(drillPath.size() - 1);
        showLevel();
        return true;
    }

    @SuppressWarnings("unchecked")
    private void showLevel() {
        if (container == null) {
            return;
        }
        // At the top, this builder is the level and its events come from the store. Deeper, the
        // last drill entry supplies the level's builder and the events of the tapped group. The
        // heading appends " / label" per step, so headline H after taps on X then Y reads "H / X /
        // Y".
        ChartBuilder level = this;
        List<EventEntry> events;
        StringBuilder heading = new StringBuilder(headline == null ? "" : headline);
        if (drillPath.isEmpty()) {
            events = loadEvents();
        } else {
            Object[] last = drillPath.get(drillPath.size() - 1);
            level = (ChartBuilder) last[0];
            events = (List<EventEntry>) last[1];
            for (Object[] step : drillPath) {
                heading.append(" / ").append(step[2]);
            }
        }
        if (titleView != null) {
            titleView.setText(heading.toString());
        }
        // Groups by the shown level's field and reduces each group with that level's aggregation;
        // total sums every group's value.
        final Map<String, List<EventEntry>> groups = level.groupEvents(events);
        Map<String, float[]> values = new java.util.LinkedHashMap<>();
        float total = 0;
        for (Map.Entry<String, List<EventEntry>> group : groups.entrySet()) {
            float value = 0;
            for (EventEntry e : group.getValue()) {
                value += level.aggregation == AggregationType.COUNT ? 1 : (float) e.getAmount();
            }
            total += value;
            values.put(group.getKey(), new float[]{value});
        }
        final ChartBuilder shown = level;
        // The level borrows the top builder's container and is reconfigured on every show. title
        // holds the total, formatted with the top builder's labelFormatter, only when totals were
        // asked for; otherwise null, which leaves out the axis name or centre circle. legend is
        // always on here.
        level.container = container;
        level.title = level.totals ? formatValue(total) : null;
        level.subtitle = level.totals ? level.totalLabel : null;
        level.legend = true;
        // The listener keeps this call's groups map, so a tapped label looks up exactly the events
        // drawn under it.
        level.clickListener = (label, value) -> onGroupPicked(shown, label, groups.get(label));
        // Drawing through the level applies that level's diagram type and the fields just set on
        // it.
        chartView = level.diagramType == ChartDiagramType.PIE ? level.drawPie(values) : level.drawColumns(values);
        container.removeAllViews();
        container.addView(chartView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void onGroupPicked(ChartBuilder level, String label, List<EventEntry> events) {
        // A label missing from the groups map is ignored.
        if (events == null) {
            return;
        }
        if (!level.children.isEmpty()) {
            // Each drill entry is {level builder, events, label}. The tapped group's events become
            // the whole input of the first child level.
            drillPath.add(new Object[]{level.children.get(0), events, label});
            showLevel();
        } else if (level.eventsListener != null) {
            // The listener gets a new list, so changes to it leave the stored group untouched.
            level.eventsListener.onEvents(new ArrayList<>(events));
        }
    }

    /** The stored payment events of the selector's span, newest first. */
    private List<EventEntry> loadEvents() {
        // Selects events whose action is AUTHORIZATION or DEBIT, ignoring case. With a selector,
        // the sort date must fall in start inclusive to end exclusive; without one, events of
        // every date are returned.
        io.objectbox.query.QueryBuilder<EventEntry> query = App.getBoxStore().boxFor(EventEntry.class).query();
        query.in(EventEntryEntityInfo.actionProperty, new String[]{"AUTHORIZATION", "DEBIT"},
                io.objectbox.query.QueryBuilder.StringOrder.CASE_INSENSITIVE);
        if (periodSelector != null) {
            query.greaterOrEqual(EventEntryEntityInfo.sortDateProperty, periodSelector.getStart())
                    .less(EventEntryEntityInfo.sortDateProperty, periodSelector.getEnd());
        }
        return query.orderDesc(EventEntryEntityInfo.sortDateProperty).build().find();
    }

    /** The events by this level's field, in the field's natural order (days and months by date). */
    private Map<String, List<EventEntry>> groupEvents(List<EventEntry> events) {
        // Only DAY, MONTH and the default case use these formats; ROUTE and FARE group by the name
        // itself.
        SimpleDateFormat sortFormat = new SimpleDateFormat(grouping == ChartField.MONTH ? "yyyyMM" : "yyyyMMdd", Locale.US);
        SimpleDateFormat showFormat = new SimpleDateFormat(grouping == ChartField.MONTH ? "MM.yyyy" : "dd.MM", Locale.US);
        TreeMap<String, String> labels = new TreeMap<>();
        Map<String, List<EventEntry>> byKey = new HashMap<>();
        for (EventEntry e : events) {
            String key;
            String label;
            switch (grouping) {
                case ROUTE:
                    // Route and fare groups sort alphabetically by name, since the name is also
                    // the key; null names gather under "".
                    label = e.getRouteName();
                    key = label == null ? "" : label;
                    break;
                case FARE:
                    label = e.getFareName();
                    key = label == null ? "" : label;
                    break;
                case MONTH:
                case DAY:
                default:
                    // Events without a date are skipped only in the date groupings.
                    if (e.getDate() == null) {
                        continue;
                    }
                    key = sortFormat.format(e.getDate());
                    label = showFormat.format(e.getDate());
                    break;
            }
            labels.put(key, label == null ? "" : label);
            List<EventEntry> list = byKey.get(key);
            if (list == null) {
                list = new ArrayList<>();
                byKey.put(key, list);
            }
            list.add(e);
        }
        // Merges keys that share a label, as collect does. The later key's list gets the earlier
        // events appended, so within a merged day group the later-sorting key's events come first.
        Map<String, List<EventEntry>> groups = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, String> entry : labels.entrySet()) {
            List<EventEntry> list = byKey.get(entry.getKey());
            List<EventEntry> existing = groups.put(entry.getValue(), list);
            if (existing != null) {
                list.addAll(existing);
            }
        }
        return groups;
    }
}
