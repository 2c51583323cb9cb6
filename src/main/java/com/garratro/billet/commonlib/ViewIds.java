/*
 * Holds integer view and menu item ids as compile-time constants marked @IdRes, so lint can check
 * they are used where an id is expected. Nine constants carry descriptive names, and these are the
 * ones PinFragment passes to findViewById or compares with menu clicks. The others are named after
 * their own value, so their names add nothing beyond the number. The named ids at the end of the
 * class come from the generated R.
 */
package com.garratro.billet.commonlib;

import androidx.annotation.IdRes;

/**
 * View and menu item ids.
 */
public final class ViewIds {
    /**
     * Constants named by value carry no meaning of their own here; anything relying on them has to
     * be traced through their references, and renaming one needs every reference updated.
     */
    @IdRes public static final int id2131296557 = 2131296557;
    @IdRes public static final int id2131296871 = 2131296871;
    @IdRes public static final int id2131297230 = 2131297230;
    @IdRes public static final int id2131298153 = 2131298153;
    @IdRes public static final int id2131296558 = 2131296558;
    @IdRes public static final int id2131296872 = 2131296872;
    @IdRes public static final int id2131297231 = 2131297231;
    @IdRes public static final int id2131298155 = 2131298155;
    @IdRes public static final int id2131296560 = 2131296560;
    @IdRes public static final int id2131296873 = 2131296873;
    @IdRes public static final int id2131297232 = 2131297232;
    @IdRes public static final int id2131298156 = 2131298156;
    @IdRes public static final int id2131296562 = 2131296562;
    @IdRes public static final int id2131296874 = 2131296874;
    @IdRes public static final int id2131297234 = 2131297234;
    @IdRes public static final int id2131298157 = 2131298157;
    @IdRes public static final int id2131296563 = 2131296563;
    @IdRes public static final int id2131296875 = 2131296875;
    @IdRes public static final int id2131297235 = 2131297235;
    @IdRes public static final int id2131298171 = 2131298171;
    @IdRes public static final int id2131296565 = 2131296565;
    @IdRes public static final int id2131296879 = 2131296879;
    @IdRes public static final int id2131297236 = 2131297236;
    @IdRes public static final int id2131298180 = 2131298180;
    @IdRes public static final int id2131296566 = 2131296566;
    @IdRes public static final int id2131297012 = 2131297012;
    /**
     * PinFragment wraps this view in a MenuButton in onViewCreated; the title and the check or
     * create menu are set on that wrapper, and onPause and fingerprint success dismiss its menu.
     */
    @IdRes public static final int statusViewId = R.id.statusView;
    @IdRes public static final int id2131296568 = 2131296568;
    @IdRes public static final int id2131297013 = 2131297013;
    @IdRes public static final int id2131297404 = 2131297404;
    @IdRes public static final int id2131296569 = 2131296569;
    @IdRes public static final int id2131297014 = 2131297014;
    @IdRes public static final int id2131297405 = 2131297405;
    @IdRes public static final int id2131296570 = 2131296570;
    @IdRes public static final int id2131297015 = 2131297015;
    @IdRes public static final int id2131297406 = 2131297406;
    @IdRes public static final int id2131296571 = 2131296571;
    @IdRes public static final int id2131297016 = 2131297016;
    @IdRes public static final int id2131297408 = 2131297408;
    @IdRes public static final int id2131296572 = 2131296572;
    @IdRes public static final int id2131297017 = 2131297017;
    @IdRes public static final int id2131297409 = 2131297409;
    @IdRes public static final int id2131296573 = 2131296573;
    @IdRes public static final int id2131297018 = 2131297018;
    @IdRes public static final int id2131297410 = 2131297410;
    @IdRes public static final int id2131296582 = 2131296582;
    @IdRes public static final int id2131297045 = 2131297045;
    @IdRes public static final int id2131297411 = 2131297411;
    @IdRes public static final int id2131296585 = 2131296585;
    @IdRes public static final int id2131297046 = 2131297046;
    @IdRes public static final int id2131297412 = 2131297412;
    @IdRes public static final int id2131296586 = 2131296586;
    @IdRes public static final int id2131297047 = 2131297047;
    @IdRes public static final int id2131297414 = 2131297414;
    @IdRes public static final int id2131296588 = 2131296588;
    @IdRes public static final int id2131297048 = 2131297048;
    @IdRes public static final int id2131297419 = 2131297419;
    @IdRes public static final int id2131296589 = 2131296589;
    @IdRes public static final int id2131297049 = 2131297049;
    @IdRes public static final int id2131297420 = 2131297420;
    @IdRes public static final int id2131296591 = 2131296591;
    @IdRes public static final int id2131297050 = 2131297050;
    @IdRes public static final int id2131297452 = 2131297452;
    @IdRes public static final int id2131296599 = 2131296599;
    @IdRes public static final int id2131297051 = 2131297051;
    @IdRes public static final int id2131297453 = 2131297453;
    @IdRes public static final int id2131296669 = 2131296669;
    @IdRes public static final int id2131297070 = 2131297070;
    @IdRes public static final int id2131297483 = 2131297483;
    @IdRes public static final int id2131296670 = 2131296670;
    @IdRes public static final int id2131297100 = 2131297100;
    @IdRes public static final int id2131297542 = 2131297542;
    @IdRes public static final int id2131296671 = 2131296671;
    @IdRes public static final int id2131297101 = 2131297101;
    @IdRes public static final int id2131297543 = 2131297543;
    @IdRes public static final int id2131296673 = 2131296673;
    @IdRes public static final int id2131297144 = 2131297144;
    @IdRes public static final int id2131297544 = 2131297544;
    @IdRes public static final int id2131296681 = 2131296681;
    @IdRes public static final int id2131297161 = 2131297161;
    @IdRes public static final int id2131297545 = 2131297545;
    @IdRes public static final int id2131296682 = 2131296682;
    @IdRes public static final int id2131297162 = 2131297162;
    /**
     * Menu item that, in both modes, makes the listener open another app by a fixed package name.
     */
    @IdRes public static final int openAppButtonId = R.id.open_app_button;
    @IdRes public static final int id2131296274 = 2131296274;
    @IdRes public static final int id2131296683 = 2131296683;
    @IdRes public static final int id2131297163 = 2131297163;
    @IdRes public static final int id2131297547 = 2131297547;
    @IdRes public static final int id2131296275 = 2131296275;
    @IdRes public static final int id2131296684 = 2131296684;
    @IdRes public static final int id2131297164 = 2131297164;
    /**
     * Menu item that calls setBlocked(false) on the listener both when checking and when creating
     * a PIN.
     */
    @IdRes public static final int okButtonId = R.id.ok_button;
    @IdRes public static final int id2131296276 = 2131296276;
    @IdRes public static final int id2131296690 = 2131296690;
    @IdRes public static final int id2131297165 = 2131297165;
    @IdRes public static final int id2131297549 = 2131297549;
    @IdRes public static final int id2131296349 = 2131296349;
    @IdRes public static final int id2131296691 = 2131296691;
    @IdRes public static final int id2131297166 = 2131297166;
    /**
     * Also unblocks the listener, but only onCheckMenuItemClick, used in check mode, looks for this
     * id.
     */
    @IdRes public static final int cancelButtonId = R.id.cancel_button;
    @IdRes public static final int id2131296350 = 2131296350;
    @IdRes public static final int id2131296692 = 2131296692;
    @IdRes public static final int id2131297167 = 2131297167;
    @IdRes public static final int id2131297750 = 2131297750;
    @IdRes public static final int id2131296351 = 2131296351;
    @IdRes public static final int id2131296693 = 2131296693;
    @IdRes public static final int id2131297168 = 2131297168;
    @IdRes public static final int id2131297753 = 2131297753;
    @IdRes public static final int id2131296363 = 2131296363;
    @IdRes public static final int id2131296770 = 2131296770;
    @IdRes public static final int id2131297169 = 2131297169;
    @IdRes public static final int id2131297762 = 2131297762;
    @IdRes public static final int id2131296435 = 2131296435;
    @IdRes public static final int id2131296771 = 2131296771;
    @IdRes public static final int id2131297170 = 2131297170;
    @IdRes public static final int id2131297763 = 2131297763;
    @IdRes public static final int id2131296436 = 2131296436;
    @IdRes public static final int id2131296772 = 2131296772;
    @IdRes public static final int id2131297171 = 2131297171;
    @IdRes public static final int id2131297768 = 2131297768;
    @IdRes public static final int id2131296437 = 2131296437;
    @IdRes public static final int id2131296775 = 2131296775;
    @IdRes public static final int id2131297209 = 2131297209;
    @IdRes public static final int id2131297935 = 2131297935;
    @IdRes public static final int id2131296438 = 2131296438;
    @IdRes public static final int id2131296776 = 2131296776;
    @IdRes public static final int id2131297210 = 2131297210;
    @IdRes public static final int id2131297941 = 2131297941;
    @IdRes public static final int id2131296440 = 2131296440;
    @IdRes public static final int id2131296777 = 2131296777;
    @IdRes public static final int id2131297211 = 2131297211;
    @IdRes public static final int id2131297963 = 2131297963;
    @IdRes public static final int id2131296441 = 2131296441;
    @IdRes public static final int id2131296783 = 2131296783;
    @IdRes public static final int id2131297212 = 2131297212;
    @IdRes public static final int id2131297999 = 2131297999;
    @IdRes public static final int id2131296446 = 2131296446;
    @IdRes public static final int id2131296784 = 2131296784;
    @IdRes public static final int id2131297213 = 2131297213;
    @IdRes public static final int id2131298015 = 2131298015;
    @IdRes public static final int id2131296449 = 2131296449;
    @IdRes public static final int id2131296785 = 2131296785;
    @IdRes public static final int id2131297214 = 2131297214;
    @IdRes public static final int id2131298020 = 2131298020;
    @IdRes public static final int id2131296450 = 2131296450;
    @IdRes public static final int id2131296786 = 2131296786;
    @IdRes public static final int id2131297215 = 2131297215;
    @IdRes public static final int id2131298023 = 2131298023;
    @IdRes public static final int id2131296453 = 2131296453;
    @IdRes public static final int id2131296787 = 2131296787;
    @IdRes public static final int id2131297216 = 2131297216;
    @IdRes public static final int id2131298062 = 2131298062;
    @IdRes public static final int id2131296456 = 2131296456;
    @IdRes public static final int id2131296788 = 2131296788;
    @IdRes public static final int id2131297217 = 2131297217;
    @IdRes public static final int id2131298063 = 2131298063;
    @IdRes public static final int id2131296459 = 2131296459;
    @IdRes public static final int id2131296789 = 2131296789;
    @IdRes public static final int id2131297218 = 2131297218;
    @IdRes public static final int id2131298064 = 2131298064;
    @IdRes public static final int id2131296490 = 2131296490;
    @IdRes public static final int id2131296809 = 2131296809;
    /**
     * Overlay faded to VISIBLE while a wrong-PIN lockout lasts and back to INVISIBLE in
     * unlockPinEntry. pinAttemptsViewId is looked up inside it, so that text view must be one of
     * its descendants.
     */
    @IdRes public static final int keypadContainerId = R.id.keypad_container;
    @IdRes public static final int id2131298065 = 2131298065;
    @IdRes public static final int id2131296503 = 2131296503;
    @IdRes public static final int id2131296810 = 2131296810;
    /**
     * TextView inside the keypad container that shows the locked text during a lockout and the
     * unlocked text when it expires.
     */
    @IdRes public static final int pinAttemptsViewId = R.id.pin_attempts_view;
    @IdRes public static final int id2131298066 = 2131298066;
    @IdRes public static final int id2131296541 = 2131296541;
    @IdRes public static final int id2131296811 = 2131296811;
    /**
     * FingerPrintView shown and listening only in check mode; PinFragment releases it and drops
     * its reference on success in check mode or on detach.
     */
    @IdRes public static final int fingerprintViewId = R.id.fingerprint_view;
    @IdRes public static final int id2131298067 = 2131298067;
    @IdRes public static final int id2131296552 = 2131296552;
    @IdRes public static final int id2131296812 = 2131296812;
    /**
     * Entry keypad with four digits, hidden when checking and shown short when creating; it serves
     * as both the check keypad and the first creation keypad.
     */
    @IdRes public static final int pinKeypadId = R.id.pin_entry_keypad;
    @IdRes public static final int id2131298097 = 2131298097;
    @IdRes public static final int id2131296553 = 2131296553;
    @IdRes public static final int id2131296813 = 2131296813;
    /**
     * Confirm keypad used only in creation stage 2. Its listener is onCreatePinReady, so it relies on
     * stage already being 2 when it reports a PIN.
     */
    @IdRes public static final int confirmKeypadId = R.id.pin_confirm_keypad;
    @IdRes public static final int id2131298104 = 2131298104;
    @IdRes public static final int id2131296555 = 2131296555;
    @IdRes public static final int id2131296868 = 2131296868;
    @IdRes public static final int id2131297228 = 2131297228;
    @IdRes public static final int id2131298106 = 2131298106;
    @IdRes public static final int id2131296556 = 2131296556;
    @IdRes public static final int id2131296870 = 2131296870;
    @IdRes public static final int id2131297229 = 2131297229;
    @IdRes public static final int id2131298107 = 2131298107;

