/*
 * Holds the style ids that the dialog fragments pass to setStyle in onCreate.
 */
package com.garratro.billet.commonlib;

public final class StyleIds {
    public static final int htmlDialogStyle = R.style.HtmlDialog;
    public static final int fullScreenDialogStyle = R.style.FullScreenDialog;
}
