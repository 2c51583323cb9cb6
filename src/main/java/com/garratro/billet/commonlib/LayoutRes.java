/*
 * Holds the layout ids that the commonlib dialogs and the app/ui/binding classes inflate.
 */
package com.garratro.billet.commonlib;

/**
 * Holds resource ids only: each field copies a layout id from the generated R. Renaming a layout
 * file means changing its R reference here, while the field names that callers use stay the same.
 */
public final class LayoutRes {

    /**
     * The field names mix camelCase and underscore styles. Callers refer to them by these exact
     * names, so renaming a field means updating every caller.
     */
    public static final int alertDialog = R.layout.dialog_alert;
    public static final int dialog_settings = R.layout.dialog_settings;
    public static final int emailDialog = R.layout.dialog_email;
    public static final int inputDialog = R.layout.dialog_input;
    public static final int dialog_switch = R.layout.dialog_switch;
    public static final int dialog_password = R.layout.dialog_password;
    public static final int sheet_web = R.layout.sheet_web;
    public static final int actionForm = R.layout.form_action;
    public static final int amountForm = R.layout.form_amount;
    public static final int countryForm = R.layout.form_country;
    public static final int passwordForm = R.layout.form_password;
    public static final int pinKeypad = R.layout.form_pin_keypad;
    public static final int profileForm = R.layout.form_profile;
    public static final int webConsent = R.layout.form_web_consent;
    public static final int fragment_container = R.layout.fragment_container;
    public static final int fragment_list = R.layout.fragment_list;
    public static final int fragment_switch = R.layout.fragment_switch;

    // HostActivity's screens
    public static final int welcomeLayout = R.layout.fragment_welcome;
    public static final int fragmentPin = R.layout.fragment_pin;
    public static final int exitLayout = R.layout.fragment_exit;
}
