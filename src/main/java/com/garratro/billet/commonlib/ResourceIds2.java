/*
 * Holds string resource ids as compile-time int constants, each named after its own id value as
 * the class comment says. Because they are static final primitives, javac copies the values into
 * every class that reads them. A changed value therefore takes effect in those classes only after
 * they are recompiled. The constants are not sorted; the few named ones at the end come from the
 * generated R.
 */
package com.garratro.billet.commonlib;

// String resource ids, named after their id value.
public final class ResourceIds2 {
    /**
     * Each value must equal the id the resource build gave that string; a mismatch makes getString
     * return another string or throw Resources.NotFoundException.
     */
    public static final int string7f110042 = 2131820610;
    public static final int string7f110169 = 2131820905;
    public static final int string7f11030a = 2131821322;
    public static final int string7f110353 = 2131821395;
    public static final int string7f1103c6 = 2131821510;
    public static final int string7f11048f = 2131821711;
    public static final int string7f110630 = 2131822128;
    public static final int string7f1106c2 = 2131822274;
    public static final int string7f110044 = 2131820612;
    public static final int string7f11019c = 2131820956;
    public static final int string7f11030c = 2131821324;
    public static final int string7f110354 = 2131821396;
    public static final int string7f1103c9 = 2131821513;
    public static final int string7f110491 = 2131821713;
    public static final int string7f110631 = 2131822129;
    public static final int string7f1106c3 = 2131822275;
    public static final int string7f110048 = 2131820616;
    public static final int string7f1101ee = 2131821038;
    public static final int string7f11030d = 2131821325;
    public static final int string7f110355 = 2131821397;
    public static final int string7f1103ca = 2131821514;
    public static final int string7f110492 = 2131821714;
    public static final int string7f110632 = 2131822130;
    public static final int string7f1106c4 = 2131822276;
    public static final int string7f11004a = 2131820618;
    public static final int string7f1101f1 = 2131821041;
    public static final int string7f110321 = 2131821345;
    public static final int string7f110356 = 2131821398;
    public static final int string7f1103cc = 2131821516;
    public static final int string7f11049f = 2131821727;
    public static final int string7f110633 = 2131822131;
    public static final int string7f1106c5 = 2131822277;
    public static final int string7f11004b = 2131820619;
    public static final int string7f11028c = 2131821196;
    public static final int string7f11032d = 2131821357;
    public static final int string7f110357 = 2131821399;
    public static final int string7f1103ce = 2131821518;
    public static final int string7f1104a0 = 2131821728;
    public static final int string7f110668 = 2131822184;
    public static final int string7f1106d8 = 2131822296;
    public static final int string7f11004c = 2131820620;
    public static final int string7f1102ad = 2131821229;
    public static final int string7f110333 = 2131821363;
    public static final int string7f110358 = 2131821400;
    public static final int string7f1103cf = 2131821519;
    public static final int string7f1104b6 = 2131821750;
    public static final int string7f110673 = 2131822195;
    public static final int string7f1106e0 = 2131822304;
    public static final int string7f11004d = 2131820621;
    public static final int string7f1102b4 = 2131821236;
    public static final int string7f110339 = 2131821369;
    public static final int string7f110359 = 2131821401;
    public static final int string7f1103d0 = 2131821520;
    public static final int string7f1104eb = 2131821803;
    public static final int string7f110674 = 2131822196;
    public static final int string7f1106fa = 2131822330;
    public static final int string7f110068 = 2131820648;
    public static final int string7f1102ba = 2131821242;
    public static final int string7f11033a = 2131821370;
    public static final int string7f11035a = 2131821402;
    public static final int string7f1103d1 = 2131821521;
    public static final int string7f1104ec = 2131821804;
    public static final int string7f110675 = 2131822197;
    public static final int string7f11006a = 2131820650;
    public static final int string7f1102c2 = 2131821250;
    public static final int string7f11033b = 2131821371;
    public static final int string7f11035b = 2131821403;
    public static final int string7f1103d2 = 2131821522;
    public static final int string7f11054b = 2131821899;
    public static final int string7f110676 = 2131822198;
    public static final int string7f11006c = 2131820652;
    public static final int string7f1102c3 = 2131821251;
    public static final int string7f110342 = 2131821378;
    public static final int string7f11035c = 2131821404;
    public static final int string7f1103d4 = 2131821524;
    public static final int string7f110567 = 2131821927;
    public static final int string7f110677 = 2131822199;
    public static final int string7f110071 = 2131820657;
    public static final int string7f1102c4 = 2131821252;
    public static final int string7f110343 = 2131821379;
    public static final int string7f11035d = 2131821405;
    public static final int string7f1103d6 = 2131821526;
    public static final int string7f1105ab = 2131821995;
    public static final int string7f110678 = 2131822200;
    public static final int string7f110073 = 2131820659;
    public static final int string7f1102c5 = 2131821253;
    public static final int string7f110344 = 2131821380;
    public static final int string7f11035e = 2131821406;
    public static final int string7f1103d9 = 2131821529;
    public static final int string7f1105b5 = 2131822005;
    public static final int string7f110679 = 2131822201;
    public static final int string7f110074 = 2131820660;
    public static final int string7f1102c6 = 2131821254;
    public static final int string7f110345 = 2131821381;
    public static final int string7f11035f = 2131821407;
    public static final int string7f1103da = 2131821530;
    public static final int string7f1105b6 = 2131822006;
    public static final int string7f11067a = 2131822202;
    public static final int string7f11009f = 2131820703;
    public static final int string7f1102ce = 2131821262;
    public static final int string7f110346 = 2131821382;
    public static final int string7f110360 = 2131821408;
    public static final int string7f1103db = 2131821531;
    public static final int string7f1105ce = 2131822030;
    public static final int string7f11067b = 2131822203;
    public static final int string7f11015d = 2131820893;
    public static final int string7f1102cf = 2131821263;
    public static final int string7f110347 = 2131821383;
    public static final int string7f110361 = 2131821409;
    public static final int string7f1103de = 2131821534;
    public static final int string7f1105cf = 2131822031;
    public static final int string7f11067c = 2131822204;
    public static final int string7f11015e = 2131820894;
    public static final int string7f1102d0 = 2131821264;
    public static final int string7f110348 = 2131821384;
    public static final int string7f110362 = 2131821410;
    public static final int string7f110482 = 2131821698;
    public static final int string7f1105db = 2131822043;
    public static final int string7f11067d = 2131822205;
    public static final int string7f11015f = 2131820895;
    public static final int string7f1102d6 = 2131821270;
    public static final int string7f110349 = 2131821385;
    public static final int string7f110363 = 2131821411;
    public static final int string7f110483 = 2131821699;
    public static final int string7f110619 = 2131822105;
    public static final int string7f11067e = 2131822206;
    public static final int string7f110160 = 2131820896;
    public static final int string7f1102d8 = 2131821272;
    public static final int string7f11034a = 2131821386;
    public static final int string7f110364 = 2131821412;
    public static final int string7f110484 = 2131821700;
    public static final int string7f11061c = 2131822108;
    public static final int string7f11067f = 2131822207;
    public static final int string7f110161 = 2131820897;
    public static final int string7f1102d9 = 2131821273;
    public static final int string7f11034b = 2131821387;
    public static final int string7f110365 = 2131821413;
    public static final int string7f110485 = 2131821701;
    public static final int string7f11061d = 2131822109;
    public static final int string7f110680 = 2131822208;
    public static final int string7f110162 = 2131820898;
    public static final int string7f1102da = 2131821274;
    public static final int string7f11034c = 2131821388;
    public static final int string7f110380 = 2131821440;
    public static final int string7f110486 = 2131821702;
    public static final int string7f11061e = 2131822110;
    public static final int string7f110681 = 2131822209;
    public static final int string7f110163 = 2131820899;
    public static final int string7f1102de = 2131821278;
    public static final int string7f11034d = 2131821389;
    public static final int string7f110381 = 2131821441;
    public static final int string7f110487 = 2131821703;
    public static final int string7f11061f = 2131822111;
    public static final int string7f110682 = 2131822210;
    public static final int string7f110164 = 2131820900;
    public static final int string7f1102e6 = 2131821286;
    public static final int string7f11034e = 2131821390;
    public static final int string7f11038f = 2131821455;
    public static final int string7f110488 = 2131821704;
    public static final int string7f110621 = 2131822113;
    public static final int string7f110683 = 2131822211;
    public static final int string7f110165 = 2131820901;
    public static final int string7f1102e7 = 2131821287;
    public static final int string7f11034f = 2131821391;
    public static final int string7f110390 = 2131821456;
    public static final int string7f110489 = 2131821705;
    public static final int string7f110622 = 2131822114;
    public static final int string7f110684 = 2131822212;
    public static final int string7f110166 = 2131820902;
    public static final int string7f1102ee = 2131821294;
    public static final int string7f110350 = 2131821392;
    public static final int string7f110394 = 2131821460;
    public static final int string7f11048a = 2131821706;
    public static final int string7f110623 = 2131822115;
    public static final int string7f110685 = 2131822213;
    public static final int string7f110167 = 2131820903;
    public static final int string7f1102f2 = 2131821298;
    public static final int string7f110351 = 2131821393;
    public static final int string7f110395 = 2131821461;
    public static final int string7f11048b = 2131821707;
    public static final int string7f110625 = 2131822117;
    public static final int string7f110686 = 2131822214;
    public static final int string7f110168 = 2131820904;
    public static final int string7f1102fa = 2131821306;
    public static final int string7f110352 = 2131821394;
    public static final int string7f1103c5 = 2131821509;
    public static final int string7f11048e = 2131821710;
    public static final int string7f11062f = 2131822127;
    /**
     * A new constant follows the pattern in the class comment, so its name is derived from the
     * value it holds and the two change together.
     */
    public static final int string7f1106ac = 2131822252;

