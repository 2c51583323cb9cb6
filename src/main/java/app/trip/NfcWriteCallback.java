/*
 * Contract for checking whether writing is possible and writing an `NfcTag`.
 */
package app.trip;

import com.garratro.billet.commonlib.data.dto.NfcTag;

public interface NfcWriteCallback
{
    boolean isWritable();
    void writeNfcTag(NfcTag nfcTag);
}
