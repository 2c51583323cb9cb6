/*
 * Callback that receives the `NfcTag` chosen by the user.
 */
package app.trip;

import com.garratro.billet.commonlib.data.dto.NfcTag;

public interface NfcTagListener
{
    void onNfcTagPicked(NfcTag nfcTag);
}
