/*
 * The map section of the active client settings, kept as the key-value object the JSON gives.
 */
package com.garratro.billet.commonlib.model.settings;

import java.util.Collections;
import java.util.Map;

public class MapConfig {

    private final Map<String, Object> values;

    public MapConfig(Map<String, Object> values) {
        this.values = values == null ? Collections.emptyMap() : values;
    }
}
