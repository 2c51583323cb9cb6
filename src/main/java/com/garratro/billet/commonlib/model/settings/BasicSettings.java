/*
 * One layer of the client settings tree read from the bundled JSON: the base layer holds the
 * countries, each country its cities, and every layer may set any of the values. Unset values stay
 * null, so overrideBy can lay a country and a city over the base, each non-null value winning.
 * A city is picked in the UI by its selection name, which carries the English name that is stored.
 */
package com.garratro.billet.commonlib.model.settings;

import android.text.TextUtils;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;


/**
 * Every field is public and boxed, so Gson fills it by its exact name from the JSON, and a key
 * that is absent leaves the field null, which overrideBy reads as unset.
 */
public class BasicSettings {

    public String isoCode;
    public String nameEng;
    public String nameLocal;
    /**
     * overrideBy treats both lists like any other value, so a layer that sets a list replaces the
     * whole list instead of merging entries.
     */
    public List<BasicSettings> countries;
    public List<BasicSettings> cities;

    public String hostUrl;
    public String cityServerId;
    public String defaultCountry;
    public Double locationLat;
    public Double locationLng;
    /**
     * This whole map is replaced as one value by overrideBy, not merged key by key.
     */
    public Map<String, Object> mapSettings;

    public String menuContent;
    public String bottomMenuContent;
    public String menuFirstItem;
    public String licenseAssets;
    public String privacyPolicyUrl;
    public String feedbackMoreUrl;
    public String supportEmail;
    public String socialLinks;
    public Boolean socialLinksColored;
    public String demoUsers;
    public String appSignature;
    public String stationPrefix;
    public String transportTypes;
    public String routeColors;
    public String routeColorsOld;
    public String colorAccent;
    public String colorAccentNight;
    public String colorPrimaryDark;
    public String colorPrimaryDarkNight;
    public String[] qrPrefixes;

    public String transportCardMaskNumber;
    public String transportCardMaskCode;
    public String transportCardMaskChar;
    public String transportCardPredefinedCode;

    public Integer integrityProtection;
    public Integer integrityProtection1;
    public Integer integrityProtection2;
    public Integer minimalVersion;
    public Integer minimalVersionBlock;
    public Integer loginType;
    public Integer autoPassword;
    public Integer smsTimer;
    public Boolean smsTimerEnforce;
    public Integer validatePinRetries;
    public Boolean validatePinTimeout;
    public Integer maxTopupAmount;
    public Integer topupCode;
    public Integer checkoutTimeoutSec;
    public Boolean topUpRestricted;
    public Integer transportCardLimit;
    public Integer virtualCardLimit;
    public Integer addTransportErrorLimit;
    public Integer tagNumberScanMode;
    public Integer qrReceiptBarWidth;
    public Integer countOfFakePoint;
    public Integer distanceBetweenFakePoints;
    public Integer payment3dsSeconds;
    public Integer override_external_ENR_OBS_NO_SEATS;
    public Float scaleQrPay;

    public Boolean allowCursorAccess;
    public Boolean allowDeleteAccount;
    public Boolean allowDeleteBank;
    public Boolean allowDeleteTransport;
    public Boolean allowDeleteVirtual;
    public Boolean allowEmailOtp;
    public Boolean allowFundsTransfer;
    public Boolean allowHtmlReceipt;
    public Boolean allowInstantNfc;
    public Boolean allowMojaCard;
    public Boolean allowNfcPayForQrCard;
    public Boolean allowNfcPayTransport;
    public Boolean allowNfcPayVirtual;
    public Boolean allowPathFind;
    public Boolean allowPayCode;
    public Boolean allowPdfReceipt;
    public Boolean allowQrPayForQrCard;
    public Boolean allowQrPayTransport;
    public Boolean allowQrPayVirtual;
    public Boolean allowQrReceipt;
    public Boolean allowSkipPin;
    public Boolean allowTransportCheckBalance;
    public Boolean allowWalkDirections;
    public Boolean changeContactDetailsCodeEnabled;
    public Boolean checkTamperedDevice;
    public Boolean codeWasSentEnabled;
    public Boolean createPinCheck;
    public Boolean credentialsSafeMode;
    public Boolean dialogMessages;
    public Boolean disablePayFromEmpty;
    public Boolean disablePaymentSystemSelectHyperPay;
    public Boolean extendedEvents;
    public Boolean hideAddAccount;
    public Boolean hideAddBank;
    public Boolean hideAddTransport;
    public Boolean hideBlockTransport;
    public Boolean hideRegister;
    public Boolean hideTicketStore;
    public Boolean hideTripChart;
    public Boolean maskAppThumbnail;
    public Boolean require3DS;
    public Boolean requireUpdateCity;
    public Boolean sessionsEnabled;
    public Boolean showBannerForFragmentMain;
    public Boolean showTagBalanceInfo;
    public Boolean hideAccountInfo;
    public Boolean accountsOptional;
    public Boolean tmpYemenWithdrawCutCode;
    public Boolean usePutDelete;

