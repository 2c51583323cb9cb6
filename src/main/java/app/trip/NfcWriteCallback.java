/*
 * Contract for handling the back press (true when consumed) and receiving an `NfcTag` to write.
 */
package app.trip;

import com.garratro.billet.commonlib.data.dto.NfcTag;

public interface NfcWriteCallback
{
    boolean handleBackPress();
    void writeNfcTag(NfcTag nfcTag);
}
