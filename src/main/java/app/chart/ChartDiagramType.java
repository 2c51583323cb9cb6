/*
 * The kind of diagram a chart draws: one column per group, or one pie slice per group.
 */
package app.chart;

public enum ChartDiagramType {
    COLUMN,
    PIE
}
