/*
 * Groups two fixed integer constants so callers use names instead of literals.
 */
package com.garratro.billet.commonlib;

public final class LayoutIds {

    public static final int layoutFirst = 2130903049;
    public static final int layoutSecond = 2130903050;

    /**
     * The two string arrays of the language choice: the locale tags that are stored, and the
     * language names shown for them, in the same order.
     */
    public static final int labels = layoutFirst;
    public static final int values = layoutSecond;

}
