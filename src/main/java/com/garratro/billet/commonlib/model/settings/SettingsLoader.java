/*
 * Loads the per-city settings from the server (api/v2/settings/cities) at start and keeps them in
 * ObjectBox as CityConfig rows, which SettingsManager.reloadCityConfigs merges onto the shipped
 * settings. The callback runs on the main thread: recoverData is true when the server answered, so
 * a city missing from the answer is really gone; on a failed load the stored configs stay and
 * recoverData is false.
 */
package com.garratro.billet.commonlib.model.settings;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.CityConfig;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SettingsLoader {

    public interface Callback {
        void onSettingsLoaded(boolean recoverData);
    }

    public void load(Callback callback) {
        final String url = SettingsManager.getInstance().getHostUrl() + "/api/v2/settings/cities";
        new Thread(() -> {
            boolean loaded = false;
            try {
                OkHttpClient client = new OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build();
                try (Response response = client.newCall(new Request.Builder().url(url).get().build()).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        store(JsonParser.parseString(response.body().string()).getAsJsonArray());
                        loaded = true;
                    } else {
                        AuditEvent.log("log", "settings load failed: HTTP " + response.code());
                    }
                }
            } catch (Exception e) {
                AuditEvent.log("log", "settings load failed: " + e.getMessage());
            }
            final boolean recoverData = loaded;
            AppUtils.runOnMainThread(() -> callback.onSettingsLoaded(recoverData));
        }).start();
    }

    private static void store(JsonArray cities) {
        List<CityConfig> configs = new ArrayList<>();
        for (JsonElement element : cities) {
            JsonObject city = element.getAsJsonObject();
            CityConfig config = new CityConfig();
            config.countryCode = city.get("countryCode").getAsString();
            config.cityNameEn = city.get("cityNameEn").getAsString();
            config.cityNameSelect = city.has("cityNameSelect") ? city.get("cityNameSelect").getAsString() : config.cityNameEn;
            config.configJson = city.has("config") ? city.get("config").toString() : "{}";
            configs.add(config);
        }
        App.getBoxStore().runInTx(() -> {
            App.getBoxStore().boxFor(CityConfig.class).removeAll();
            App.getBoxStore().boxFor(CityConfig.class).put(configs);
        });
    }
}
