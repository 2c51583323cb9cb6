/*
 * The few settings values the Kotlin screens read as one object: the default currency is the
 * active city's currency (SettingsManager.getCurrencyCode).
 */
package com.garratro.billet.commonlib.model.settings;

public class Config {
    private final String defaultCurrency;

    private Config(String defaultCurrency) {
        this.defaultCurrency = defaultCurrency;
    }

    public static Config get() {
        return new Config(SettingsManager.getInstance().getCurrencyCode());
    }

    public String getDefaultCurrency() {
        return defaultCurrency;
    }
}
