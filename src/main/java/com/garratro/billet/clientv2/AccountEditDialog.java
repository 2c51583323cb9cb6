/*
 * Creates a new account (newInstance(null)) or edits one: its name and the low-balance limit. A
 * name that is empty or taken by another account is refused in place; otherwise the host saves the
 * account through onSaveAccount. Every dismissal hands the add button back (attachAddListener).
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.saptco.android.afct.R;

/**
 * Finds its listener in onAttach and keeps it until onDetach. The account being edited travels in
 * the arguments under "argAccount", so it survives re-creation of the dialog.
 */
public class AccountEditDialog extends AppCompatDialogFragment {

    public interface AccountEditListener {
        void onAccountChanged(Account newAccount);

        /**
         * Receives the edited account's id, or 0 for a new account, so the listener can leave the
         * account itself out when looking for a clash.
         */
        boolean isNameTaken(String newName, long accountId);

        void onSaveAccount(Account account);

        /**
         * Called from onDismiss on every close, whether by save, by cancel or by any other
         * dismissal.
         */
        void attachAddListener();
    }

    private Account account;
    private AccountEditListener listener;
    private CommonText nameField;
    private CommonText limitField;
    private MessageBar messageBar;

    public static AccountEditDialog newInstance(Account account) {
        Bundle args = new Bundle();
        // The account may be null for a new one; onCreate then reads null back and the form starts
        // empty.
        args.putParcelable("argAccount", account);
        AccountEditDialog dialog = new AccountEditDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The parent fragment is checked before the activity, so a parent that implements the
        // listener wins. If neither implements it, attaching throws.
        if (getParentFragment() instanceof AccountEditListener) {
            listener = (AccountEditListener) getParentFragment();
        } else if (context instanceof AccountEditListener) {
            listener = (AccountEditListener) context;
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + AccountEditListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);
        if (getArguments() != null) {
            account = getArguments().getParcelable("argAccount");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_account_edit, container, false);
        messageBar = root.findViewById(R.id.common_msg_error);
        nameField = root.findViewById(R.id.d_account_name);
        limitField = root.findViewById(R.id.d_account_limit);
        if (account != null) {
            nameField.setText(account.getName());
            // A limit of 0 or below leaves the field empty, and saving an empty field stores 0
            // again.
            if (account.limit > 0) {
                limitField.setText(String.valueOf(account.limit));
            }
        }
        CommonButtonLightAccent cancelButton = root.findViewById(R.id.d_account_btn_cancel);
        cancelButton.setOnClickListener(v -> dismiss());
        CommonButtonLight saveButton = root.findViewById(R.id.d_account_btn_save);
        saveButton.setOnClickListener(v -> onSaveClicked());
        return root;
    }

    private void onSaveClicked() {
        // Null text counts as empty, and the name is trimmed, so a name of only spaces is refused
        // as empty.
        String name = nameField.getText() == null ? "" : nameField.getText().trim();
        // A new account is checked with id 0 in the duplicate test.
        long id = account == null ? 0 : account.getId();
        if (TextUtils.isEmpty(name)) {
            nameField.markInvalid();
            messageBar.setText(R.string.d_account_err_empty_name);
            return;
        }
        if (listener.isNameTaken(name, id)) {
            nameField.markInvalid();
            messageBar.setText(R.string.d_account_err_name_taken);
            return;
        }
        // The limit defaults to 0 when the field is empty. A comma is turned into a dot first, so
        // "12,5" becomes 12.5. An unparsable value marks the field and returns without a message
        // and without saving.
        double limit = 0;
        String limitText = limitField.getText();
        if (!TextUtils.isEmpty(limitText)) {
            try {
                limit = Double.parseDouble(limitText.trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                limitField.markInvalid();
                return;
            }
        }
        // Builds a fresh Account rather than changing the one passed in. An edit copies id,
        // number, currency, balance, status and the active flag; a new account takes the app's
        // currency code and starts active. Only the name and the limit come from the form.
        Account edited = new Account();
        if (account != null) {
            edited.setId(account.getId());
            edited.setNumber(account.getNumber());
            edited.setCurrency(account.getCurrency());
            edited.setBalance(account.getBalance());
            edited.setStatus(account.getStatus());
            edited.setActive(account.isActive());
        } else {
            edited.setCurrency(SettingsManager.getInstance().getCurrencyCode());
            edited.setActive(true);
        }
        edited.setName(name);
        edited.limit = limit;
        // The listener saves before the dialog closes; onDismiss then calls attachAddListener.
        listener.onSaveAccount(edited);
        dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // listener is null after onDetach, so a dismissal that arrives after detaching is not
        // forwarded.
        if (listener != null) {
            listener.attachAddListener();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
