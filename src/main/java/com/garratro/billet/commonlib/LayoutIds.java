/*
 * The string arrays of the language choice, from the generated R.
 */
package com.garratro.billet.commonlib;

public final class LayoutIds {

    /**
     * The two string arrays of the language choice: the locale tags that are stored, and the
     * language names shown for them, in the same order.
     */
    public static final int localeTags = R.array.locale_tags;
    public static final int localeNames = R.array.locale_names;

}
