// A stand-in for the bpc in-house NFC library (not the real library): creates the card-emulation helper.
package bpc.billet.transport.bpclibrary.nfclibrary;

import android.content.Context;

public final class NfcHceFactory {
    private NfcHceFactory() {
    }

    public static NfcHce create(Context context) {
        final Context app = context.getApplicationContext();
        return () -> NfcSupport.probe(app);
    }
}
