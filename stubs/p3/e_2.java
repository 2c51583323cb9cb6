/*
 * Stand-in for a minified EMV card-reading library (its card transport: the IsoDep the parser
 * talks through), not the real code. Written from its one caller, app.nfc.NfcTagReader. A device
 * library: this stand-in sends nothing to the card.
 */
package p3;

import android.nfc.tech.IsoDep;

public class e_2 {
    private IsoDep tag;

    /** The connected card the commands would go to. */
    public void b(IsoDep tag) {
        this.tag = tag;
    }
}
