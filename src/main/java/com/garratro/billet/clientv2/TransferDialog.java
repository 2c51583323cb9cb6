/*
 * Runs a two-step transfer of money between two accounts the user picks in spinners. A submit
 * click parses and checks the amount and accounts, asks for confirmation, then calls
 * startTransfer; its response feeds completeTransfer, and that result closes the dialog and
 * notifies the host listener. The callbacks are built per click and carry the chosen target
 * account along the chain. The amount field, the `amount` field and both selections are saved and
 * restored across recreation.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.clientv2.control.SpinnerAccount;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.ResponseTransferComplete;
import com.garratro.billet.commonlib.data.ResponseTransferStart;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;
import binding.TransferDialogBinding;
import currency.CurrencyFormat;

/**
 * Dialog for transferring money between two accounts.
 */
public class TransferDialog extends AppCompatDialogFragment {

    /**
     * Implemented by the host activity or a parent fragment; it is called only after the
     * completion step succeeds, with the parsed amount before rounding to minor units.
     */
    interface TransferListener {
        void onTransferConfirmed(double amount, Account targetAccount);
    }

    private MessageBar messageBar;
    private SpinnerAccount sourceSpinner;
    private SpinnerAccount targetSpinner;
    private CommonText amountField;
    private CommonButtonLight submitButton;
    private TransferListener listener;

    /**
     * Accounts taken from the arguments; they only set the spinners' first selection in
     * onCreateView, and the live choice is always read back from the spinners.
     */
    private Account sourceAccount;
    private Account targetAccount;
    /**
     * Last value parsed on submit; onTransferComplete reads it later, so it must still hold the
     * submitted amount when the response arrives.
     */
    private Double amount;

    private final View.OnClickListener submitClickListener = this::onSubmitClicked;

    private void showMessage(String message) {
        if (messageBar != null) {
            messageBar.setText(message);
        }
    }

