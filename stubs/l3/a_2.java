/*
 * Stand-in for a minified EMV card-reading library (its parser: reads the card's payment
 * application through the transport), not the real code. Written from its one caller,
 * app.nfc.NfcTagReader. A device library: this stand-in reads nothing, so the card it gives back
 * has no number and the caller treats the tag as not read.
 */
package l3;

import j3.c_2;
import p3.e_2;

public class a_2 {
    private final e_2 transport;
    private final boolean contactless;

    public a_2(e_2 transport, boolean contactless) {
        this.transport = transport;
        this.contactless = contactless;
    }

    /** Reads the card: here, an empty card. */
    public c_2 o() {
        return new c_2();
    }
}
