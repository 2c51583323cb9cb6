/*
 * Stores values under two keys: an outer HashMap maps the first key to an inner HashMap from the
 * second key to the value. Rows are created by put or putAll when first needed.
 */
package com.garratro.billet.commonlib.utils;

import java.util.HashMap;
import java.util.Map;

public class TwoKeyMap<K1, K2, V> {
    private final Map<K1, Map<K2, V>> map = new HashMap<>();

    public V get(K1 key, K2 subKey) {
        Map<K2, V> row = map.get(key);
        return row == null ? null : row.get(subKey);
    }

    public Map<K2, V> getRow(K1 key) {
        // Returns the live inner row, so changes made through it appear in this map; a key with no
        // row gives null.
        return map.get(key);
    }

    public V put(K1 key, K2 subKey, V value) {
        Map<K2, V> row = map.get(key);
        if (row == null) {
            row = new HashMap<>();
            map.put(key, row);
        }
        return row.put(subKey, value);
    }

    public void putAll(TwoKeyMap<K1, K2, V> other) {
        if (other == null) return;
        for (Map.Entry<K1, Map<K2, V>> e : other.map.entrySet()) {
            Map<K2, V> row = map.get(e.getKey());
            if (row == null) {
                // A row new to this map is copied, so the two maps never share an inner row.
                map.put(e.getKey(), new HashMap<>(e.getValue()));
            } else {
                row.putAll(e.getValue());
            }
        }
    }
}
