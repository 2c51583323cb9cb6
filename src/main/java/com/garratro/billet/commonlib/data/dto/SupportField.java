/*
 * Keeps support fields as ObjectBox entities and resolves user-facing values back to them.
 * findByValue scans the list returned by the store chain and matches a value against the name, the
 * id or any localized text. The public lookups build on it to return a localized name, the id, or
 * whether the field is the regular one. saveObsFields keeps only fields whose params set
 * used_in_obs to "1" and hands them to replaceAll through the store's runInTx call.
 */
package com.garratro.billet.commonlib.data.dto;

import android.text.TextUtils;

import com.garratro.billet.commonlib.App;

import io.objectbox.annotation.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Entity
public class SupportField {

    /**
     * Store key, distinct from id, which is the field's own string identifier matched by
     * findByValue.
     */
    long internalId;

    public String id;

    public String name;

    public Map<String, String> params;

    public Map<String, String> localizationMap;

    /**
     * value must not be null, since equals is called on it. The first entry in list order that
     * matches wins, and name and id are checked before that entry's localized texts.
     */
    private static SupportField findByValue(String value) {
        List<SupportField> all = App.getBoxStore()
            .boxFor(SupportField.class)
            .getAll();
        for (SupportField sub : all) {
            if (value.equals(sub.name) || value.equals(sub.id)) {
                return sub;
            } else {
                if (sub.localizationMap != null) {
                    for (String v : sub.localizationMap.values()) {
                        if (value.equals(v)) {
                            return sub;
                        }
                    }
                }
            }
        }
        return null;
    }

    public static String getLocalizedNameByValue(String value, String sysLang) {
        SupportField item = findByValue(value);
        return item == null ? null : item.getLocalizedName(sysLang);
    }

    public static String getIdByValue(String value) {
        SupportField item = findByValue(value);
        return item == null ? null : item.id;
    }

    /**
     * Example: a map of {"en": "Student"} with sysLang "ru" has no entry, so name is returned. An
     * empty string counts as missing too.
     */
    private String getLocalizedName(String sysLang) {
        if (localizationMap == null) {
            return name;
        }
        if (TextUtils.isEmpty(localizationMap.get(sysLang))) {
            return name;
        }
        return localizationMap.get(sysLang);
    }

    /**
     * Regular fields are inserted at index 0, so they come before all others. With several regular
     * fields, the last one seen ends up first.
     */
    public static List<String> getLocalizedNames(String sysLang) {
        List<SupportField> supports = App.getBoxStore()
            .boxFor(SupportField.class)
            .getAll();
        List<String> localizedNames = new ArrayList<>();
        for (SupportField subscriptionStub : supports) {
            if (subscriptionStub.isRegular()) {
                // Put at the top
                localizedNames.add(0, subscriptionStub.getLocalizedName(sysLang));
            } else {
                localizedNames.add(subscriptionStub.getLocalizedName(sysLang));
            }
        }
        return localizedNames;
    }

    private boolean isRegular() {
        // Locale.ROOT keeps the lowercase comparison independent of the device language.
        return this.name != null && name.toLowerCase(Locale.ROOT).equals("regular");
    }

    public static boolean isRegularByValue(String value) {
        SupportField item = findByValue(value);
        return item != null && item.isRegular();
    }

    private static void replaceAll(final List<SupportField> items) {
        App.getBoxStore()
            .boxFor(SupportField.class)
            .removeAll(); // remove all
        App.getBoxStore()
            .boxFor(SupportField.class)
            .put(items); // put
    }

    public static void saveObsFields(List<SupportField> supportFields) {
        // A null list returns before the store is touched, whereas an empty or fully filtered list
        // is still passed on.
        if (supportFields == null) {
            return;
        }
        // Should save only items with field "used_in_obs" equals "1"
        final List<SupportField> obsFields = new ArrayList<>();
        for (SupportField supportField : supportFields) {
            if (supportField.params != null &&
                "1".equals(supportField.params.get("used_in_obs"))) {
                obsFields.add(supportField);
            }
        }

        // replaceAll runs inside a lambda given to runInTx, with the filtered list captured as a final
        // local.
        App.getBoxStore()
            .runInTx(() -> replaceAll(obsFields));
    }
}
