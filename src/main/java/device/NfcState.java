/*
 * Whether the device has NFC switched on.
 */
package device;

import android.content.Context;
import android.nfc.NfcAdapter;

public final class NfcState {
    private NfcState() {
    }

    public static boolean isEnabled(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return adapter != null && adapter.isEnabled();
    }
}
