/*
 * Holds three string resource ids, assigned once in the static initializer.
 */
package com.garratro.billet.commonlib;

public final class ResourceIds {
    public static final int firstStringRes;

    public static final int secondStringRes;

    public static final int thirdStringRes;

    static {
        firstStringRes = 2131755010;
        secondStringRes = 2131755015;
        thirdStringRes = 2131755023;
    }
}
