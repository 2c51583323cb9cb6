/*
 * Groups two fixed integer constants that callers refer to by name.
 */
package com.garratro.billet.commonlib;

public final class DimenIds {

    public static final int dimenFirst = 2131165799;
    public static final int dimenSecond = 2131165800;

}