    /**
     * Returns null for any text Double.parseDouble rejects (for example "12,5"); negative values
     * and forms like "1e3" pass through, and later checks deal with them.
     */
    private Double parseAmount() {
        try {
            return Double.parseDouble(amountField.getText());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Handles the result of the transfer completion request.
     */
    private void onTransferComplete(Account targetAccount, ResponseTransferComplete result, AuthException e) {
        // The response can arrive after the dialog is detached; stopping here avoids getString and
        // view calls on a fragment with no context.
        if (getContext() == null) {
            return;
        }

        // Re-enabled on every outcome so that a failed attempt can be retried.
        submitButton.setEnabled(true);
        String message;
        if (e != null) {
            message = e.toUserMessage(getContext());
        } else if (result != null && result.responseCode == 0) {
            dismiss();
            listener.onTransferConfirmed(amount, targetAccount);
            return;
        } else {
            message = getString(R.string.err_server_neutral);
        }

        showMessage(message);
    }

    /**
     * Handles the result of the transfer start request and, on success, requests its completion.
     */
    private void onTransferStart(RetrofitClient.ApiCallback transferCompleteCallback, ResponseTransferStart result, AuthException e) {
        if (getContext() == null) {
            return;
        }

        // A transport error shows its own user message; a null body with no error shows the
        // neutral server message. Either way the chain stops here.
        if (e != null || result == null) {
            showMessage(e != null ? e.toUserMessage(getContext()) : getString(R.string.err_server_neutral));
            submitButton.setEnabled(true);
        } else {
            // Second step, keyed by the orderNumber from the start response; its result goes to
            // onTransferComplete through the callback built in onSubmitClicked.
            RetrofitClient.getInstance().completeTransfer("", result.orderNumber, transferCompleteCallback);
        }
    }

    /**
     * Receives the amount already converted to minor units, not the typed decimal value.
     */
    private void executeTransfer(long amount, Account source, Account target, RetrofitClient.ApiCallback startTransferCallback) {
        submitButton.showProgress();
        RetrofitClient.getInstance().startTransfer(source.getId(), target.getId(), amount, startTransferCallback);
    }

    /**
     * Checks run in a fixed order and the first failure shows a message and stops: number, same
     * account, same currency, minimum amount, then balance.
     */
    private void onSubmitClicked(View v) {
        if (listener == null) {
            return;
        }

        amount = parseAmount();
        if (amount == null) {
            showMessage(getString(R.string.d_transfer_err_not_number));
            return;
        }

        Account source = sourceSpinner.getItem();
        Account target = targetSpinner.getItem();

        if (source.equals(target)) {
            showMessage(getString(R.string.d_transfer_err_same_account));
            return;
        }

        if (!source.getCurrency().equals(target.getCurrency())) {
            showMessage(getString(R.string.d_transfer_err_diff_currency));
            return;
        }

        CurrencyFormat currencyFormat = CurrencyFormat.of(source.getCurrency());
        // Converts to minor units and rounds, then writes the rounded value back into the field so
        // the user sees what will be sent. If toMinorUnits returns 0.4, Math.round gives 0 and the
        // minimum-amount message appears.
        long amountMinor = Math.round(currencyFormat.toMinorUnits(amount));
        amountField.setText("" + currencyFormat.fromMinorUnits(amountMinor));

        if (amountMinor < 1) {
            showMessage(getString(R.string.d_transfer_err_small_amount, source.getCurrency()));
            return;
        }

        // Compares the balance with the unrounded amount; with a balance of 10 and an entry of
        // 10.5 the balance message is shown.
        if (source.getBalance() < amount) {
            showMessage(getString(R.string.d_transfer_err_small_balance));
            return;
        }

        // The completion callback is built first because the start callback captures it; target is
        // captured here so the confirmed account is the one reported.
        RetrofitClient.ApiCallback<ResponseTransferComplete> transferCompleteCallback = (result, e) -> onTransferComplete(target, result, e);
        RetrofitClient.ApiCallback<ResponseTransferStart> transferStartCallback = (result, e) -> onTransferStart(transferCompleteCallback, result, e);

        // Nothing is sent until the user confirms; a cancel does nothing.
        ViewUtils.showConfirmDialog(getContext(),
                getString(R.string.d_transfer_confirm_title),
                getString(R.string.d_transfer_confirm_msg),
                getString(R.string.d_transfer_confirm_btn),
                android.R.drawable.ic_dialog_alert, () -> executeTransfer(amountMinor, source, target, transferStartCallback), null);
    }

    private void selectSource(Account account) {
        sourceSpinner.selectItem(account);
    }

    private void selectTarget(Account account) {
        targetSpinner.selectItem(account);
    }

    /**
     * Accounts go in as arguments so they survive recreation; onCreate reads them back with the
     * same keys.
     */
    public static TransferDialog newInstance(Account sourceAccount, Account targetAccount) {
        Bundle args = new Bundle();
        args.putParcelable("argAccountSource", sourceAccount);
        args.putParcelable("argAccountTarget", targetAccount);
        TransferDialog dialog = new TransferDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity takes precedence over a parent fragment; any other host fails fast
        // with a RuntimeException at attach time.
        if (context instanceof TransferListener) {
            listener = (TransferListener) context;
        } else if (getParentFragment() instanceof TransferListener) {
            listener = (TransferListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + TransferListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            sourceAccount = getArguments().getParcelable("argAccountSource");
            targetAccount = getArguments().getParcelable("argAccountTarget");
        }

        setStyle(STYLE_NO_TITLE, R.style.MainDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TransferDialogBinding binding = TransferDialogBinding.inflate(inflater);
        messageBar = binding.messageBar;

        sourceSpinner = binding.sourceSpinner;
        // Both spinners list the same accounts, so equal source and target are possible and
        // onSubmitClicked rejects them.
        sourceSpinner.setItems(AccountsFragment.getAllAccounts());
        if (sourceAccount != null) {
            sourceSpinner.selectItem(sourceAccount);
        }

        amountField = binding.amountField;
        amountField.setOnImeAction(EditorInfo.IME_ACTION_DONE, () -> {
            Double v = parseAmount();
            // Marks the field only; values below 0.0001, including negatives and non-numbers, show
            // as invalid, and submit stays possible.
            if (v == null || v < 0.0001) {
                amountField.showInvalid();
            } else {
                amountField.setInvalid(false);
            }
        });

        targetSpinner = binding.targetSpinner;
        targetSpinner.setItems(AccountsFragment.getAllAccounts());
        if (targetAccount != null) {
            targetSpinner.selectItem(targetAccount);
        }

        submitButton = binding.submitButton;
        submitButton.setOnClickListener(submitClickListener);
        binding.cancelButton.setOnClickListener(v -> dismiss());

        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle state) {
        super.onSaveInstanceState(state);
        state.putParcelable("keySource", sourceSpinner.getItem());
        state.putParcelable("keyTarget", targetSpinner.getItem());
        // A null amount is saved as 0, so after restore `amount` is 0 rather than null.
        state.putDouble("keyAmount", amount == null ? 0 : amount);
        state.putString("keyAmountView", amountField.getText());
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle state) {
        super.onViewStateRestored(state);
        if (state != null) {
            // getDouble returns 0 when the key is absent.
            amount = state.getDouble("keyAmount");
            String amountViewValue = state.getString("keyAmountView");
            if (amountViewValue != null) {
                amountField.setText(amountViewValue);
            }
            Account stateSourceAccount = state.getParcelable("keySource");
            if (stateSourceAccount != null) {
                // Restore the selection with a short delay:
                sourceSpinner.postDelayed(() -> selectSource(stateSourceAccount), 50);
            }
            Account stateTargetAccount = state.getParcelable("keyTarget");
            if (stateTargetAccount != null) {
                // Restore the selection with a short delay:
                targetSpinner.postDelayed(() -> selectTarget(stateTargetAccount), 50);
            }
        }
    }
}
