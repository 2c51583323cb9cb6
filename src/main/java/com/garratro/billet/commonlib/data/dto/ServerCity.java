/*
 * A city as the server knows it, kept in ObjectBox: the server's id and the English name, which
 * matches the cityNameEn of the shipped settings. Registration sends the id of the selected city.
 */
package com.garratro.billet.commonlib.data.dto;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.model.settings.SettingsManager;

import io.objectbox.annotation.Entity;
import io.objectbox.query.QueryBuilder;

@Entity
public class ServerCity {

    public long id;

    public String nameEn;

    public ServerCity() {
    }

    /**
     * The server id of the selected city, or 0 when no city is selected or the server's list has
     * no city of that English name.
     */
    public static long getCurrentCityId() {
        String cityName = SettingsManager.getInstance()
                .getCityNameEnFromSelection(SettingsManager.getInstance().getSelectedCountryAndCity().second);
        if (cityName == null) {
            return 0L;
        }
        ServerCity city = App.getBoxStore().boxFor(ServerCity.class).query()
                .equal(ServerCity_.nameEn, cityName, QueryBuilder.StringOrder.CASE_SENSITIVE)
                .build().findFirst();
        return city == null ? 0L : city.id;
    }
}
