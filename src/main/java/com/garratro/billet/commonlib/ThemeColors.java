/*
 * Holds the color resource ids of the fill bands MenuTile.createColoredBitmap picks from a
 * ticket's remaining percent.
 */
package com.garratro.billet.commonlib;

public final class ThemeColors {

    public static final int percent_unknown = R.color.percent_unknown;
    public static final int percent_over = R.color.percent_over;
    public static final int percent_negative = R.color.percent_negative;
    public static final int percent_high = R.color.percent_high;
    public static final int percent_medium = R.color.percent_medium;
    public static final int percent_low = R.color.percent_low;

}
