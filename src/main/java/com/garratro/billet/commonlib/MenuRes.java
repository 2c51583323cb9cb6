/*
 * Menu resource ids of the sign-in screens, from the generated R.
 */
package com.garratro.billet.commonlib;

public final class MenuRes {
    public static final int mainMenu = R.menu.menu_host_main;
    public static final int passwordMenu = R.menu.menu_host_password;
    public static final int registrationMenu = R.menu.menu_host_main;
    public static final int pinCheck = R.menu.menu_host_pin_check;
    public static final int pinCreate = R.menu.menu_host_pin_create;

    private MenuRes() {
    }
}
