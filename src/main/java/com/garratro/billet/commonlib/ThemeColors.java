/*
 * Holds the color resource ids of the fill bands MenuTile.createColoredBitmap picks from a
 * ticket's remaining percent, and the theme colours of the controls (LabeledSpinner, buttons,
 * text fields).
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.util.TypedValue;

public final class ThemeColors {

    public static final int percent_unknown = R.color.percent_unknown;
    public static final int percent_over = R.color.percent_over;
    public static final int percent_negative = R.color.percent_negative;
    public static final int percent_high = R.color.percent_high;
    public static final int percent_medium = R.color.percent_medium;
    public static final int percent_low = R.color.percent_low;

    public static final int defaultColor = R.color.theme_default;
    public static final int accentColor = R.color.theme_accent;
    public static final int alternateAccentColor = R.color.theme_accent_alternate;
    public static final int controlColor = R.color.theme_control;


    /**
     * The colour the current theme gives the attribute, or the fallback when the theme does not
     * set it.
     */
    public static int resolveAttrColor(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return fallback;
    }
}
