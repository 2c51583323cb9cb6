/*
 * Groups two fixed integer constants so callers use names instead of literals.
 */
package com.garratro.billet.commonlib;

public final class LayoutIds {

    public static final int layoutFirst = 2130903049;
    public static final int layoutSecond = 2130903050;

}
