/*
 * Groups two fixed integer constants that callers refer to by name.
 */
package com.garratro.billet.commonlib;

public final class DrawableIds {

    public static final int drawableFirst = 2130968877;
    public static final int drawableSecond = 2130968909;

}
