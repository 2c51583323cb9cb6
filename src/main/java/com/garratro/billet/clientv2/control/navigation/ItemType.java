/*
 * Lists the destinations the navigation panels can show, each with an icon resource, a title
 * resource, an optional fragment parameter and an action flag. Both panels turn configured names
 * into constants with valueOf, which needs an exact, case-sensitive match, and then ask
 * isApplicable whether to show the item. Items flagged as actions navigate without being
 * highlighted and are not added to the side panel's selection history.
 */
package com.garratro.billet.clientv2.control.navigation;

import android.content.Context;

import androidx.annotation.Keep;

import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;

import prefs.Prefs;

@Keep
public enum ItemType {
    /*
     * IMPORTANT:
     *   Do NOT change identifiers of enum items!
     *   Because we refer by these names in panel config.
     */
    DRIVER_YEMEN(R.drawable.ic_transport_bus_black, R.string.drawer_menu_driver_yemen),
    DRIVER_YEMEN_STATS(R.drawable.ic_chart_black_24, R.string.drawer_menu_driver_yemen_stats),
    MAPS_EX(R.drawable.ic_map_thin_black_24, R.string.action_drawer_maps),
    SHARE_OPINION(R.drawable.ic_mail_black_24, R.string.action_drawer_feedback),
    NEWS_LIST(R.mipmap.ic_bell_active_black_48px, R.string.action_drawer_news),
    LIPA_EVENTS(R.drawable.ic_archive_black_24, R.string.action_drawer_events),
    LIPA_MAIN(R.drawable.ic_tags_black_24, R.string.drawer_lipa_main),
    LIPA_WALLET(R.drawable.ic_wallet_black_24dp, R.string.drawer_wallet),
    ROUTES_MAP_TRACK(R.drawable.ic_map_thin_black_24, R.string.action_drawer_transport_track),
    TRIP_PLAN(R.drawable.ic_map_thin_black_24, R.string.drawer_trip_plan),
    /**
     * Shown only when the integer preference "s7" equals 2 and at least one NFC setting is
     * enabled.
     */
    SHOW_NFC(R.drawable.logo_nfc_black_200dp, R.string.drawer_show_nfc){
        @Override public boolean isApplicable(Context ctx) {
            return Prefs.getInt("s7") == 2 &&
                    (SettingsManager.getInstance().isAllowNfcPayTransport() || SettingsManager.getInstance().isAllowNfcPayVirtual() || SettingsManager.getInstance().isAllowNfcPayForQrCard());
        }
    },
    SCHEDULE(R.drawable.ic_schedule_thin_black_24, R.string.drawer_schedule),
    ABOUT(R.drawable.ic_about_thin_black_24, R.string.drawer_about),
    /**
     * Still resolvable by name despite the deprecation, so a configuration that lists it still
     * shows it.
     */
    @Deprecated VIEW_ASSETS_IMAGE(R.drawable.ic_map_chart_black_24, R.string.drawer_show_assets_image),
    USER_PROFILE(R.drawable.ic_user_circle_thin_black_24, R.string.d_user_profile_title),
    SETTINGS_SHORT(R.drawable.ic_settings_black_24, R.string.action_drawer_settings),
    CARDS_LIST(R.drawable.ic_credit_card_thin_black_24, R.string.drawer_menu_mytags_title),
    WALLET(R.drawable.ic_wallet_black_24dp, R.string.drawer_wallet),
    SHOW_QR(R.drawable.ic_qr_code_black_24, R.string.drawer_show_qr),
    SHOP(R.drawable.ic_shopping_cart_thin_black_24, R.string.drawer_shop),
    EVENT_TICKETS(R.drawable.ic_tasks_black_24, R.string.drawer_event_tickets),
    UPCOMING_EVENTS(R.drawable.ic_tasks_black_24, R.string.drawer_upc_events),
    DEBUG(R.drawable.ic_windows_thin_24, R.string.drawer_menu_debug),

    /**
     * Has no icon or title resource and is an action, so selecting it never changes the
     * highlighted item.
     */
    DIVIDER(0, 0, null, true),

    TILES(R.drawable.ic_windows_thin_24, R.string.drawer_menu_tiles),
    CARDS_ALL(R.drawable.ic_credit_card_thin_black_24, R.string.drawer_menu_mytags_title),
    ACCOUNTS(R.drawable.ic_coin_black_24, R.string.drawer_menu_accounts_title),

    ROUTES_MAP(R.drawable.ic_map_thin_black_24, R.string.action_drawer_maps),
    STORE_FARE(R.drawable.ic_shopping_cart_thin_black_24, R.string.action_drawer_store),
    EVENTS(R.drawable.ic_archive_black_24, R.string.action_drawer_events),

    TICKET_SEARCH(R.drawable.ic_tags_black_24, R.string.drawer_menu_store),
    TICKET_SEARCH_BUS(R.drawable.ic_tags_black_24, R.string.drawer_menu_store),
    TICKETS_ACTIVE(R.drawable.ic_tags_black_24, R.string.drawer_menu_active_tickets),
    SAVED_SEARCHES(R.drawable.ic_heart_thin_black_24, R.string.drawer_menu_favorites),
    TICKETS_HISTORY(R.drawable.ic_archive_black_24, R.string.drawer_menu_history),
    PASSENGER_PROFILES(R.drawable.ic_user_circle_thin_black_24, R.string.drawer_menu_profile),

    REPORTS(R.drawable.ic_tasks_black_24, R.string.action_drawer_reports),
    DASHBOARD(R.drawable.ic_chart_black_24, R.string.action_drawer_draterel),
    DIRECTORIES(R.drawable.ic_shopping_cart_thin_black_24, R.string.action_drawer_directory),

    /**
     * FEEDBACK and LOGOUT are actions: they navigate but leave the current highlight and the
     * history unchanged.
     */
    FEEDBACK(R.drawable.ic_mail_black_24, R.string.action_drawer_appeal, null, true),
    LOGOUT(R.drawable.ic_exit_black_24, R.string.action_drawer_logout, null, true),
    SETTINGS(R.drawable.ic_settings_black_24, R.string.action_drawer_settings),
    ;

    /**
     * Several constants share the same icon and title, for example SETTINGS_SHORT and SETTINGS, so
     * only the name tells them apart.
     */
    public final int iconResId;
    public final int titleRes;
    public final String fragmentParameter;
    /**
     * Package-private; NavigationPanel.onItemSelected reads it to skip highlighting and history.
     */
    final boolean action;

    /**
     * Plain destinations, with no fragment parameter and not an action.
     */
    ItemType(int iconResId, int titleRes) {
        this(iconResId, titleRes, null, false);
    }

    ItemType(int iconResId, int titleRes, String fragmentParameter, boolean action) {
        this.iconResId = iconResId;
        this.titleRes = titleRes;
        this.fragmentParameter = fragmentParameter;
        this.action = action;
    }

    /**
     * Default applicability; a constant overrides this to hide itself depending on settings, as
     * SHOW_NFC does.
     */
    public boolean isApplicable(Context ctx) { return true; }
}
