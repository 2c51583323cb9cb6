/*
 * Shows a dialog that lets the user pay a given amount either from their account or through MPesa.
 * newInstance stores the title, amount and commission in the arguments, and onCreate reads them
 * back. onCreateView builds the two option texts using the currency from SettingsManager. The host
 * is resolved in onAttach. A tap on Pay reports the chosen option to it, and every dismissal
 * reports whether the dialog ended without Pay being used.
 */
package app.events.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

import binding.DialogChoosePaymentBinding;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.saptco.android.afct.R;
import currency.CurrencyFormat;

public class PaymentDialogFragment extends AppCompatDialogFragment {
    private static final String ARG_SUM = "argSum";
    private static final String ARG_COMM = "argComm";
    private static final String ARG_TITLE = "argTitle";

    private String title;
    private long amount;
    private long commission;
    private PaymentListener listener;
    /**
     * Stays true unless Pay was tapped. Back, an outside tap and Cancel all leave it true, so
     * onDismiss reports them as cancellations.
     */
    private boolean cancelOnDismiss = true;

    private void onCancelClick(View v) {
        dismiss();
    }

    private void onPayClick(DialogChoosePaymentBinding binding, View view) {
        // Cleared before dismiss() so that onDismiss reports this path as not cancelled.
        cancelOnDismiss = false;
        dismiss();
        // The account option starts checked. Whenever it is not checked at the time of the tap,
        // the MPesa callback is used.
        if (binding.rbAccount.isChecked())
            listener.onAccountPayment();
        else
            listener.onMpesaPayment();
    }

    public static PaymentDialogFragment newInstance(String title, long amount, long commission) {
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_SUM, amount);
        bundle.putLong(ARG_COMM, commission);
        bundle.putString(ARG_TITLE, title);

        PaymentDialogFragment fragment = new PaymentDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Object parent = context;
        // The host activity is preferred. A parent fragment is used only when the activity does
        // not implement PaymentListener, and if neither does, attaching fails at once.
        if (!(context instanceof PaymentListener)) {
            if (getParentFragment() instanceof PaymentListener) {
                parent = getParentFragment();
            } else {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                        + PaymentListener.class.getSimpleName() + " implementation.");
            }
        }
        listener = (PaymentListener) parent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, amount and commission stay 0 and the title stays null.
        if (getArguments() != null) {
            amount = getArguments().getLong(ARG_SUM);
            commission = getArguments().getLong(ARG_COMM);
            title = getArguments().getString(ARG_TITLE);
        }

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MainDialogWide);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        DialogChoosePaymentBinding binding = DialogChoosePaymentBinding.inflate(inflater);

        binding.txtTitle.setText(title);
        binding.btnCancel.setOnClickListener(this::onCancelClick);

        CurrencyFormat currFormat = CurrencyFormat.forCurrency(SettingsManager.getInstance().getCurrencyCode());
        // amount is kept as a raw long and converted with toMajorUnits only for display; the
        // account line uses the currency's own fraction digits.
        String accTitle = "Pay " + DateFormatter.formatDecimalWithUnit(currFormat.toMajorUnits(amount), currFormat.getFractionDigits(), currFormat.getUnit()) +" from My Account";
        binding.rbAccount.setText(accTitle);
        binding.rbAccount.setChecked(true);

        // The MPesa line shows amount plus commission as the total and the commission on its own,
        // both formatted with zero fraction digits.
        String mobTitle = "Pay " + DateFormatter.formatDecimalWithUnit(currFormat.toMajorUnits(amount + commission), 0, currFormat.getUnit()) +" with MPesa (including "+ DateFormatter.formatDecimalWithUnit(currFormat.toMajorUnits(commission), 0, currFormat.getUnit()) +" commission)";
        binding.rbMpesa.setText(mobTitle);


        binding.btnPay.setOnClickListener(v -> onPayClick(binding, v));

        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the dialog keeps no host reference after detach.
        listener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Called on every dismissal with the flag as it stands; it is false only after a Pay tap.
        listener.onPaymentDismissed(cancelOnDismiss);
    }

    interface PaymentListener {
        void onAccountPayment();
        void onMpesaPayment();

        void onPaymentDismissed(boolean cancelled);
    }
}