    /**
     * Named ids of views in the app's own layouts, taken from the generated R.
     */
    @IdRes public static final int titleId = R.id.alert_title;
    @IdRes public static final int messageId = R.id.alert_message;
    @IdRes public static final int light_button = R.id.light_button;
    @IdRes public static final int message_bar = R.id.message_bar;
    @IdRes public static final int settings_footer = R.id.settings_footer;
    @IdRes public static final int settings_switches = R.id.settings_switches;
    @IdRes public static final int settings_header = R.id.settings_header;
    @IdRes public static final int first_switch = R.id.first_switch;
    @IdRes public static final int second_switch = R.id.second_switch;
    @IdRes public static final int third_switch = R.id.third_switch;
    @IdRes public static final int fourth_switch = R.id.fourth_switch;

    /**
     * Ids of the commonlib dialogs, the status bar and header bar includes, and the sign-in form
     * layouts (app/ui/binding), taken from the generated R. Several names stand for one view:
     * MenuButton and ImageButtonBinding read the same status bar, HeaderBar and
     * ImageLayoutBinding the same header bar, and both input dialogs the same layout.
     */
    // EmailDialogFragment
    @IdRes public static final int logSwitchId = R.id.email_switch_log;
    @IdRes public static final int emailSwitchId = R.id.email_switch_emails;
    @IdRes public static final int sendButtonId = R.id.email_btn_send;
    @IdRes public static final int closeButtonId = R.id.email_btn_close;
    // InputDialogFragment and InputDialogFragment2 (one layout)
    @IdRes public static final int inputDialogTitle = R.id.input_title;
    @IdRes public static final int inputDialogMessageBar = R.id.input_message_bar;
    @IdRes public static final int inputDialogMessage = R.id.input_message;
    @IdRes public static final int inputDialogInput = R.id.input_value;
    @IdRes public static final int inputDialogConfirm = R.id.input_btn_confirm;
    @IdRes public static final int inputDialogCancel = R.id.input_btn_skip;
    @IdRes public static final int inputDialogClose = R.id.input_btn_close;
    @IdRes public static final int titleViewId = R.id.input_title;
    @IdRes public static final int messageBarId = R.id.input_message_bar;
    @IdRes public static final int messageViewId = R.id.input_message;
    @IdRes public static final int inputViewId = R.id.input_value;
    @IdRes public static final int confirmButtonId = R.id.input_btn_confirm;
    @IdRes public static final int skipButtonId = R.id.input_btn_skip;
    @IdRes public static final int dismissButtonId = R.id.input_btn_close;
    // ChoiceDialogFragment (SwitchFooterBinding)
    @IdRes public static final int switch_toggle = R.id.switch_toggle;
    @IdRes public static final int switch_footer = R.id.switch_footer;
    @IdRes public static final int switch_header = R.id.switch_header;
    @IdRes public static final int switch_text = R.id.switch_text;
    // HtmlDialogFragment (WebSheetBinding)
    @IdRes public static final int web_header = R.id.web_header;
    @IdRes public static final int web_view = R.id.web_view;
    // Status bar (statusViewId, image_button_bar): MenuButton and ImageButtonBinding
    @IdRes public static final int image = R.id.image;
    @IdRes public static final int image_button = R.id.image_button;
    @IdRes public static final int title = R.id.title;
    @IdRes public static final int menuIcon = R.id.image;
    @IdRes public static final int menuActionButton = R.id.image_button;
    @IdRes public static final int menuTitle = R.id.title;
    @IdRes public static final int image_button_bar = R.id.image_button_bar;
    // Header bar (header_inner): HeaderBar and ImageLayoutBinding
    @IdRes public static final int item_image = R.id.item_image;
    @IdRes public static final int item_button = R.id.item_button;
    @IdRes public static final int item_second_image = R.id.item_second_image;
    @IdRes public static final int item_container = R.id.item_container;
    @IdRes public static final int item_title = R.id.item_title;
    @IdRes public static final int headerActionView = R.id.item_button;
    @IdRes public static final int headerActionButton = R.id.item_button;
    @IdRes public static final int headerRedDot = R.id.item_second_image;
    @IdRes public static final int headerTitle = R.id.item_title;
    @IdRes public static final int headerLayout = R.id.item_container;
    // Sign-in forms
    @IdRes public static final int primaryButton = R.id.primary_button;
    @IdRes public static final int secondaryButton = R.id.secondary_button;
    @IdRes public static final int secondary_button = R.id.secondary_button;
    @IdRes public static final int titleAccent = R.id.title_accent;
    @IdRes public static final int contentLayout = R.id.content_layout;
    @IdRes public static final int firstText = R.id.first_text;
    @IdRes public static final int secondText = R.id.second_text;
    @IdRes public static final int counterText = R.id.counter_text;
    @IdRes public static final int amountText = R.id.amount_text;
    @IdRes public static final int currencySpinner = R.id.currency_spinner;
    @IdRes public static final int actionButton = R.id.action_button;
    @IdRes public static final int statusText = R.id.status_text;
    @IdRes public static final int titleText = R.id.title_text;
    @IdRes public static final int submitButton = R.id.submit_button;
    @IdRes public static final int regionSpinner = R.id.region_spinner;
    @IdRes public static final int countryPicker = R.id.country_picker;
    @IdRes public static final int helpButton = R.id.help_button;
    @IdRes public static final int passwordField = R.id.password_field;
    @IdRes public static final int hintAccent = R.id.hint_accent;
    @IdRes public static final int backButton = R.id.back_button;
    @IdRes public static final int topLayout = R.id.top_layout;
    @IdRes public static final int keypadLayout = R.id.keypad_layout;
    @IdRes public static final int pinKeypad = R.id.pin_keypad;
    @IdRes public static final int pinAttemptsText = R.id.pin_attempts_text;
    @IdRes public static final int toggleSwitch = R.id.toggle_switch;
    @IdRes public static final int toggle_switch = R.id.toggle_switch;
    @IdRes public static final int label = R.id.label;
    @IdRes public static final int rowLayout = R.id.row_layout;
    @IdRes public static final int iconImage = R.id.icon_image;
    @IdRes public static final int subtitleText = R.id.subtitle_text;
    @IdRes public static final int infoText = R.id.info_text;
    @IdRes public static final int profileActionButton = R.id.profile_action_button;
    @IdRes public static final int inputField = R.id.input_field;
    @IdRes public static final int secondSwitch = R.id.second_switch;
    @IdRes public static final int iconButton = R.id.icon_button;
    @IdRes public static final int termsCheckBox = R.id.terms_check_box;
    @IdRes public static final int optionSpinner = R.id.option_spinner;
    @IdRes public static final int contentWebView = R.id.content_web_view;
    // FragmentContainerBinding, ListFragmentBinding
    @IdRes public static final int icon_button = R.id.icon_button;
    @IdRes public static final int second_icon_button = R.id.second_icon_button;
    @IdRes public static final int frame = R.id.frame;
    @IdRes public static final int first_layout = R.id.first_layout;
    @IdRes public static final int second_layout = R.id.second_layout;
    @IdRes public static final int primary_text = R.id.primary_text;
    @IdRes public static final int text_view = R.id.text_view;
    @IdRes public static final int divider = R.id.divider;
    @IdRes public static final int list_view = R.id.list_view;
    @IdRes public static final int list_text = R.id.list_text;
    // PasswordDialogBinding
    @IdRes public static final int accent_button = R.id.accent_button;
    @IdRes public static final int password_footer = R.id.password_footer;
    @IdRes public static final int password_header = R.id.password_header;
    @IdRes public static final int password = R.id.password;
    @IdRes public static final int text_input = R.id.text_input;
    @IdRes public static final int spinner = R.id.spinner;
    // NumberFragment's password menu
    @IdRes public static final int passwordHelpItemId = R.id.password_help_item;
    // AccountListAdapter's row
    @IdRes public static final int accountLogin = R.id.account_login;
    @IdRes public static final int accountHost = R.id.account_host;
    @IdRes public static final int accountType = R.id.account_type;
    @IdRes public static final int itemBackground = R.id.account_item_background;
}
