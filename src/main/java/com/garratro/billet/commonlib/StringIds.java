/*
 * Holds the string ids of the tile action titles (t420 and up) and their one-line descriptions
 * (t412 to t419, t431, t435) that MenuTile.MenuTileAction passes to getString.
 */
package com.garratro.billet.commonlib;

/**
 * Maps short tN names to string ids. The numbers are not contiguous: there is no t421, t423, t425
 * or t433. Each description pairs with its title through the resource name, not through the
 * number.
 */
public final class StringIds {

    /**
     * Description ids. Each one matches a title below by resource name; for example, t413
     * (pay_code_desc) belongs with t426 (pay_code), and t414 belongs with t420.
     */
    public static final int t412 = R.string.tile_action_last_trip_desc;
    public static final int t413 = R.string.tile_action_pay_code_desc;
    public static final int t414 = R.string.tile_action_pay_nfc_desc;
    public static final int t415 = R.string.tile_action_scan_qr_desc;
    public static final int t416 = R.string.tile_action_pay_qr_desc;
    public static final int t417 = R.string.tile_action_add_bank_desc;
    public static final int t418 = R.string.tile_action_add_transport_desc;
    public static final int t419 = R.string.tile_action_add_virtual_desc;
    public static final int t420 = R.string.tile_action_pay_nfc;
    public static final int t422 = R.string.tile_action_last_trip;
    public static final int t424 = R.string.tile_action_pay_qr;
    public static final int t426 = R.string.tile_action_pay_code;
    public static final int t427 = R.string.tile_action_add_bank;
    public static final int t428 = R.string.tile_action_add_transport;
    public static final int t429 = R.string.tile_action_add_virtual;
    /**
     * Navigate and monitor are the only titles followed directly by their descriptions, t431 and
     * t435. The other descriptions are grouped at the top.
     */
    public static final int t430 = R.string.tile_action_navigate;
    public static final int t431 = R.string.tile_action_navigate_desc;
    public static final int t432 = R.string.tile_action_scan_qr;
    public static final int t434 = R.string.tile_action_monitor;
    public static final int t435 = R.string.tile_action_monitor_desc;


    // RegistrationFragment
    public static final int registrationTitle = R.string.registration_title;
    /**
     * The registration strings use descriptive names instead of tN numbers. emptyResponse points
     * to the same empty_response string that AccountRecoveryFragment shows when the server returns
     * no body.
     */
    public static final int invalidFirstInput = R.string.invalid_first_input;
    public static final int emptySecondInput = R.string.empty_second_input;
    public static final int emptyThirdInput = R.string.empty_third_input;
    public static final int otpAlreadySent = R.string.otp_already_sent;
    public static final int otpCountdown = R.string.otp_countdown;
    public static final int infoDialogTitle = R.string.info_dialog_title;
    public static final int userAlreadyExists = R.string.user_already_exists;
    public static final int registrationError = R.string.registration_error;
    public static final int emptyResponse = R.string.empty_response;
}
