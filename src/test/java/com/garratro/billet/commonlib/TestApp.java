package com.garratro.billet.commonlib;

import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;

import java.lang.reflect.Field;

/**
 * Robolectric starts this in place of App for every test (its name is "Test" + App): it drops the
 * singletons that a previous test left in static fields, then runs App's own start-up.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        clearStatic(SettingsManager.class, "instance");
        clearStatic(SettingsManager.class, "prefs");
        clearStatic(RetrofitClient.class, "instance");
        setAccessToken(null);
        super.onCreate();
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
