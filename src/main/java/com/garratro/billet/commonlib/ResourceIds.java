/*
 * The raw settings files and the strings of the e-mail/phone code login, from the generated R.
 */
package com.garratro.billet.commonlib;

public final class ResourceIds {
    /** The bundled client settings (SettingsManager). */
    public static final int clientSettingsRes = R.raw.client_settings;

    public static final int secondStringRes = 2131755015;

    /** The bundled endpoint table (SettingsDialogFragment). */
    public static final int endpointsRes = R.raw.endpoints;

    /**
     * Strings of the e-mail/phone code login (PhoneLoginFragment), from the generated R.
     */
    public static final int txt_login_title = R.string.txt_login_title;
    public static final int txt_email = R.string.txt_email;
    public static final int txt_wrong_code = R.string.txt_wrong_code;
    public static final int txt_wrong_phone = R.string.txt_wrong_phone;
    public static final int txt_sms_code_send = R.string.txt_sms_code_send;
}
