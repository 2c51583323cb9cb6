/*
 * Contract for a dialog that is shown through a `FragmentManager`, reports its visibility and
 * receives a chosen tag.
 */
package app.trip;

import androidx.fragment.app.FragmentManager;

import com.garratro.billet.commonlib.data.dto.NfcTag;

public interface NfcTagDialog
{
    void show(FragmentManager fragmentManager, String className);
    boolean isVisible();
    void onNfcTagSelected(NfcTag tag);
}
