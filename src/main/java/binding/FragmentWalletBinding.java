/*
 * A view binding that wraps R.layout.fragment_lipa_wallet (the Lipa wallet, app.events.ui.WalletFragment):
 * the header, the balance label and value, the no-wallet note and the create, refresh and top-up
 * buttons.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.saptco.android.afct.R;

/**
 * Holds the wallet screen's balance texts, no-wallet note and three action buttons as final
 * fields, looked up once in the constructor by findViewById. Both inflate overloads end in the
 * three-argument one, and the one-argument form passes a null parent and no attach.
 */
public final class FragmentWalletBinding {
    private final LinearLayout rootView;
    public final TextView balanceLabel;
    public final TextView balanceValue;
    public final TextView noCardLabel;
    public final CommonButtonRightIcon walletButton;
    public final CommonButtonRightIcon refreshButton;
    public final CommonButtonRightIcon topUpButton;

    private FragmentWalletBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // Lookups are unchecked, so a field stays null if the inflated layout has no view with
        // that ID.
        this.balanceLabel = rootView.findViewById(R.id.f_lipa_wallet_balance_label);
        this.balanceValue = rootView.findViewById(R.id.f_lipa_wallet_balance_value);
        this.noCardLabel = rootView.findViewById(R.id.f_lipa_wallet_no_card);
        this.walletButton = rootView.findViewById(R.id.f_lipa_wallet_btn_create);
        this.refreshButton = rootView.findViewById(R.id.f_lipa_wallet_btn_refresh);
        this.topUpButton = rootView.findViewById(R.id.f_lipa_wallet_btn_topup);
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentWalletBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentWalletBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        // The inflater is always told not to attach, but it gets the parent so the root's layout
        // parameters are built for it. Attaching is then done by addView below, which needs a
        // non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_lipa_wallet, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new FragmentWalletBinding((LinearLayout) root);
    }
}
