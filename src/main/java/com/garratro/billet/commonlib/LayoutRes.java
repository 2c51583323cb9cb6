/*
 * Holds the layout ids that the commonlib dialogs and the app/ui/binding classes inflate.
 */
package com.garratro.billet.commonlib;

public final class LayoutRes {

    public static final int alertDialog = R.layout.dialog_alert;
    public static final int dialog_settings = R.layout.dialog_settings;

}
