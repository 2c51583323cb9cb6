// A stand-in for the bpc in-house NFC library (not the real library): the card-emulation service's
// manager, with the result of its set-up.
package bpc.billet.transport.bpclibrary.nfclibrary;

import android.content.Context;

public final class HceManager {
    private static HceManager instance;
    private final int initResult;

    private HceManager(Context context) {
        initResult = NfcSupport.probe(context);
    }

    public static synchronized HceManager getInstance(Context context) {
        if (instance == null) instance = new HceManager(context.getApplicationContext());
        return instance;
    }

    public int getInitResult() {
        return initResult;
    }
}
