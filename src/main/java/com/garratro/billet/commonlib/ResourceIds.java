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

    /**
     * Strings of the e-mail/phone code login (PhoneLoginFragment), from the generated R.
     */
    public static final int txt_login_title = R.string.txt_login_title;
    public static final int txt_email = R.string.txt_email;
    public static final int txt_wrong_code = R.string.txt_wrong_code;
    public static final int txt_wrong_phone = R.string.txt_wrong_phone;
    public static final int txt_sms_code_send = R.string.txt_sms_code_send;
}
