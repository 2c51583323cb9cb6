/*
 * Contract for checking whether reading is on and receiving a tag read.
 */
package app.trip;

import com.garratro.billet.commonlib.data.dto.NfcTag;

public interface NfcReadCallback
{
    boolean isReadingEnabled();
    void onTagRead(NfcTag nfcTag);
}
