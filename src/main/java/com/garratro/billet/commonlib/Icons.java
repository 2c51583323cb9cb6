/*
 * Icons that background code (the sync adapter's notifications) refers to by name, taken from the
 * generated R.
 */
package com.garratro.billet.commonlib;

public final class Icons {

    /**
     * Small icon of every notification the sync adapter posts.
     */
    public static final int NOTIFICATION_ICON = R.mipmap.ic_bell_active_black_48px;

    private Icons() {
    }
}
