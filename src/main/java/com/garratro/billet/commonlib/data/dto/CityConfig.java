/*
 * Settings of one city kept in ObjectBox: the country's ISO code, the city's English name, the
 * name shown in the city selection and the city's settings as JSON. SettingsManager
 * .reloadCityConfigs merges each stored config onto the shipped settings tree.
 */
package com.garratro.billet.commonlib.data.dto;

import io.objectbox.annotation.Entity;

@Entity
public class CityConfig {

    public long id;

    public String countryCode;

    public String cityNameEn;

    public String cityNameSelect;

    /**
     * The city's settings in the JSON form of BasicSettings.
     */
    public String configJson;

    public CityConfig() {
    }
}
