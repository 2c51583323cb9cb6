/*
 * The app's key-value settings, kept in one private SharedPreferences file. App.onCreate calls
 * init with the application context before anything reads a value; every accessor is static and
 * writes are applied at once. Missing keys read as "", false, 0 or 0L. Keys are plain strings
 * chosen by the callers (App lists most of them). Besides the plain values it keeps the saved
 * night mode, a hashed PIN, a per-install device id and, in a second private file, the secure
 * storage that holds the two password slots AccountStore uses.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.Base64;

import androidx.appcompat.app.AppCompatDelegate;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;

public final class Prefs {

    private static final String FILE_NAME = "app_prefs";
    private static final String SECURE_FILE_NAME = "app_secure";

    private static final String KEY_DARK_MODE = "darkMode";
    private static final String KEY_PIN_HASH = "pinHash";
    private static final String KEY_PIN_SALT = "pinSalt";
    private static final String KEY_DEVICE_ID = "deviceId";

    private static final Prefs INSTANCE = new Prefs();

    private static SharedPreferences preferences;
    private static SecureStorage secureStorage;

    private Prefs() {
    }

    /**
     * Opens the preference files; later calls with any context keep using the same files.
     */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        preferences = app.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        secureStorage = new SecureStorage(app.getSharedPreferences(SECURE_FILE_NAME, Context.MODE_PRIVATE));
    }

    public static boolean isInitialized() {
        return preferences != null;
    }

    /**
     * The instance carries the PIN operations.
     */
    public static Prefs getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        if (preferences == null) {
            throw new IllegalStateException("Prefs.init has not been called");
        }
        return preferences;
    }

    // ----- plain values

    public static String getString(String key) {
        return prefs().getString(key, "");
    }

    /**
     * A null value removes the key, so it reads back as "".
     */
    public static void putString(String key, CharSequence value) {
        if (value == null) {
            prefs().edit().remove(key).apply();
        } else {
            prefs().edit().putString(key, value.toString()).apply();
        }
    }

    public static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key) {
        return prefs().getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    // ----- theme

    /**
     * The saved AppCompatDelegate night mode; follows the system until the user picks one.
     */
    public static int getDarkMode() {
        return prefs().getInt(KEY_DARK_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public static void setDarkMode(int mode) {
        putInt(KEY_DARK_MODE, mode);
    }

    /**
     * The mode to hand to AppCompatDelegate.setDefaultNightMode.
     */
    public static int getNightMode() {
        return getDarkMode();
    }

    /**
     * Whether the app draws dark: the saved mode when it is fixed, otherwise the night flag of the
     * context's configuration.
     */
    public static boolean isNightMode(Context context) {
        int mode = isInitialized() ? getDarkMode() : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        if (mode == AppCompatDelegate.MODE_NIGHT_YES) {
            return true;
        }
        if (mode == AppCompatDelegate.MODE_NIGHT_NO) {
            return false;
        }
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isDarkTheme(Context context) {
        return isNightMode(context);
    }

    /**
     * The dark theme puts accent-coloured controls where the light theme uses the primary dark
     * colour.
     */
    public static boolean isAccentTheme(Context context) {
        return isNightMode(context);
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    // ----- PIN

    /**
     * Keeps only a salted SHA-256 hash of the PIN; a new salt is drawn on every save.
     */
    public void savePin(String pin) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        prefs().edit()
                .putString(KEY_PIN_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(KEY_PIN_HASH, Base64.encodeToString(hashPin(salt, pin), Base64.NO_WRAP))
                .apply();
    }

    /**
     * False when no PIN was saved.
     */
    public boolean checkPin(String pin) {
        String salt = prefs().getString(KEY_PIN_SALT, null);
        String hash = prefs().getString(KEY_PIN_HASH, null);
        if (salt == null || hash == null || pin == null) {
            return false;
        }
        byte[] expected = Base64.decode(hash, Base64.NO_WRAP);
        return MessageDigest.isEqual(expected, hashPin(Base64.decode(salt, Base64.NO_WRAP), pin));
    }

    private static byte[] hashPin(byte[] salt, String pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(pin.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ----- device

    public static DeviceInfo getDeviceInfo() {
        String id = prefs().getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return new DeviceInfo(id);
    }

    public static final class DeviceInfo {
        private final String deviceId;

        DeviceInfo(String deviceId) {
            this.deviceId = deviceId;
        }

        /**
         * A random id drawn on first use and kept for the life of the install.
         */
        public String getDeviceId() {
            return deviceId;
        }
    }

    // ----- secure storage

    public static SecureStorage getSecureStorage() {
        prefs();
        return secureStorage;
    }

    /**
     * Two password slots in their own private preference file, bytes kept as Base64: the stored
     * password of the clean (pre-account) login and the safe password used in legacy mode.
     * Setting null clears a slot; an empty slot reads as null.
     */
    public static final class SecureStorage {
        private static final String KEY_STORED = "storedPassword";
        private static final String KEY_SAFE = "safePassword";

        private final SharedPreferences store;

        SecureStorage(SharedPreferences store) {
            this.store = store;
        }

        public byte[] getStoredPassword() {
            return read(KEY_STORED);
        }

        public void setStoredPassword(byte[] password) {
            write(KEY_STORED, password);
        }

        public byte[] getSafePassword() {
            return read(KEY_SAFE);
        }

        public void setSafePassword(byte[] password) {
            write(KEY_SAFE, password);
        }

        private byte[] read(String key) {
            String value = store.getString(key, null);
            return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
        }

        private void write(String key, byte[] value) {
            if (value == null) {
                store.edit().remove(key).apply();
            } else {
                store.edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).apply();
            }
        }
    }
}