    /**
     * JSON keys with no matching field are ignored, and missing keys leave their fields null.
     */
    public static BasicSettings create(String json) {
        return new Gson().fromJson(json, BasicSettings.class);
    }

    /**
     * Copies every value that other sets over this one and returns this, so that layers chain.
     */
    public BasicSettings overrideBy(BasicSettings other) {
        // A null layer changes nothing, so callers can pass a lookup result that found no country
        // or city.
        if (other == null) {
            return this;
        }
        // getDeclaredFields walks only this class's own fields, so every settings value must be
        // declared here to take part in layering.
        for (Field field : BasicSettings.class.getDeclaredFields()) {
            // Static fields belong to the class rather than to one layer, so copying them between
            // layers would have no meaning.
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = field.get(other);
                // Only null counts as unset, so a Boolean FALSE or an Integer 0 still wins. If the
                // base has allowSkipPin TRUE and the city has FALSE, the result is FALSE. If the
                // city leaves it null, TRUE stays. A layer cannot clear a value back to null.
                if (value != null) {
                    field.set(this, value);
                }
            } catch (IllegalAccessException e) {
                // The checked reflection exception is rethrown unchecked, so callers need not
                // declare it.
                throw new IllegalStateException(e);
            }
        }
        // The receiver itself is changed in place, so base.overrideBy(country).overrideBy(city)
        // leaves the merged values in base.
        return this;
    }

    public BasicSettings getCountry(String code) {
        if (countries == null || code == null) {
            return null;
        }
        for (BasicSettings country : countries) {
            // The match ignores case and the first match wins. A country with a null isoCode never
            // matches.
            if (code.equalsIgnoreCase(country.isoCode)) {
                return country;
            }
        }
        return null;
    }

    public BasicSettings getCity(String nameEn) {
        if (cities == null || nameEn == null) {
            return null;
        }
        for (BasicSettings city : cities) {
            // Unlike getCountry, this match is case-sensitive and must be exact. Callers holding a
            // selection name should pass it through getNameEnFromSelection first.
            if (nameEn.equals(city.nameEng)) {
                return city;
            }
        }
        return null;
    }

    /**
     * "Local (English)" when the two names differ, else the English name alone.
     */
    public String getSelectionName() {
        // An empty local name, or one equal to the English name, gives the English name alone,
        // which may be null.
        if (TextUtils.isEmpty(nameLocal) || nameLocal.equals(nameEng)) {
            return nameEng;
        }
        return nameLocal + " (" + nameEng + ")";
    }

    /**
     * The English name inside a selection name; a plain English name comes back unchanged.
     */
    public static String getNameEnFromSelection(String selectionName) {
        if (TextUtils.isEmpty(selectionName)) {
            return null;
        }
        // lastIndexOf splits at the final " (", so a local name that itself holds parentheses
        // still yields the English part.
        int open = selectionName.lastIndexOf(" (");
        if (open >= 0 && selectionName.endsWith(")")) {
            // open + 2 skips " (" and length() - 1 drops the closing ")". For "جدة (Jeddah)", open
            // is 3, so substring(5, 11) gives "Jeddah".
            return selectionName.substring(open + 2, selectionName.length() - 1);
        }
        // Text without the parenthesised form is taken as the English name itself, which
        // round-trips getSelectionName when both names match.
        return selectionName;
    }
}
