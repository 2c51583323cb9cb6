/*
 * Sets up process-wide services and keeps them in static fields for the rest of the app. onCreate
 * runs in a fixed order. Preferences come first, because night mode and the database counter are
 * read from them. Then come the ObjectBox store, the network request queue, SettingsManager and an
 * audit entry, and last the default uncaught-exception handler. The string constants are
 * preference keys and intent extra names shared with other classes. Crash handling links
 * setCrashData, handleUncaughtException and ActivityCrash through one stored string split on a
 * fixed separator.
 */
package com.garratro.billet.commonlib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatDelegate;

import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.DataStoreBuilder;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.objectbox.BoxStore;

import java.lang.ref.WeakReference;

import prefs.Prefs;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

/**
 * Keep stops code shrinking from removing or renaming the class, which the platform instantiates
 * by the name given in the manifest.
 */
@Keep
public class App extends Application {

    /**
     * Extra keys read by ActivityCrash.onCreate for the names shown on the crash screen and used
     * in the report.
     */
    public static final String INTENT_KEY_APP_NAME = "appName";
    public static final String INTENT_KEY_VERSION_NAME = "versionName";

    public static final String PENDING_DISPLAY_NEWS_ID = "s14";

    public static final String B_PROLONG_TOKEN_TIMEOUT = "b23";

    public static final String S_REFRESH_TOKEN = "s26";
    public static final String B_SAFE_MODE_CHECKED = "b27";
    public static final String I_SCREEN_WIDTH = "i28";
    public static final String I_SCREEN_HEIGHT = "i29";
    public static final String L_LAST_OTP_TIME = "lastOtpTime";

    public static final String I_INTEGRITY_CHECK_STATE = "i37";

    public static final String B_FORCE_SAFE_MODE = "b35";

    public static final String LOGIN_PREFERRED_TYPE = "numberUseAlpha";

    /**
     * Hint flags from SETTING_HINT_DRAWER through SETTING_HINT_ACCOUNT_ACTION are all written by
     * resetTipSettings; the map hint keys below them are not.
     */
    public static final String SETTING_PAUSE_MILLIS = "pauseMillis";
    public static final String SETTING_HINT_DRAWER = "hsDrawer";
    public static final String SETTING_HINT_PIN_HELPER = "hsPinHelper";
    public static final String SETTING_HINT_PASSWORD_HELPER = "hsPassword";
    public static final String SETTING_HINT_TAG_ADD = "hsTagAdd";
    public static final String SETTING_HINT_TAG_ITEM = "hsTagItem";
    public static final String SETTING_HINT_TAG_ACTION = "hsTagAction";
    public static final String SETTING_HINT_TRIP_FILTER = "hsTripFilter";
    public static final String SETTING_HINT_TRIP_ITEM = "hsTripItem";
    public static final String SETTING_HINT_TRIP_ACTION = "hsTripAction";
    public static final String SETTING_HINT_TRIP_GRAPHS = "hsTripGraphs";
    public static final String SETTING_HINT_TRIP_GRAPH_PERIOD = "hsTripGraphsPeriod";
    public static final String SETTING_HINT_TRIP_GRAPH_NEXT = "hsTripGraphsNext";
    public static final String SETTING_HINT_TRIP_GRAPH_DIAGRAM = "hsTripGraphsDiagram";
    public static final String SETTING_HINT_TICKET_ADD = "hsTicketAdd";
    public static final String SETTING_HINT_TICKET_OLD = "hsOldTicket";
    public static final String SETTING_HINT_ACCOUNT_ADD = "hsAccountAdd";
    public static final String SETTING_HINT_ACCOUNT_ITEM = "hsAccountItem";
    public static final String SETTING_HINT_ACCOUNT_ACTION = "hsAccountAction";
    public static final String SETTING_HINT_MAP_BOTTOM_TITLE = "hsMapBottomTitle";
    public static final String SETTING_HINT_MAP_BOTTOM_LIST = "hsMapBottomRouteList";
    public static final String SETTING_HINT_MAP_BOTTOM_ZOOM_ICONS = "hsMapZoomIcons";
    public static final String SETTING_HINT_MAP_BOTTOM_LIST_STOPS = "hsMapBottomStopList";
    public static final String SETTING_HINT_MAP_BOTTOM_LIST_BUSES = "hsMapBottomBusList";

