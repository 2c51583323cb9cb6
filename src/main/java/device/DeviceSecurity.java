/*
 * Whether the device is protected by a screen lock (PIN, pattern, password or biometrics), which NFC
 * pay requires before it offers a payment token.
 */
package device;

import android.app.KeyguardManager;
import android.content.Context;

public final class DeviceSecurity {
    private DeviceSecurity() {
    }

    public static boolean isSecured(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isDeviceSecure();
    }
}
