/*
 * Tops up one account through the Moja card payment (RetrofitClient.topupMoja): the user enters an
 * amount and the server starts the payment. A started payment is reported to the host with
 * onPaymentConfirmed and the dialog closes; a refusal (the provider answers unpaid) stays in the
 * dialog's message bar and the balance is left as it was.
 */
package topup;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.MojaTopupResponse;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.saptco.android.afct.R;

/**
 * The dialog keeps the account id in its arguments and reads it back in onCreate. The payment
 * result goes to a listener that is chosen at attach time. If no listener is found, a successful
 * payment still closes the dialog but reports nothing.
 */
public class TopupDialog extends AppCompatDialogFragment {

    public interface TopupDialogListener {
        /**
         * Called once per started payment. The account is the one read from the local box when pay
         * was tapped, and the amount is the parsed field value in whole units, not hundredths.
         */
        void onPaymentConfirmed(Account account, double amount);
    }

    /**
     * Stays 0 when the dialog is created without arguments.
     */
    private long accountId;
    private TopupDialogListener listener;
    private CommonText amountField;
    private MessageBar messageBar;
    private CommonButtonLight payButton;

    public static TopupDialog newInstance(long accountId) {
        Bundle args = new Bundle();
        // onCreate reads the id back under this same key, so the two strings must match.
        args.putLong("argAccountId", accountId);
        TopupDialog dialog = new TopupDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The parent fragment is checked first, so a dialog shown from a fragment's child manager
        // reports to that fragment even when the activity also implements the listener.
        if (getParentFragment() instanceof TopupDialogListener) {
            listener = (TopupDialogListener) getParentFragment();
        } else if (context instanceof TopupDialogListener) {
            listener = (TopupDialogListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);
        if (getArguments() != null) {
            accountId = getArguments().getLong("argAccountId");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_account_topup, container, false);
        messageBar = root.findViewById(R.id.common_msg_error);
        amountField = root.findViewById(R.id.d_account_topup_amount);
        CommonButtonLightAccent cancelButton = root.findViewById(R.id.d_account_topup_btn_cancel);
        cancelButton.setOnClickListener(v -> dismiss());
        payButton = root.findViewById(R.id.d_account_topup_btn_pay);
        payButton.setOnClickListener(v -> onPayClicked());
        return root;
    }

    /**
     * The amount is parsed after trimming and turning a comma into a dot, so "12,50" becomes 12.5.
     * Text that does not parse is treated as 0, which the check below then rejects.
     */
    private void onPayClicked() {
        final Account account = App.getBoxStore().boxFor(Account.class).get(accountId);
        double amount;
        try {
            amount = Double.parseDouble(amountField.getText().trim().replace(',', '.'));
        } catch (RuntimeException e) {
            amount = 0;
        }
        // A missing account, a zero or negative amount and an empty field all stop here. The field
        // is marked, the message is shown and no request is sent.
        if (account == null || amount <= 0 || TextUtils.isEmpty(amountField.getText())) {
            amountField.markInvalid();
            messageBar.setText(R.string.ac_addcard_err_sum);
            return;
        }
        // amount is assigned in both the try and the catch, so it is not effectively final; this
        // copy is what the lambda captures.
        final double paid = amount;
        payButton.showProgress();
        // The amount is sent in hundredths and rounded, so 12.5 becomes 1250.
        RetrofitClient.getInstance().topupMoja(accountId, (int) Math.round(amount * 100), account.getNumber(), "",
                (MojaTopupResponse response, AuthException e) -> onTopupResult(account, paid, response, e));
    }

    private void onTopupResult(Account account, double amount, MojaTopupResponse response, AuthException e) {
        // The result can arrive after the dialog has left its host. Without a context, getString
        // and dismiss are not reached.
        if (getContext() == null) {
            return;
        }
        // The button is re-enabled before either outcome, so the user can retry after an error.
        payButton.setEnabled(true);
        // An exception or a null response leaves the dialog open with the error in the message
        // bar. Only a response without an exception reaches the listener and dismiss.
        if (e != null || response == null) {
            messageBar.setText(e != null ? e.toUserMessage(getContext()) : getString(R.string.err_network));
            return;
        }
        if (listener != null) {
            listener.onPaymentConfirmed(account, amount);
        }
        dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so a late result cannot call a host that is gone.
        listener = null;
    }
}