    public static final String SETTING_LOCALE = "locale";
    public static final String SETTING_LOCALE_SWITCHING_FLAG = "localeSwitchFlag";

    public static final String SETTING_ADD_TICKET_MONITOR = "addTicketMonitor";

    public static final String SETTING_LOGIN = "loginClean";
    public static final String SETTING_AUTO_PASSWORD = "autoPassword";

    public static final String SETTING_BIO_KEY = "bioPassword";

    public static final String SETTING_NOTIFICATION_LAST_ID = "accLimitNotifyLastId";
    public static final String SETTING_ACCOUNT_LIMIT_TEXT = "accLimitNotifyText";
    public static final String SETTING_CARD_BLOCK_TEMPLATE = "tagBlockNotifyText";
    public static final String SETTING_CARD_BLOCKED_IDS = "tagBlockNotifyIds";

    public static final String SETTING_MAP_LAST_CITY_ID = "mapLastCityId";
    public static final String SETTING_MAP_ROUTES_UPDATE_PERIOD = "mapRouteUpdatePeriod";
    public static final String SETTING_MAP_LAST_ROUTES_UPDATE = "mapLastRouteUpdate";

    public static final String SETTING_TILES_LARGE_FONT = "tilesLargeFont";
    public static final String SETTING_TILES_ALLOW_DRAG = "tilesAllowDrag";
    public static final String SETTING_TILES_ADVANCED = "tilesAdvanced";
    public static final String SETTING_TILES_USE_START = "tilesUseStart";
    public static final String MAP_NOTICE_DO_NOT_SHOW = "mapNoticeSkip";
    public static final String SETTING_TRANSLITERATE_MAP = "mapTransliterate";

    public static final String SETTING_STARTUP_EVENTS_SORT_SET = "ssEventsSortSet";

    public static final String SETTING_LICENSE_ACCEPTED = "licenseAccepted";

    public static final String SETTING_QR_DEFAULT_TAG_ID = "qrDefaultTagId";

    public static final String SETTING_SELECTED_CITY_ID = "s11";
    public static final String SETTING_USER_SKIPPED_PIN = "s12";
    public static final String SETTING_I_FEEDBACK_MONTH_HASH = "i18";
    public static final String SETTING_L_FEEDBACK_DATE = "l19";

    public static final String LAST_TOTAL_BALANCE = "lastTotalBalance";

    public static final String SETTING_SHOW_CITY_LOST = "s5";
    public static final String SETTING_NFC_SUPPORT_CHECKED = "s6";
    public static final String SETTING_NFC_SUPPORT_LEVEL = "s7";
    public static final String B_LOG_ALL_TRAFFIC = "logAllTraffic";
    public static final String B_DSK_DO_NOT_SHOW_REGISTER_CHECK_RESULT = "b33";
    public static final String S_DSK_FIRST_NAME = "s31";
    public static final String S_DSK_LAST_NAME = "s34";
    public static final String S_DSK_EMAIL = "s32";
    public static final String S_DSK_INITIAL_LOGIN_CODE = "s30";
    public static final String S_DSK_INITIAL_LOGIN_NUMBER = "s36";
    public static final String S_DSK_MARKETING_STATE = "s38";
    public static final String B_ENABLE_NFC_LOG = "s9";

    public static final String SETTING_B_IS_EXTENDED_LOGIN = "b21";
    public static final String SETTING_B_LAST_OTP_USER_EXIST = "b22";

    public static final String SETTING_LAST_STOPS_LOAD_TIME = "lastStopsLoadTime";
    public static final String SETTING_REGISTRATION_CITY_ID = "regCityId";

    public static final String LAST_TOPUP_TAG_ID = "s1";
    public static final String LAST_HP_ID = "s0";
    public static final String LAST_HYPERPAY_AMOUNT = "s2";
    public static final String HYPERPAY_PAYMENT_OVERRIDE = "s3";
    public static final String SETTING_STRING_ROUTE_FAVORITE_IDS = "s15";
    public static final String SETTING_S_LAST_OTP_LOGIN = "s16";
    public static final String SETTING_S_SELECTED_USER_ACCOUNT = "s20";

