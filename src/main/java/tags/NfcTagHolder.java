/*
 * Holds what NFC (HCE) pay hands to a reader: the tag chosen for NFC pay and its QR token from the
 * server, whether NFC pay is switched on, and the token currently offered to a tap. The pay screens
 * register a token while they wait for a tap (register/store) and withdraw it when they stop
 * (unregister/reset).
 */
package tags;

import android.content.Context;

import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.utils.Credentials;

public final class NfcTagHolder {

    private static NfcTag tag;
    private static String qrCode;
    private static boolean enabled;
    private static String activeToken;

    private NfcTagHolder() {
    }

    public static synchronized void set(NfcTag newTag) {
        setTag(newTag);
    }

    public static synchronized void setTag(NfcTag newTag) {
        tag = newTag;
        // A token belongs to its tag, so a new tag drops the old token.
        qrCode = null;
    }

    public static synchronized NfcTag getTag() {
        return tag;
    }

    public static synchronized void setQrCode(String qr) {
        qrCode = qr;
    }

    public static synchronized void setEnabled(boolean on) {
        enabled = on;
    }

    /**
     * Instant NFC pay at start: on for a signed-in user whose NFC-pay card (chosen in the settings)
     * is known, off otherwise.
     */
    public static synchronized void start(Context context, Credentials credentials) {
        enabled = credentials != null && tag != null;
    }

    /** Offers the token to the next tap and returns it as the handle to unregister with. */
    public static synchronized String register(String token) {
        activeToken = token;
        return token;
    }

    /** Withdraws the token, unless another screen has registered a newer one since. */
    public static synchronized void unregister(String handle) {
        if (handle != null && handle.equals(activeToken)) activeToken = null;
    }

    public static synchronized String store(String token) {
        return register(token);
    }

    /** Withdraws whatever token is offered; with clearTag the stored QR token goes too. */
    public static synchronized void reset(boolean clearTag) {
        activeToken = null;
        if (clearTag) qrCode = null;
    }
}
