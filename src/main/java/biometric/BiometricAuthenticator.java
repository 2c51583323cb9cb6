/*
 * Asks FingerprintManager to authenticate with a crypto object and passes the outcome to an
 * AuthenticationCallback on the activity's main thread.
 */
package biometric;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import androidx.fragment.app.FragmentActivity;

/**
 * Starts a fingerprint check for a FragmentActivity and relays each FingerprintManager result to
 * the caller's callback through runOnUiThread, so handlers can touch views. The static current
 * signal lets BiometricHelper.cancel stop the latest check without holding this object.
 */
public class BiometricAuthenticator {
    public interface AuthenticationCallback {
        void onHelp(int helpCode, String helpString);

        void onFailure();

        void onError(int errorCode, String errorString);

        void onSuccess();
    }

    private final FragmentActivity activity;

    /** The check in progress, which BiometricHelper.cancel ends; null when none runs. */
    static CancellationSignal current;

    public BiometricAuthenticator(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Starts listening; the returned signal cancels it. */
    @SuppressWarnings("MissingPermission")
    public CancellationSignal authenticate(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject,
                                           AuthenticationCallback callback) {
        CancellationSignal signal = new CancellationSignal();
        // Stored before authenticate starts, so a cancel arriving at once finds it. A second call
        // replaces it, leaving the first signal only with its caller.
        current = signal;
        // Flags are 0. The help and error texts are turned into String with String.valueOf, which
        // gives "null" for a null text.
        manager.authenticate(cryptoObject, signal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                activity.runOnUiThread(() -> callback.onError(errorCode, String.valueOf(errString)));
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                activity.runOnUiThread(() -> callback.onHelp(helpCode, String.valueOf(helpString)));
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                activity.runOnUiThread(callback::onSuccess);
            }

            @Override
            public void onAuthenticationFailed() {
                activity.runOnUiThread(callback::onFailure);
            }
        }, null);
        // The caller may cancel through this signal as well as through BiometricHelper.cancel.
        return signal;
    }
}
