/*
 * Fingerprint sign-in over Android's FingerprintManager and an AES key in the Android key store
 * that needs the user's fingerprint. The user's choice is kept in Prefs ("fingerprintEnabled");
 * clear drops the choice and the key, as on logout.
 */
package biometric;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.utils.AppUtils;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import prefs.Prefs;

public final class BiometricHelper {
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_NAME = "billetFingerprintKey";
    private static final String PREF_ENABLED = "fingerprintEnabled";

    private BiometricHelper() {
    }

    private static FingerprintManager manager() {
        return (FingerprintManager) App.getContext().getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /** True when the device has fingerprint hardware. */
    @SuppressWarnings("MissingPermission")
    public static boolean isAvailable() {
        try {
            FingerprintManager fm = manager();
            return fm != null && fm.isHardwareDetected();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** True when fingerprint sign-in was turned on and a fingerprint is enrolled. */
    @SuppressWarnings("MissingPermission")
    public static boolean isEnrolled() {
        try {
            FingerprintManager fm = manager();
            return Prefs.getBoolean(PREF_ENABLED) && fm != null && fm.hasEnrolledFingerprints();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Ends the fingerprint check in progress, if any. */
    public static void cancel() {
        CancellationSignal signal = BiometricAuthenticator.current;
        BiometricAuthenticator.current = null;
        if (signal != null && !signal.isCanceled()) {
            signal.cancel();
        }
    }

    public static void enable() {
        Prefs.putBoolean(PREF_ENABLED, true);
    }

    public static void disable() {
        Prefs.putBoolean(PREF_ENABLED, false);
    }

    /** Turns fingerprint sign-in off and deletes its key. */
    public static void clear() {
        disable();
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            keyStore.deleteEntry(KEY_NAME);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * A cipher initialised with the fingerprint key, created on first use. A key invalidated by a
     * new enrolment is deleted and null is returned, so the PIN is asked instead.
     */
    public static Cipher createCipher() throws BiometricException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            if (!keyStore.containsAlias(KEY_NAME)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
                generator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                generator.generateKey();
            }
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            try {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } catch (KeyPermanentlyInvalidatedException e) {
                keyStore.deleteEntry(KEY_NAME);
                return null;
            }
            return cipher;
        } catch (Exception e) {
            throw new BiometricException("Fingerprint cipher", e);
        }
    }
}
