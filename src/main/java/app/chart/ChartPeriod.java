/*
 * The span of time a chart covers, counted back from now in days. The LAST_ values carry the
 * names a dashboard stores from LastPeriod.
 */
package app.chart;

public enum ChartPeriod {
    LAST_7_DAYS(7),
    LAST_30_DAYS(30),
    MONTH(31),
    YEAR(366);

    private final int days;

    ChartPeriod(int days) {
        this.days = days;
    }

    public int getDays() {
        return days;
    }
}
