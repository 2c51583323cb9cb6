package com.garratro.billet.commonlib;

import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;

import java.lang.reflect.Field;

import app.nfc.TopUpHelper;

/**
 * Robolectric starts this in place of App for every test (its name is "Test" + App): it lets
 * Retrofit see Android's VM, drops the singletons that a previous test left in static fields,
 * then runs App's own start-up.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        // Retrofit delivers callbacks on the main thread only on Android's VM, as the app expects.
        System.setProperty("java.vm.name", "Dalvik");
        clearStatic(SettingsManager.class, "instance");
        clearStatic(SettingsManager.class, "prefs");
        clearStatic(RetrofitClient.class, "instance");
        clearStatic(TopUpHelper.class, "cachedMode");
        setAccessToken(null);
        super.onCreate();
        // App's handler ends the process; the cause is printed first so that a test run shows it.
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            error.printStackTrace();
            appHandler.uncaughtException(thread, error);
        });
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
