/*
 * Holds the style ids that the dialog fragments pass to setStyle in onCreate.
 */
package com.garratro.billet.commonlib;

public final class StyleIds {
    public static final int htmlDialogStyle = 2131886422;
    public static final int fullScreenDialogStyle = 2131886430;
}
