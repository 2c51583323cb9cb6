/*
 * The bank-card form of NfcCardDialog when cards are not checked with 3-D Secure: the same form as
 * NfcCardFragment, with the CVC asked only when askCvc is set.
 */
package app.card;

import android.os.Bundle;

import com.garratro.billet.commonlib.data.dto.NfcTag;

public class LegacyCardFragment extends NfcCardFragment {

    public static LegacyCardFragment newInstance(String cardName, boolean askCvc, NfcTag tag) {
        LegacyCardFragment fragment = new LegacyCardFragment();
        Bundle args = arguments(cardName, tag);
        args.putBoolean("argAskCvc", askCvc);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean asksCvc() {
        return getArguments() != null && getArguments().getBoolean("argAskCvc");
    }
}
