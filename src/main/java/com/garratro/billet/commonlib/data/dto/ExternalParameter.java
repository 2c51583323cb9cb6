/*
 * A train-sales parameter the server hands out as a key and value (with its type and a
 * localization map), kept in ObjectBox. storeLoaded replaces the stored set with a fresh response;
 * the static readers look one key up in the store and fall back to a default when it is missing
 * or unreadable.
 */
package com.garratro.billet.commonlib.data.dto;

import com.garratro.billet.commonlib.App;

import io.objectbox.Box;
import io.objectbox.annotation.Entity;

import java.util.List;
import java.util.Map;

@Entity
public class ExternalParameter {

    /**
     * Cap on the passengers of one order.
     */
    public static final String KEY_MAX_PASSENGERS = "MAX_PASSENGERS";

    /**
     * Whether trips without free seats may still be sold.
     */
    public static final String KEY_ALLOW_NO_SEATS = "ALLOW_NO_SEATS";

    /**
     * Whether seats are only assigned automatically.
     */
    public static final String KEY_ONLY_AUTO_SEATS = "ONLY_AUTO_SEATS";

    /**
     * Store key, independent of the server id.
     */
    public long localId;

    public String serverId;

    public String key;

    public String value;

    public String type;

    public Map<String, String> localizationMap;

    public ExternalParameter() {
    }

    /**
     * Replaces every stored parameter with the given list; a null list only clears the store.
     */
    public static void storeLoaded(List<ExternalParameter> parameters) {
        Box<ExternalParameter> box = App.getBoxStore().boxFor(ExternalParameter.class);
        box.removeAll();
        if (parameters != null) {
            for (ExternalParameter p : parameters) {
                // Stored as new rows, whatever local id the response object carries.
                p.localId = 0;
            }
            box.put(parameters);
        }
    }

    /**
     * The stored value of the key, or null when the key is not stored.
     */
    private static String findValue(String key) {
        ExternalParameter p = App.getBoxStore().boxFor(ExternalParameter.class).query()
                .equal(ExternalParameterEntityInfo.keyProperty, key, io.objectbox.query.QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build().findFirst();
        return p != null ? p.value : null;
    }

    private static boolean getBoolean(String key) {
        String v = findValue(key);
        return v != null && ("true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim()));
    }

    public static long getMaxPassengers(long defaultValue) {
        String v = findValue(KEY_MAX_PASSENGERS);
        if (v == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean isAllowNoSeats() {
        return getBoolean(KEY_ALLOW_NO_SEATS);
    }

    public static boolean isOnlyAutoSeats() {
        return getBoolean(KEY_ONLY_AUTO_SEATS);
    }
}
