/*
 * Holds the app's client settings as one lazily created singleton, built from a JSON raw resource
 * into base settings and then narrowed into active settings for the country and city the user
 * picked. init must run first, because the constructor and the private-mode shared preferences
 * both read the stored context. selectCity layers base, country and city settings into
 * activeSettings, and stores the choice so that restoreSelection can rebuild it on the next start.
 * reloadCityConfigs merges stored per-city JSON into the base tree. The getters mostly turn absent
 * (null) values into fixed defaults or clamp them to a range.
 */
package com.garratro.billet.commonlib.model.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.ResourceIds;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.CityConfig;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.Triplet;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import prefs.Prefs;

public final class SettingsManager {

    /**
     * Set only by init; the weak reference means isInitialized turns false once the context is
     * collected.
     */
    private static WeakReference<Context> appContextRef = null;
    private static SettingsManager instance = null;
    /**
     * Read by the colour getters to choose night variants; it changes only when init is called
     * again.
     */
    private static boolean nightMode = false;
    private static SharedPreferences prefs;

    /**
     * Created on first use and reused afterwards, so init must have stored a context before any
     * preference access, including the static clearSelection.
     */
    private static SharedPreferences sharedPrefs() {
        if (prefs == null) {
            prefs = appContextRef.get().getSharedPreferences("client_settings", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Tree parsed from the raw resource, holding countries and their cities; reloadCityConfigs can
     * add to it.
     */
    private BasicSettings baseSettings = null;
    /**
     * Points at the same object as baseSettings until selectCity builds a fresh merged copy;
     * almost every getter reads this one.
     */
    private BasicSettings activeSettings;
    /**
     * Both stay null until selectCity runs, so callers of getCurrencyCode and getLocale must
     * handle null before a selection.
     */
    private String currencyCode = null;
    private Locale locale = null;
    private String[] transportTypeCache = null;
    private MapConfig mapConfig;

    /**
     * Built once from activeSettings.routeColors and rebuilt after each selectCity.
     */
    private Map<String, Integer> routeColorCache;

    /**
     * Throws unless init was called. The order matters: settings are parsed before any selection
     * is applied, and activeSettings starts as baseSettings so that restoreSelection has something
     * to fall back on when nothing was stored.
     */
    private SettingsManager() {
        if (appContextRef == null) {
            throw new IllegalStateException(SettingsManager.class.getSimpleName() + " must be initialized with init()");
        }
        String json = AppUtils.readRawResource(appContextRef.get(), ResourceIds.clientSettingsRes);
        parseSettings(json);
        activeSettings = baseSettings;
        // One-time migration guarded by the skipConvertToEn flag: the stored city value is passed
        // through getNameEnFromSelection and written back (empty when that gives null), then the
        // flag is set so this runs only once per install.
        if (!sharedPrefs().getBoolean("skipConvertToEn", false)) {
            final Pair<String, String> sc = getSelectedCountryAndCity();
            String nameEn = BasicSettings.getNameEnFromSelection(sc.second);
            if (nameEn == null) {
                nameEn = "";
            }
            sharedPrefs().edit().putString("selectedCityName", nameEn).apply();
            sharedPrefs().edit().putBoolean("skipConvertToEn", true).apply();
        }
        // Applies the stored country and city if they still exist; otherwise activeSettings stays
        // equal to baseSettings.
        restoreSelection();
    }

    private void parseSettings(final String jsonString) {
        // A missing or empty resource fails hard here, since no getter can work without
        // baseSettings.
        if (TextUtils.isEmpty(jsonString))
            throw new RuntimeException("Empty json string.");

        baseSettings = BasicSettings.create(jsonString);
    }

    /**
     * Clears only the stored values; activeSettings in memory keeps the current selection until
     * selectCity runs.
     */
    public static void clearSelection() {
        sharedPrefs().edit().putString("selectedCountryCode", "").apply();
        sharedPrefs().edit().putString("selectedCityName", "").apply();
    }

    /**
     * Expects transportTypes as at least three non-empty names split on ";" in the order bus,
     * trolleybus, tram, which isBusType, isTrolleybusType and isTramType index as 0, 1 and 2.
     * "a;b" (two entries) or "a;;b" (an empty middle entry) falls back to the default list.
     * "a;b;c;" is accepted because split drops trailing empty strings. The result is cached until
     * the next selectCity.
     */
    private synchronized String[] getTransportTypes() {
        if (transportTypeCache != null) {
            return transportTypeCache;
        }
        final String[] def = { "bus", "trolleybus", "tram" };
        if (TextUtils.isEmpty(activeSettings.transportTypes)) {
            transportTypeCache = def;
            return transportTypeCache;
        }
        try {
            transportTypeCache = activeSettings.transportTypes.split(";");
            if (transportTypeCache.length < 3)
                throw new Exception();
            for (String type : transportTypeCache) {
                if (TextUtils.isEmpty(type))
                    throw new Exception();
            }
        }catch (Exception e) {
            transportTypeCache = def;
        }
        return transportTypeCache;
    }

    /**
     * Not synchronized; the first call triggers the constructor, which needs init to have run.
     */
    public static SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    public static void init(final Context context, boolean nightModeOn) {
        appContextRef = new WeakReference(context);
        nightMode  = nightModeOn;
    }

    public static boolean isInitialized() {
        return appContextRef != null && appContextRef.get() != null;
    }

    /**
     * A host override enabled in Prefs takes precedence over the configured URL; otherwise the
     * city-level value from activeSettings is used.
     */
    public String getHostUrl() {
        if (Prefs.getBoolean("overrideHostEnable")) {
            return Prefs.getString("overrideHostUrl");
        }

        return activeSettings.hostUrl;
    }

    public boolean isAllowPayCode() {
        return activeSettings.allowPayCode != null && activeSettings.allowPayCode;
    }

    /**
     * Unlike getHostUrl, this prefers the base-level host over the selected city's host and falls
     * back to the active one only when the base value is null.
     */
    public String getEffectiveHostUrl() {
        if (Prefs.getBoolean("overrideHostEnable")) {
            return Prefs.getString("overrideHostUrl");
        }

        if (baseSettings.hostUrl != null) return baseSettings.hostUrl;
        return activeSettings.hostUrl;
    }

    public boolean isAllowPdfReceipt() {
        return activeSettings.allowPdfReceipt != null && activeSettings.allowPdfReceipt;
    }

    public LatLng getLocation() {
        return new LatLng(activeSettings.locationLat, activeSettings.locationLng);
    }

    public boolean isAllowQrPayForQrCard() {
        return activeSettings != null && activeSettings.allowQrPayForQrCard != null && activeSettings.allowQrPayForQrCard;
    }

    /**
     * Parses entries split on ";", each split on "," into three non-empty parts whose second part
     * is exactly two characters, e.g. "a,en,c" gives Triplet(a, en, c). Any bad entry discards the
     * whole list: an empty part, a two-part entry (triple[2] throws and the catch handles it) or a
     * null licenseAssets all return an empty list.
     */
    public List<Triplet<String, String, String>> getLicenseAssets() {
        List<Triplet<String, String, String>> list = new LinkedList<>();
        try {
            final String[] license_Assets = activeSettings.licenseAssets.split(";");
            for (String pair : license_Assets) {
                String[] triple = pair.split(",");
                for(String param : triple)
                    if (TextUtils.isEmpty(param))
                        throw new Exception("Empty param in triple: " + pair);
                if (triple[1].length() != 2)
                    throw new Exception("Invalid language code: " + triple[1]);
                list.add(Triplet.of(triple[0], triple[1], triple[2]));
            }
        }catch (Exception e) {
            list = new LinkedList<>(); // clear partial result
        }
        return list;
    }

    public boolean isAllowQrPayTransport() {
        return activeSettings.allowQrPayTransport != null && activeSettings.allowQrPayTransport;
    }

    public int getLoginType() {
        // An absent loginType maps to 0.
        if (activeSettings.loginType == null) return 0;
        return activeSettings.loginType;
    }

    public boolean isAllowQrPayVirtual() {
        return activeSettings.allowQrPayVirtual != null && activeSettings.allowQrPayVirtual;
    }

    /**
     * Created on first call from the mapSettings active at that moment and kept until the next
     * selectCity; a null
     * activeSettings passes null through to MapConfig.
     */
    public MapConfig getMapConfig() {
        if (mapConfig == null)
            mapConfig = new MapConfig(activeSettings == null ? null : activeSettings.mapSettings);
        return mapConfig;
    }

    /**
     * The map layers shown at start (buses, routes and their labels): the map section read as
     * layer switches.
     */
    public MapConfig getMapLayers() {
        return getMapConfig();
    }

    public boolean isAllowQrReceipt() {
        return activeSettings.allowQrReceipt != null && activeSettings.allowQrReceipt;
    }

    /**
     * Null means no limit, expressed as Integer.MAX_VALUE; the card limits and error limit below
     * follow the same rule.
     */
    public int getMaxTopupAmount() {
        return activeSettings.maxTopupAmount != null ? activeSettings.maxTopupAmount : Integer.MAX_VALUE;
    }

    /**
     * True only when the array exists and its first element is non-empty; later elements are not
     * checked.
     */
    public boolean hasQrPrefixes() {
        return activeSettings.qrPrefixes != null && activeSettings.qrPrefixes.length > 0 && !TextUtils.isEmpty(activeSettings.qrPrefixes[0]);
    }

    public String getMenuContent() {
        if (activeSettings != null && activeSettings.menuContent != null) {
            return activeSettings.menuContent;
        } else {
            return "";
        }
    }

    public boolean isAllowSkipPin() {
        return activeSettings != null && activeSettings.allowSkipPin != null && activeSettings.allowSkipPin;
    }

    public int getMinimalVersion() {
        if (activeSettings != null && activeSettings.minimalVersion != null) {
            return activeSettings.minimalVersion;
        } else {
            return 0;
        }
    }

    public boolean isAllowTransportCheckBalance() {
        return activeSettings.allowTransportCheckBalance != null && activeSettings.allowTransportCheckBalance;
    }

    public int getMinimalVersionBlock() {
        if (activeSettings != null && activeSettings.minimalVersionBlock != null) {
            return activeSettings.minimalVersionBlock;
        } else {
            return 0;
        }
    }

    public boolean isChangeContactDetailsCodeEnabled() {
        return activeSettings != null && activeSettings.changeContactDetailsCodeEnabled != null && activeSettings.changeContactDetailsCodeEnabled;
    }

    public Integer getOverrideExternalEnrObsNoSeats() {
        return activeSettings == null ? null : activeSettings.override_external_ENR_OBS_NO_SEATS;
    }

    public boolean isCheckTamperedDevice() {
        return activeSettings != null && activeSettings.checkTamperedDevice != null && activeSettings.checkTamperedDevice;
    }

    public String getCardNumberTemplate() {
        return "#### #### #### ####";
    }

    public boolean isCodeWasSentEnabled() {
        return activeSettings != null && activeSettings.codeWasSentEnabled != null && activeSettings.codeWasSentEnabled;
    }

    public String getMaskChar() {
        return "#";
    }

    public boolean isCreatePinCheck() {
        return activeSettings != null && activeSettings.createPinCheck != null && activeSettings.createPinCheck;
    }

    public Integer getPayment3dsSeconds() {
        return activeSettings == null ? null : activeSettings.payment3dsSeconds;
    }

    /**
     * Reads baseSettings rather than activeSettings, so a country or city layer cannot change this
     * flag.
     */
    public boolean isCredentialsSafeMode() {
        return baseSettings != null && baseSettings.credentialsSafeMode != null && baseSettings.credentialsSafeMode;
    }

    public boolean isDialogMessages() {
        return activeSettings != null && activeSettings.dialogMessages != null && activeSettings.dialogMessages;
    }

    /**
     * Checks the active value first and then the base value; before any selection both refer to
     * the same object.
     */
    public String getPrivacyPolicyUrl() {
        if (activeSettings != null && activeSettings.privacyPolicyUrl != null) {
            return activeSettings.privacyPolicyUrl;
        }
        if (baseSettings != null && baseSettings.privacyPolicyUrl != null) {
            return baseSettings.privacyPolicyUrl;
        }
        return null;
    }

    public boolean isDisablePayFromEmpty() {
        return activeSettings != null && activeSettings.disablePayFromEmpty != null && activeSettings.disablePayFromEmpty;
    }

    public String[] getQrPrefixes() {
        return activeSettings.qrPrefixes;
    }

    public boolean isDisablePaymentSystemSelectHyperPay() {
        return activeSettings != null && activeSettings.disablePaymentSystemSelectHyperPay != null && activeSettings.disablePaymentSystemSelectHyperPay;
    }

    /**
     * Accepts 0..256 inclusive; null or out-of-range values give 16, e.g. 300 becomes 16.
     */
    public int getQrReceiptBarWidth() {
        if (activeSettings != null && activeSettings.qrReceiptBarWidth != null && (activeSettings.qrReceiptBarWidth >= 0 && activeSettings.qrReceiptBarWidth <=256)) {
            return activeSettings.qrReceiptBarWidth;
        }

        return 16;
    }

    public boolean isExtendedEvents() {
        return activeSettings.extendedEvents != null && activeSettings.extendedEvents;
    }

    /**
     * Accepted values are 0, 1 and 2; anything else, or null, gives 0. The two numbered variants
     * below use the same rule.
     */
    public int getIntegrityProtection() {
        if (activeSettings != null && activeSettings.integrityProtection != null && (activeSettings.integrityProtection >= 0 && activeSettings.integrityProtection <=2)) {
            return activeSettings.integrityProtection;
        }

        return 0;
    }

    public boolean isHideAddAccount() {
        return activeSettings != null && activeSettings.hideAddAccount != null && activeSettings.hideAddAccount;
    }

    /** Cards can be listed when the accounts could not be loaded (default: accounts are required). */
    public boolean isAccountsOptional() {
        return activeSettings != null && activeSettings.accountsOptional != null && activeSettings.accountsOptional;
    }

    public int getIntegrityProtection1() {
        if (activeSettings != null && activeSettings.integrityProtection1 != null && (activeSettings.integrityProtection1 >= 0 && activeSettings.integrityProtection1 <=2)) {
            return activeSettings.integrityProtection1;
        }

        return 0;
    }

    public boolean isHideAddBank() {
        return activeSettings != null && activeSettings.hideAddBank != null && activeSettings.hideAddBank;
    }

    public int getIntegrityProtection2() {
        if (activeSettings != null && activeSettings.integrityProtection2 != null && (activeSettings.integrityProtection2 >= 0 && activeSettings.integrityProtection2 <=2)) {
            return activeSettings.integrityProtection2;
        }

        return 0;
    }

    public boolean isHideAddTransport() {
        return activeSettings.hideAddTransport != null && activeSettings.hideAddTransport;
    }

    /**
     * Expects routeColors shaped like "12:#ff0000;7:#00ff00", giving a map from route "12" to the
     * red colour int. Entries that lack exactly one ":", have an empty side or hold a colour that
     * Color.parseColor rejects are skipped silently. When routeColors is empty the method returns
     * null, but the empty map stays cached, so later calls also return null.
     */
    public Integer getRouteColor(String route) {
        if (routeColorCache == null) {
            routeColorCache = new HashMap<>();
            String routeColors = "";
            if (activeSettings != null) {
                routeColors = activeSettings.routeColors;
            }
            if (routeColors == null || "".equals(routeColors)) return null;
            String[] routes = routeColors.split(";");
            for (String route_color : routes) {
                String[] split = route_color.split(":");
                if (split.length == 2 && !TextUtils.isEmpty(split[0]) && !TextUtils.isEmpty(split[1])) {
                    try {
                        final int color = Color.parseColor(split[1]);
                        routeColorCache.put(split[0], color);
                    }catch (Exception ignored) {
                    }
                }
            }
        }
        return routeColorCache.get(route);
    }

    public boolean isHideBlockTransport() {
        return activeSettings.hideBlockTransport != null && activeSettings.hideBlockTransport;
    }

    /**
     * Parses a ";"-separated list of colours; a single unparseable entry replaces the whole result
     * with a one-element array holding the accent colour.
     */
    public int[] getRouteColorsOld() {
        String routeColors = activeSettings.routeColorsOld;
        if (TextUtils.isEmpty(routeColors)) {
            return new int[] { getAccentColor() }; // default
        } else {
            try {
                String[] pairs = routeColors.split(";");
                int[] colorsResult = new int[pairs.length];
                for (int i = 0; i < pairs.length; i++) {
                    colorsResult[i] = Color.parseColor(pairs[i]);
                }
                return colorsResult;
            }catch (Exception e) {
                return new int[] { getAccentColor() }; // default
            }
        }
    }

    public boolean isHideRegister() {
        return activeSettings != null && activeSettings.hideRegister != null && activeSettings.hideRegister;
    }

    public float getScaleQrPay() {
        return activeSettings.scaleQrPay == null ? 1f : activeSettings.scaleQrPay;
    }

    public boolean isHideTicketStore() {
        return activeSettings.hideTicketStore != null && activeSettings.hideTicketStore;
    }

    /**
     * Empty stored strings become null, so callers can test either value with a plain null check.
     */
    public Pair<String, String> getSelectedCountryAndCity() {
        final String c = sharedPrefs().getString("selectedCountryCode", "");
        final String city = sharedPrefs().getString("selectedCityName", "");
        return Pair.create(TextUtils.isEmpty(c) ? null : c, TextUtils.isEmpty(city) ? null : city);
    }

    public boolean isHideTripChart() {
        return activeSettings != null && activeSettings.hideTripChart != null && activeSettings.hideTripChart;
    }

    /**
     * Values must lie in 16..300; null or anything outside falls back to 60, e.g. 15 gives 60 and
     * 300 is kept.
     */
    public int getSmsTimer() {
        int smsTimerRes = 60;
        if (activeSettings != null && activeSettings.smsTimer != null) {
            smsTimerRes = activeSettings.smsTimer;
        }

        if (smsTimerRes <= 15 || smsTimerRes >= 301)
            smsTimerRes = 60;

        return smsTimerRes;
    }

    public boolean isMaskAppThumbnail() {
        return activeSettings != null && activeSettings.maskAppThumbnail != null && activeSettings.maskAppThumbnail;
    }

    public boolean isAllowWalkDirections() {
        return activeSettings != null && activeSettings.allowWalkDirections != null && activeSettings.allowWalkDirections;
    }

    public String getSocialLinks() {
        return activeSettings == null ? null : activeSettings.socialLinks;
    }

    public boolean isRequire3DS() {
        return activeSettings.require3DS != null && activeSettings.require3DS;
    }

    /**
     * For each CityConfig in the box store, finds or creates the country in baseSettings and finds
     * or creates the city. It then applies the parsed configJson onto the city and appends the
     * city only if it was new. After an audit log of the count and the country-city pairs,
     * restoreSelection rebuilds activeSettings so that the merged values take effect, and its
     * result is returned.
     */
    public boolean reloadCityConfigs() {
        List<String> logs = new ArrayList<>();
        Gson gson = new Gson();
        List<CityConfig> configList = App.getBoxStore().boxFor(CityConfig.class).getAll();
        logs.add("append city configs:" + configList.size());
        for (CityConfig conf : configList) {
            BasicSettings country = baseSettings.getCountry(conf.countryCode);
            if (country == null) {
                country = new BasicSettings();
                country.isoCode = conf.countryCode;
                baseSettings.countries.add(country);
            }
            BasicSettings city = country.getCity(conf.cityNameEn);
            if (city == null) {
                city = new BasicSettings();
            }
            city.overrideBy(gson.fromJson(conf.configJson, BasicSettings.class));
            if (country.cities == null) {
                country.cities = new ArrayList<>();
            }
            // An existing city was already updated in place by overrideBy, so only a newly made
            // one needs adding.
            if (country.getCity(conf.cityNameEn) == null) {
                country.cities.add(city);
            }
            logs.add(conf.countryCode + "-" + conf.cityNameSelect);
        }
        AuditEvent.logEvent("log", String.join(", ", logs));
        return restoreSelection();
    }

    public String getStationPrefix() {
        return activeSettings.stationPrefix;
    }

    public boolean isRequireUpdateCity() {
        return (activeSettings != null && activeSettings.requireUpdateCity != null && activeSettings.requireUpdateCity);
    }

    /**
     * The current host is read before anything changes so that a host switch can be detected at
     * the end. activeSettings is rebuilt from a new empty object layered by overrideBy in the
     * order base, country, city. This keeps baseSettings itself unmodified.
     */
    public void selectCity(String countryCode, String selectionName) {
        String currentAuthUrl = getHostUrl();
        String cityNameEn = BasicSettings.getNameEnFromSelection(selectionName);
        sharedPrefs().edit().putString("selectedCountryCode", countryCode).apply();
        sharedPrefs().edit().putString("selectedCityName", cityNameEn == null ? "" : cityNameEn).apply();

        BasicSettings country = baseSettings.getCountry(countryCode);
        BasicSettings city = country == null ? null : country.getCity(cityNameEn);
        activeSettings = new BasicSettings().overrideBy(baseSettings);
        transportTypeCache = null;
        routeColorCache = null;
        mapConfig = null;
        if (country != null) {
            activeSettings.overrideBy(country);
            if (city != null) {
                activeSettings.overrideBy(city);
            }
        } else {
            // With no matching country only the ISO code is recorded, so every other value comes
            // from the base layer.
            activeSettings.isoCode = countryCode;
        }

        // Builds a locale with an empty language and only the country; Currency.getInstance throws
        // IllegalArgumentException for a country it cannot map, so countryCode must be a valid ISO
        // country code.
        locale = new Locale("", countryCode);
        currencyCode = Currency.getInstance(locale).getCurrencyCode();

        // The ISO code "PHP" is rewritten to "PhP" before being stored; every other code is kept
        // as returned.
        if ("PHP".equals(currencyCode)) {
            currencyCode = "PhP";
        }

        // When the effective host differs from before, an existing Retrofit client is cleared so
        // that the next request builds one against the new host.
        if (!TextUtils.equals(currentAuthUrl, getHostUrl()) && RetrofitClient.isInstanceCreated()) {
            RetrofitClient.getInstance().clearInstance();
        }
    }

    public String getSupportEmail() {
        return activeSettings.supportEmail;
    }

    public boolean isSessionsEnabled() {
        return activeSettings != null && activeSettings.sessionsEnabled != null && activeSettings.sessionsEnabled;
    }

    public int getTagNumberScanMode() {
        return activeSettings.tagNumberScanMode == null ? 0 : activeSettings.tagNumberScanMode;
    }

    public boolean isShowBannerForFragmentMain() {
        return activeSettings != null && activeSettings.showBannerForFragmentMain != null && activeSettings.showBannerForFragmentMain;
    }

    /**
     * True when QR virtual pay is allowed, or when NFC virtual pay is allowed and the integer
     * stored in Prefs under "s7" equals 2.
     */
    public boolean isVirtualPayAllowed() {
        return isAllowQrPayVirtual() ||
                (isAllowNfcPayVirtual() && Prefs.getInt("s7") == 2);
    }

    /**
     * An absent topupCode maps to -1 rather than 0.
     */
    public int getTopupCode() {
        return activeSettings.topupCode == null ? -1 : activeSettings.topupCode;
    }

    /** Seconds after which the HyperPay checkout is closed; null means no limit. */
    public Integer getCheckoutTimeoutSec() {
        return activeSettings == null ? null : activeSettings.checkoutTimeoutSec;
    }

    public boolean isTopUpRestricted() {
        return activeSettings != null && activeSettings.topUpRestricted != null && activeSettings.topUpRestricted;
    }

    public boolean isShowTagBalanceInfo() {
        return activeSettings != null && activeSettings.showTagBalanceInfo != null && activeSettings.showTagBalanceInfo;
    }

    public boolean isHideAccountInfo() {
        return activeSettings != null && activeSettings.hideAccountInfo != null && activeSettings.hideAccountInfo;
    }

    /**
     * True only when the base tree holds exactly one country with exactly one city and that city
     * passes isValidCity, which also writes the resolved coordinates into that city object.
     */
    public boolean hasSingleValidCity() {
        return baseSettings != null && baseSettings.countries != null &&
                baseSettings.countries.size() == 1 &&
                baseSettings.countries.get(0).cities != null &&
                baseSettings.countries.get(0).cities.size() == 1 &&
                isValidCity(baseSettings.countries.get(0), baseSettings.countries.get(0).cities.get(0));
    }

    public int getTransportCardLimit() {
        return activeSettings.transportCardLimit == null ? Integer.MAX_VALUE : activeSettings.transportCardLimit;
    }

    public boolean isSmsTimerEnforce() {
        return activeSettings != null && activeSettings.smsTimerEnforce != null && activeSettings.smsTimerEnforce;
    }

    public boolean isSocialLinksColored() {
        return activeSettings != null && activeSettings.socialLinksColored != null && activeSettings.socialLinksColored;
    }

    /**
     * Defaults to 5 retries when nothing is configured.
     */
    public int getValidatePinRetries() {
        if (activeSettings != null && activeSettings.validatePinRetries != null) {
            return activeSettings.validatePinRetries;
        } else {
            return 5;
        }
    }

    /**
     * demoUsers is a ","-separated list, and a match works in either direction by substring. With
     * "demo1,,test", the user "demo" matches because "demo1" contains it, and "test99" matches
     * because it contains "test"; the empty entry is skipped. An empty userName is never a demo
     * user.
     */
    public boolean isDemoUser(final String userName) {
        if (TextUtils.isEmpty(userName))
            return false;
        if (activeSettings != null && activeSettings.demoUsers != null) {
            final String[] accounts = activeSettings.demoUsers.split(",");
            for (String account : accounts) {
                if (TextUtils.isEmpty(account))
                    continue;
                if (account.contains(userName) || userName.contains(account))
                    return true;
            }
        }
        return false;
    }

    public int getAddTransportErrorLimit() {
        return activeSettings.addTransportErrorLimit == null ? Integer.MAX_VALUE : activeSettings.addTransportErrorLimit;
    }

    public int getVirtualCardLimit() {
        return activeSettings.virtualCardLimit == null ? Integer.MAX_VALUE : activeSettings.virtualCardLimit;
    }

    /**
     * Compares against the first configured transport type; see getTransportTypes for the fallback
     * list.
     */
    public boolean isBusType(final String type) {
        return getTransportTypes()[0].equals(type);
    }

    public String getAppSignature() {
        if (activeSettings != null && activeSettings.appSignature != null) {
            return activeSettings.appSignature;
        } else {
            return "";
        }
    }

    /**
     * Matches the exact English name across every country in baseSettings, ignoring the current
     * selection.
     */
    public boolean hasCityNamed(final String name) {
        if (baseSettings != null && baseSettings.countries != null) {
            for (BasicSettings c : baseSettings.countries) {
                if (c.cities == null) continue;
                for (BasicSettings city : c.cities) {
                    if (city.nameEng != null && city.nameEng.equals(name)) return true;
                }
            }
        }
        return false;
    }

    public boolean isTramType(final String type) {
        return getTransportTypes()[2].equals(type);
    }

    public int getAutoPassword() {
        return activeSettings.autoPassword == null ? 0 : activeSettings.autoPassword;
    }

    public boolean isTrolleybusType(final String type) {
        return getTransportTypes()[1].equals(type);
    }

    public String getBottomMenuContent() {
        if (activeSettings != null && activeSettings.bottomMenuContent != null) {
            return activeSettings.bottomMenuContent;
        } else {
            return "";
        }
    }

    /**
     * Unlike the other flags, an absent value means true.
     */
    public boolean isUsePutDelete() {
        if (activeSettings != null && activeSettings.usePutDelete != null) {
            return activeSettings.usePutDelete;
        } else {
            return true;
        }
    }

    public CardMask getCardMask() {
        return CardMask.create(
                activeSettings.transportCardMaskNumber,
                activeSettings.transportCardMaskCode,
                activeSettings.transportCardMaskChar,
                activeSettings.transportCardPredefinedCode
        );
    }

    public boolean isAllowCursorAccess() {
            return activeSettings != null && activeSettings.allowCursorAccess != null && activeSettings.allowCursorAccess;
    }

    /**
     * Merges base, country and city into a temporary object to resolve inherited values, then
     * copies the resolved coordinates back into the city object c, so calling this changes c. The
     * city needs its own local and English names, while the host URL and coordinates may come from
     * any layer.
     */
    public boolean isValidCity(final BasicSettings country, final BasicSettings c) {
        final BasicSettings s = new BasicSettings();
        s.overrideBy(baseSettings);
        s.overrideBy(country);
        s.overrideBy(c);
        c.locationLat = s.locationLat;
        c.locationLng = s.locationLng;
        return !TextUtils.isEmpty(c.nameLocal) &&
                !TextUtils.isEmpty(c.nameEng) &&
                !TextUtils.isEmpty(s.hostUrl) &&
                s.locationLat != null &&
                s.locationLng != null;
    }

    /**
     * Returns null rather than an empty list when the country is unknown or has no cities;
     * otherwise it returns the cities' selection names sorted alphabetically.
     */
    public List<String> getCityNames(final String countryCode) {
        final BasicSettings country = baseSettings.getCountry(countryCode);
        if (country == null || country.cities == null || country.cities.size() == 0) {
            return null;
        }
        final List<String> list = new ArrayList<>();
        for(final BasicSettings city : country.cities) {
            list.add(city.getSelectionName());
        }
        Collections.sort(list);
        return list;
    }

    public boolean isAllowDeleteAccount() {
        return activeSettings != null && activeSettings.allowDeleteAccount != null && activeSettings.allowDeleteAccount;
    }

    public boolean isValidatePinTimeout() {
        return activeSettings != null && activeSettings.validatePinTimeout != null && activeSettings.validatePinTimeout;
    }

    public String getCityNameEnFromSelection(String selectionName) {
        return BasicSettings.getNameEnFromSelection(selectionName);
    }

    public boolean isAllowDeleteBank() {
        return activeSettings.allowDeleteBank != null && activeSettings.allowDeleteBank;
    }

    public boolean isTmpYemenWithdrawCutCode() {
        return (activeSettings != null && activeSettings.tmpYemenWithdrawCutCode != null && activeSettings.tmpYemenWithdrawCutCode);
    }

    public String getCityServerId() {
        return activeSettings.cityServerId;
    }

    public boolean isAllowDeleteTransport() {
        return activeSettings.allowDeleteTransport != null && activeSettings.allowDeleteTransport;
    }

    /**
     * Returns false with activeSettings unchanged when no country is stored, or when a stored city
     * is no longer in that country. A country stored without a city still selects the country
     * alone.
     */
    public boolean restoreSelection() {
        final Pair<String, String> sc = getSelectedCountryAndCity();
        if (TextUtils.isEmpty(sc.first)) {
            return false;
        }
        if (sc.second != null) {
            BasicSettings s = baseSettings.getCountry(sc.first);
            if (s == null || s.getCity(sc.second) == null) {
                return false;
            }
        }
        selectCity(sc.first, sc.second);
        return true;
    }

    /**
     * The night colour is used only when night mode is on and that value is non-empty; otherwise
     * the day colour is used, and an unparseable value falls back to the grey default instead of
     * throwing.
     */
    public int getAccentColor() {
        final String def = "#a0a0a0";
        String color = def;
        if (nightMode && !TextUtils.isEmpty(activeSettings.colorAccentNight)) {
            color = activeSettings.colorAccentNight;
        } else if (!TextUtils.isEmpty(activeSettings.colorAccent)) {
            color = activeSettings.colorAccent;
        }

        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return Color.parseColor(def);
        }
    }

    public boolean isAllowDeleteVirtual() {
        return activeSettings.allowDeleteVirtual != null && activeSettings.allowDeleteVirtual;
    }

    /**
     * Selects through the city's selection name, the same form that selectCity converts back to
     * the English name.
     */
    public boolean autoSelectSingleCity() {
        if (hasSingleValidCity()) {
            selectCity(baseSettings.countries.get(0).isoCode, baseSettings.countries.get(0).cities.get(0).getSelectionName());
            return true;
        }
        return false;
    }

    /**
     * Same fallback order as getAccentColor, with a darker grey default.
     */
    public int getPrimaryDarkColor() {
        final String def = "#808080";
        String color = def;
        if (nightMode && !TextUtils.isEmpty(activeSettings.colorPrimaryDarkNight)) {
            color = activeSettings.colorPrimaryDarkNight;
        } else if (!TextUtils.isEmpty(activeSettings.colorPrimaryDark)) {
            color = activeSettings.colorPrimaryDark;
        }
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            return Color.parseColor(def);
        }
    }

    public boolean isAllowEmailOtp() {
        return activeSettings != null && activeSettings.allowEmailOtp != null && activeSettings.allowEmailOtp;
    }

    /**
     * Defaults to 5 when not configured; getDistanceBetweenFakePoints below defaults to 30.
     */
    public int getCountOfFakePoint() {
        if (activeSettings != null && activeSettings.countOfFakePoint != null) {
            return activeSettings.countOfFakePoint;
        }

        return 5;
    }

    public boolean isAllowFundsTransfer() {
        return activeSettings.allowFundsTransfer != null && activeSettings.allowFundsTransfer;
    }

    /**
     * Serializes the current merged settings, or returns null before any exist.
     */
    public String toJson() {
        final Gson gson = new GsonBuilder().setPrettyPrinting().create();
        if (activeSettings == null) return null;
        return gson.toJson(activeSettings);
    }

    public boolean isAllowHtmlReceipt() {
        return activeSettings.allowHtmlReceipt != null && activeSettings.allowHtmlReceipt;
    }

    public String getDefaultCountry() {
        return activeSettings.defaultCountry;
    }

    /**
     * Requires both the configured flag and the Prefs value "s7" equal to 2, the same check used
     * by isVirtualPayAllowed.
     */
    public boolean isAllowInstantNfc() {
        return activeSettings.allowInstantNfc != null && activeSettings.allowInstantNfc && Prefs.getInt("s7") == 2;
    }

    /**
     * Holds the code set by selectCity, after the "PHP" rewrite, or null before any selection.
     */
    public String getCurrencyCode() {
        return currencyCode;
    }

    public boolean isAllowMojaCard() {
        return activeSettings.allowMojaCard != null && activeSettings.allowMojaCard;
    }

    public Locale getLocale() {
        return locale;
    }

    public boolean isAllowNfcPayForQrCard() {
        return activeSettings != null && activeSettings.allowNfcPayForQrCard != null && activeSettings.allowNfcPayForQrCard;
    }

    public int getDistanceBetweenFakePoints() {
        if (activeSettings != null && activeSettings.distanceBetweenFakePoints != null) {
            return activeSettings.distanceBetweenFakePoints;
        }

        return 30;
    }

    public boolean isAllowNfcPayTransport() {
        return activeSettings.allowNfcPayTransport != null && activeSettings.allowNfcPayTransport;
    }

    /**
     * An unset URL becomes an empty string rather than null, as with the menu content getters.
     */
    public String getFeedbackMoreUrl() {
        if (activeSettings != null && activeSettings.feedbackMoreUrl != null) {
            return activeSettings.feedbackMoreUrl;
        } else {
            return "";
        }
    }

    public boolean isAllowNfcPayVirtual() {
        return activeSettings.allowNfcPayVirtual != null && activeSettings.allowNfcPayVirtual;
    }

    public String getMenuFirstItem() {
        if (activeSettings != null && activeSettings.menuFirstItem != null) {
            return activeSettings.menuFirstItem;
        } else {
            return "";
        }
    }

    public boolean isAllowPathFind() {
        return activeSettings.allowPathFind != null && activeSettings.allowPathFind;
    }
}
