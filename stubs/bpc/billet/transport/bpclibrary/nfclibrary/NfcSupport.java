// A stand-in for the bpc in-house NFC library (not the real library): the init codes the app reads,
// worked out from the device's NFC adapter and host-card-emulation feature.
package bpc.billet.transport.bpclibrary.nfclibrary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

final class NfcSupport {
    static final int INIT_OK = 0;
    static final int INIT_FAILED_HCE_NOT_SUPPORTED = 6;
    static final int INIT_FAILED_NFC_NOT_SUPPORTED = 8;

    private NfcSupport() {
    }

    static int probe(Context context) {
        if (NfcAdapter.getDefaultAdapter(context) == null) return INIT_FAILED_NFC_NOT_SUPPORTED;
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION))
            return INIT_FAILED_HCE_NOT_SUPPORTED;
        return INIT_OK;
    }
}
