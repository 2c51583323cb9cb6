// A stand-in for the bpc in-house NFC library (not the real library): host card emulation set-up.
package bpc.billet.transport.bpclibrary.nfclibrary;

public interface NfcHce {
    /** 0 when card emulation can run, else the library's failure code (6 no HCE, 8 no NFC). */
    int init();
}
