// A stand-in for the bpc in-house NFC library (not the real library): lets the app suspend card
// emulation while a screen that must not answer a reader is shown.
package bpc.billet.transport.bpclibrary.nfclibrary;

import android.content.Context;

public final class NfcController {
    private static NfcController instance;
    private boolean suspended;

    private NfcController() {
    }

    public static synchronized NfcController getInstance(Context context) {
        if (instance == null) instance = new NfcController();
        return instance;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }
}