    /**
     * Strings callers look up by name rather than by value, taken from the generated R.
     */
    public static final int accountType = R.string.account_type;
    public static final int syncAuthority = R.string.sync_authority;
    public static final int msg_no_connection = R.string.msg_no_connection;
    public static final int general_error_d = R.string.general_error_d;
    /**
     * InputDialogFragment's message for text that does not parse as a number.
     */
    public static final int invalidNumberError = R.string.input_invalid_number;

    /**
     * Notification channels, titles and texts of the background sync (AccountSyncAdapter), and
     * the extra key under which AuthAccountAuthenticator hands the account type to HostActivity.
     */
    public static final int ACCOUNT_LIMIT_CHANNEL_ID = R.string.notification_limit_channel_id;
    public static final int ACCOUNT_LIMIT_CHANNEL_NAME = R.string.notification_limit_channel_title;
    public static final int ACCOUNT_LIMIT_CHANNEL_DESCRIPTION = R.string.notification_limit_channel_description;
    public static final int ACCOUNT_LIMIT_TITLE = R.string.notification_account_limit_title;
    public static final int TAG_BLOCK_CHANNEL_ID = R.string.notification_tag_block_channel_id;
    public static final int TAG_BLOCK_CHANNEL_NAME = R.string.notification_tag_block_channel_title;
    public static final int TAG_BLOCK_CHANNEL_DESCRIPTION = R.string.notification_tag_block_channel_description;
    public static final int TAG_BLOCK_TITLE = R.string.notification_tag_block_title;
    public static final int SUBSCRIPTION_CHANNEL_ID = R.string.notification_subscription_channel_id;
    public static final int SUBSCRIPTION_CHANNEL_NAME = R.string.notification_subscription_channel_title;
    public static final int SUBSCRIPTION_CHANNEL_DESCRIPTION = R.string.notification_subscription_channel_description;
    public static final int SUBSCRIPTION_TITLE = R.string.notification_subscription_title;
    public static final int SUBSCRIPTION_TEXT = R.string.notification_subscription_text;
    public static final int preference_account_type = R.string.preference_account_type;