    /**
     * Built once in onCreate and null before that; the widget and other code read it through
     * getBoxStore.
     */
    private static BoxStore boxStore;

    /**
     * Holds the application context weakly; getContext returns whatever it still refers to.
     */
    private static WeakReference<Context> contextRef;

    /**
     * Created and started in onCreate; getRequestQueue returns null before that point.
     */
    private static RequestQueue requestQueue;

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * The access token is kept as a char array; volatile makes a new array visible to readers on
     * other threads without locking.
     */
    private static volatile char[] token;

    /**
     * Builds a new String from the array on every call, or returns null when no token is set.
     */
    public static String getAccessToken() {
        return token == null ? null : new String(token);
    }

    /**
     * Null clears the token; any other value replaces the whole array.
     */
    public static synchronized void setAccessToken(String t) {
        token = t == null ? null : t.toCharArray();
    }

    /**
     * Counts store files given up after failed opens; 0 means the default store name is used.
     */
    private static final String SETTING_DB_COUNTER = "dbCounter";

    public static BoxStore getBoxStore() {
        return boxStore;
    }

    public static final String B_OVERRIDE_HOST_ENABLE = "overrideHostEnable";
    public static final String S_OVERRIDE_HOST_URL = "overrideHostUrl";
    public static final int QR_SIZE_DP = 280;

    public static final String QR_PAYMENT_LOCATION_INDEX = "qrPaymentLocationIndex";

    public static final String SETTING_CRASH_VALUES = "crashValues";

    /**
     * String.split treats its argument as a regex; this value has only letters and digits, so it
     * matches literally.
     */
    private static final String APP_CRASH_VALUE_DIV = "helo2ehlo"; // не дополнять и не уторачивать!!!

    /**
     * Joins both values with the separator into one preference read back after a crash. Example:
     * setCrashData("Name", "2.1") stores Name, separator, 2.1, which becomes the app name and
     * version extras. Neither value may contain the separator, or the later split yields different
     * parts.
     */
    public static void setCrashData(String message, String dataString) {
        Prefs.putString(SETTING_CRASH_VALUES, message + APP_CRASH_VALUE_DIV + dataString);
    }

    /**
     * Writes the same flag to every listed hint key; the map hint keys are left unchanged.
     */
    public static void resetTipSettings(boolean reset) {
        Prefs.putBoolean(SETTING_HINT_DRAWER, reset);
        Prefs.putBoolean(SETTING_HINT_PIN_HELPER, reset);
        Prefs.putBoolean(SETTING_HINT_PASSWORD_HELPER, reset);
        Prefs.putBoolean(SETTING_HINT_TAG_ADD, reset);
        Prefs.putBoolean(SETTING_HINT_TAG_ITEM, reset);
        Prefs.putBoolean(SETTING_HINT_TAG_ACTION, reset);
        Prefs.putBoolean(SETTING_HINT_TRIP_FILTER, reset);
        Prefs.putBoolean(SETTING_HINT_TRIP_ITEM, reset);
        Prefs.putBoolean(SETTING_HINT_TRIP_ACTION, reset);
        Prefs.putBoolean(SETTING_HINT_TRIP_GRAPHS, reset);
        Prefs.putBoolean(SETTING_HINT_TRIP_GRAPH_PERIOD, reset);
        Prefs.putBoolean(SETTING_HINT_TRIP_GRAPH_NEXT, reset);
        Prefs.putBoolean(SETTING_HINT_TRIP_GRAPH_DIAGRAM, reset);
        Prefs.putBoolean(SETTING_HINT_TICKET_ADD, reset);
        Prefs.putBoolean(SETTING_HINT_TICKET_OLD, reset);
        Prefs.putBoolean(SETTING_HINT_ACCOUNT_ADD, reset);
        Prefs.putBoolean(SETTING_HINT_ACCOUNT_ITEM, reset);
        Prefs.putBoolean(SETTING_HINT_ACCOUNT_ACTION, reset);
    }

