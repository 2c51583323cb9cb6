/*
 * How a chart reduces the records that fall into one group: the sum of their amounts or their
 * number.
 */
package app.chart;

public enum AggregationType {
    SUM,
    COUNT
}