    /**
     * Status texts and the overflow item of the sign-in screen (SecondaryFragment).
     */
    public static final int connectionError = R.string.signin_connection_error;
    public static final int citySaveError = R.string.signin_city_save_error;
    public static final int loadError = R.string.signin_load_error;
    public static final int noCredentials = R.string.signin_no_credentials;
    public static final int overflowMenuItem = R.string.menu_contact_support;

    /**
     * Titles and messages of the start and sign-in screens (ExitFragment, LanguageFragment,
     * NumberFragment, CardFragment, ChangePasswordFragment).
     */
    public static final int exitLabel = R.string.exit_title;
    public static final int noAppToOpenLink = R.string.no_app_to_open_link;
    public static final int languageScreenTitle = R.string.language_title;
    public static final int cityLostFormat = R.string.city_lost_format;
    public static final int emptyPasswordError = R.string.empty_password;
    public static final int wrongPasswordError = R.string.wrong_password;
    public static final int languageCode = R.string.language_code;
    public static final int passwordTitle = R.string.password_title;
    public static final int cardSwitchTitle = R.string.card_switch_title;
    public static final int unknownError = R.string.unknown_error;
    public static final int wrongCodeError = R.string.wrong_code;
    public static final int resendCode = R.string.resend_code;
    public static final int smsCodeTitle = R.string.sms_code_title;

    /**
     * The user messages of app.network.UserError's error classes.
     */
    public static final int NO_CONNECTION_MESSAGE = R.string.user_error_no_connection;
    public static final int NETWORK_TEMPORARY_MESSAGE = R.string.user_error_network_temporary;
    public static final int INVALID_PARAMETERS_MESSAGE = R.string.user_error_invalid_parameters;
    public static final int INVALID_RESPONSE_MESSAGE = R.string.user_error_invalid_response;
    public static final int INVALID_CREDENTIALS_MESSAGE = R.string.user_error_invalid_credentials;
    public static final int ACCOUNT_BLOCKED_MESSAGE = R.string.user_error_account_blocked;
}
