/*
 * The map section of the active client settings, kept as the key-value object the JSON gives. The
 * layer switches of the transit map start from its showBuses, showBusLabels, showRoutes and
 * showStopLabels values (buses and routes shown, labels hidden when unset).
 */
package com.garratro.billet.commonlib.model.settings;

import java.util.Collections;
import java.util.Map;

public class MapConfig {

    private final Map<String, Object> values;

    public final boolean showBuses;
    public final boolean showBusLabels;
    public final boolean showRoutes;
    public final boolean showStopLabels;

    public MapConfig(Map<String, Object> values) {
        this.values = values == null ? Collections.emptyMap() : values;
        showBuses = flag("showBuses", true);
        showBusLabels = flag("showBusLabels", false);
        showRoutes = flag("showRoutes", true);
        showStopLabels = flag("showStopLabels", false);
    }

    private boolean flag(String key, boolean fallback) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }
}
