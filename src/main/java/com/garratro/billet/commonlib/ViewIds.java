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
    @IdRes public static final int statusViewId = 2131297403;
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
    @IdRes public static final int openAppButtonId = 2131297546;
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
    @IdRes public static final int okButtonId = 2131297548;
    @IdRes public static final int id2131296276 = 2131296276;
    @IdRes public static final int id2131296690 = 2131296690;
    @IdRes public static final int id2131297165 = 2131297165;
    @IdRes public static final int id2131297549 = 2131297549;
    @IdRes public static final int id2131296349 = 2131296349;
    @IdRes public static final int id2131296691 = 2131296691;
    @IdRes public static final int id2131297166 = 2131297166;
    /**
     * Also unblocks the listener, but only onMenuItemClickFull, used in check mode, looks for this
     * id.
     */
    @IdRes public static final int cancelButtonId = 2131297550;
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
    @IdRes public static final int keypadContainerId = 2131297219;
    @IdRes public static final int id2131298065 = 2131298065;
    @IdRes public static final int id2131296503 = 2131296503;
    @IdRes public static final int id2131296810 = 2131296810;
    /**
     * TextView inside the keypad container that shows the locked text during a lockout and the
     * unlocked text when it expires.
     */
    @IdRes public static final int pinAttemptsViewId = 2131297220;
    @IdRes public static final int id2131298066 = 2131298066;
    @IdRes public static final int id2131296541 = 2131296541;
    @IdRes public static final int id2131296811 = 2131296811;
    /**
     * FingerPrintView shown and listening only in check mode; PinFragment releases it and drops
     * its reference on success in check mode or on detach.
     */
    @IdRes public static final int fingerprintViewId = 2131297221;
    @IdRes public static final int id2131298067 = 2131298067;
    @IdRes public static final int id2131296552 = 2131296552;
    @IdRes public static final int id2131296812 = 2131296812;
    /**
     * Entry keypad with four digits, hidden when checking and shown short when creating; it serves
     * as both the check keypad and the first creation keypad.
     */
    @IdRes public static final int pinKeypadId = 2131297222;
    @IdRes public static final int id2131298097 = 2131298097;
    @IdRes public static final int id2131296553 = 2131296553;
    @IdRes public static final int id2131296813 = 2131296813;
    /**
     * Confirm keypad used only in creation stage 2. Its listener is onReadyFirst, so it relies on
     * stage already being 2 when it reports a PIN.
     */
    @IdRes public static final int confirmKeypadId = 2131297223;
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
}