    /**
     * Must not be called before onCreate, because contextRef is only assigned there.
     */
    public static Context getContext() {
        return contextRef.get();
    }

    /**
     * Runs as the default handler for every thread. It reports the exception to Crashlytics and
     * the audit log, opens the crash screen with the names saved by setCrashData, and then ends
     * the process.
     */
    protected void handleUncaughtException(Thread thread, Throwable e) {
        try {
            FirebaseCrashlytics.getInstance().recordException(e);
            AuditEvent.recordException(e);
        }
        catch (Exception e1) {
            // If reporting fails, the original exception is logged instead and the crash flow
            // continues.
            ViewUtils.logException(e);
        }

        String dataString = Prefs.getString(SETTING_CRASH_VALUES);
        // Without saved data in the joined form, the app name resource and a placeholder version
        // are used in that same form.
        if (TextUtils.isEmpty(dataString) || !dataString.contains(APP_CRASH_VALUE_DIV)) {
            dataString = getContext().getString(R.string.app_name) + APP_CRASH_VALUE_DIV + "version name";
        }
        String[] values = dataString.split(APP_CRASH_VALUE_DIV, -1);
        Intent crashIntent = new Intent();
        // This implicit action is the one the crash activity answers to. NEW_TASK is needed
        // because the start comes from the application, not from an activity.
        crashIntent.setAction("com.saptco.android.afct.dialog.crash");
        crashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        crashIntent.putExtra(App.INTENT_KEY_APP_NAME, values[0]);
        crashIntent.putExtra(App.INTENT_KEY_VERSION_NAME, values[1]);
        App.this.startActivity(crashIntent);
        // Ends the process once the crash screen has been requested; the handler never returns to
        // the crashed thread.
        System.exit(1);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ViewUtils.debugPrint("APP ON CREATE");

        contextRef = new WeakReference<>(getApplicationContext());
        // Prefs has to be initialized before any read below, since the night mode and the store
        // counter come from it.
        Prefs.init(contextRef.get());

        // Applies the saved theme mode before any activity is created.
        AppCompatDelegate.setDefaultNightMode(Prefs.getNightMode());

        try {
            // Counter 0 opens the store "objectbox"; counter 2 opens "objectbox_2".
            String sn = Prefs.getInt(SETTING_DB_COUNTER) == 0 ? "objectbox" : "objectbox_" + Prefs.getInt(SETTING_DB_COUNTER);
            boxStore = DataStoreBuilder.builder()
                    .androidContext(App.this)
                    .name(sn)
                    .build();
            ViewUtils.debugPrint("OBJECTBOX INITIALIZED NORMALLY");
        }
        catch (Exception e) {
            // the current store could not be opened, switch to a new store file
            Prefs.putInt(SETTING_DB_COUNTER, Prefs.getInt(SETTING_DB_COUNTER) + 1);
            // When opening fails, the counter is raised and a store under a new name is used: from
            // 0 the name becomes objectbox_1, from 2 it becomes objectbox_3. The store that failed
            // is left where it is. An exception here is not caught and leaves onCreate.
            String sn = "objectbox_" + Prefs.getInt(SETTING_DB_COUNTER);
            boxStore = DataStoreBuilder.builder()
                    .androidContext(App.this)
                    .name(sn)
                    .build();
            ViewUtils.debugPrint("OBJECTBOX INIT: NEW STORAGE USED: " + sn);
        }

        BasicNetwork network = new BasicNetwork(new HurlStack());
        NoCache cache = new NoCache();
        // The queue is started right after it is built, before the rest of setup.
        requestQueue = new RequestQueue(cache, network, 1);
        requestQueue.start();

        // SettingsManager gets the application context and the current night-mode flag.
        SettingsManager.init(contextRef.get(), Prefs.isNightMode(getApplicationContext()));

        AuditEvent.record("log", "App initialize done, API: " + Build.VERSION.SDK_INT + ", model: " + Build.MODEL + ", device: " + Build.DEVICE);

        // Installed last, so an exception thrown earlier in onCreate goes to the previous default
        // handler instead of the crash screen.
        Thread.setDefaultUncaughtExceptionHandler(this::handleUncaughtException);
    }
}
