/*
 * Checks how SettingsManager layers the shipped base, country and city settings, and what changing
 * the city does. Each test selects a city first and then reads the active values. Selecting a city
 * is expected to change the host and discard the existing RetrofitClient. A host override in Prefs
 * takes effect only while its enable flag is on. A city config stored in the ObjectBox store is
 * layered in on reload, and integrity levels outside the accepted range read back as 0.
 */
package com.garratro.billet.commonlib.model.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.CityConfig;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prefs.Prefs;

/** The shipped settings' base, country and city layers, as the active values show them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    /**
     * The shared singleton; each test selects its own city before reading, so none relies on a
     * selection another test left behind.
     */
    private final SettingsManager settings = SettingsManager.getInstance();

    @Test
    public void cityLayerOverCountryOverBase() {
        // A display label holding the Arabic and English names; the values checked are Jeddah's,
        // the same as those expected for the plain name elsewhere.
        settings.selectCity("SA", "جدة (Jeddah)");
        assertEquals("http://localhost:18081", settings.getHostUrl());
        assertEquals(500, settings.getMaxTopupAmount());
        assertTrue(settings.isAllowFundsTransfer());
        assertEquals("TILES", settings.getMenuFirstItem());
        assertEquals("SAR", settings.getCurrencyCode());

        settings.selectCity("SA", "Riyadh");
        // Riyadh's expected top-up limit is Integer.MAX_VALUE, and its host is on port 18080
        // rather than Jeddah's 18081.
        assertEquals(Integer.MAX_VALUE, settings.getMaxTopupAmount());
        assertEquals("http://localhost:18080", settings.getHostUrl());
    }

    @Test
    public void changingCityChangesHostAndDropsTheClient() {
        settings.selectCity("SA", "Riyadh");
        RetrofitClient.getInstance();
        assertTrue(RetrofitClient.isInstanceCreated());

        settings.selectCity("SA", "Jeddah");
        assertEquals("http://localhost:18081", settings.getHostUrl());
        // The client built for Riyadh's host must be gone once the city changes, because it points
        // at the old host.
        assertFalse(RetrofitClient.isInstanceCreated());
    }

    @Test
    public void selectionIsRestoredOnlyWhileTheCityExists() {
        settings.selectCity("SA", "Jeddah");
        assertTrue(settings.restoreSelection());
        assertEquals("Jeddah", settings.getSelectedCountryAndCity().second);

        settings.selectCity("SA", "Atlantis");
        // A city the settings do not know cannot be restored.
        assertFalse(settings.restoreSelection());
    }

    @Test
    public void hostOverrideInPrefsWins() {
        settings.selectCity("SA", "Riyadh");
        Prefs.putString("overrideHostUrl", "http://localhost:19999");
        Prefs.putBoolean("overrideHostEnable", true);
        assertEquals("http://localhost:19999", settings.getHostUrl());
        Prefs.putBoolean("overrideHostEnable", false);
        assertEquals("http://localhost:18080", settings.getHostUrl());
    }

    @Test
    public void storedCityConfigIsLayeredAndIntegrityLevelsStayInRange() {
        settings.selectCity("SA", "Riyadh");
        assertEquals(0, settings.getIntegrityProtection());

        storeCityConfig("{\"integrityProtection\": 2, \"integrityProtection1\": 3, \"integrityProtection2\": -1}");
        assertTrue(settings.reloadCityConfigs());
        // 2 is kept, while 3 and -1 come back as 0, so stored values are range-checked rather than
        // taken as they are.
        assertEquals(2, settings.getIntegrityProtection());
        assertEquals(0, settings.getIntegrityProtection1());
        assertEquals(0, settings.getIntegrityProtection2());
    }

    /**
     * Saves a config for SA/Riyadh whose names match the selected city, so reloadCityConfigs picks
     * it up.
     */
    private static void storeCityConfig(String json) {
        CityConfig config = new CityConfig();
        config.countryCode = "SA";
        config.cityNameEn = "Riyadh";
        config.cityNameSelect = "Riyadh";
        config.configJson = json;
        App.getBoxStore().boxFor(CityConfig.class).put(config);
    }
}
