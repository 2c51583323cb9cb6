// A stand-in for the bpc in-house NFC library (not the real library): the reader-side manager the
// splash screen probes once for NFC support.
package bpc.billet.transport.bpclibrary.nfclibrary;

import android.content.Context;

public class PcdManager {
    private final Context context;
    private boolean enabled;
    private boolean connected;

    PcdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** 0 when NFC and card emulation are there, 6 without card emulation, 8 without NFC. */
    public int init() {
        int result = NfcSupport.probe(context);
        connected = result == NfcSupport.INIT_OK;
        return result;
    }

    public void disconnect() {
        connected = false;
    }

    public void release() {
        connected = false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
