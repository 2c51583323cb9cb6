/*
 * The field a chart groups its records by: the day or month of the record, its route, or its
 * fare (the amount paid).
 */
package app.chart;

public enum ChartField {
    DAY,
    MONTH,
    ROUTE,
    FARE
}
