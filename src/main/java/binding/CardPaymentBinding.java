/*
 * A view binding that wraps R.layout.dialog_card_payment (clientv2.events.CardPaymentDialog): the
 * banner and message bar, the saved-card / new-card / account choice with its two spinners, the
 * new card's fields and the pay button.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garratro.billet.clientv2.control.SpinnerAccount;
import com.garratro.billet.clientv2.control.SpinnerNfcTag;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonMaskedNumber;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.saptco.android.afct.R;

/**
 * This binding does no checking. Each field takes findViewById's result as it is, so an id absent
 * from the layout leaves that field null without any error, and code using a field must not assume
 * it is set.
 */
public final class CardPaymentBinding {
    /**
     * This is the inflated layout's top view, returned by getRoot for the caller to show.
     */
    private final View rootView;
    public final MessageBar messageBar;
    public final TextView bannerView;
    public final CommonButtonLight payButton;
    public final RadioButton storedCardRadio;
    public final RadioButton newCardRadio;
    public final RadioButton accountRadio;
    public final SpinnerAccount accountSpinner;
    public final SpinnerNfcTag storedCardSpinner;
    public final LinearLayout newCardLayout;
    public final CommonMaskedNumber panField;
    public final CommonMaskedNumber expiryField;
    public final CommonMaskedNumber cvcField;
    public final CommonText holderField;

    /**
     * Each lookup's type comes from the field it is assigned to, so a child of another class
     * throws ClassCastException here. A missing child gives null instead.
     */
    private CardPaymentBinding(View rootView) {
        this.rootView = rootView;
        this.messageBar = rootView.findViewById(R.id.d_card_payment_msg);
        this.bannerView = rootView.findViewById(R.id.d_card_payment_banner);
        this.payButton = rootView.findViewById(R.id.d_card_payment_btn_pay);
        this.storedCardRadio = rootView.findViewById(R.id.d_card_payment_radio_stored);
        this.newCardRadio = rootView.findViewById(R.id.d_card_payment_radio_new);
        this.accountRadio = rootView.findViewById(R.id.d_card_payment_radio_account);
        this.accountSpinner = rootView.findViewById(R.id.d_card_payment_account_spinner);
        this.storedCardSpinner = rootView.findViewById(R.id.d_card_payment_stored_spinner);
        this.newCardLayout = rootView.findViewById(R.id.d_card_payment_new_card);
        this.panField = rootView.findViewById(R.id.d_card_payment_pan);
        this.expiryField = rootView.findViewById(R.id.d_card_payment_expiry);
        this.cvcField = rootView.findViewById(R.id.d_card_payment_cvc);
        this.holderField = rootView.findViewById(R.id.d_card_payment_holder);
    }

    /**
     * This is never null because inflate is the only path to the constructor and always passes a
     * freshly inflated view.
     */
    @NonNull
    public View getRoot() {
        return rootView;
    }

    /**
     * This is the only way to build the binding. There is no bind, so it cannot wrap a view that
     * was already inflated.
     */
    @NonNull
    public static CardPaymentBinding inflate(@NonNull LayoutInflater inflater) {
        // The layout is inflated with no parent and not attached, so the caller must place
        // getRoot() into its dialog or container itself.
        return new CardPaymentBinding(inflater.inflate(R.layout.dialog_card_payment, null, false));
    }
}
