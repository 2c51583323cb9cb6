// A stand-in for the bpc in-house NFC library (not the real library): hands out the reader manager.
package bpc.billet.transport.bpclibrary.nfclibrary;

import android.content.Context;

public final class NfcLibrary {
    private NfcLibrary() {
    }

    public static PcdManager getPcdManager(Context context) {
        return new PcdManager(context);
    }
}
