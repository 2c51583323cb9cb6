/*
 * Lets the user rename an existing NFC tag and pick its linked account in a dialog. The tag and an
 * accounts flag arrive through fragment arguments, and the view is filled from them and from the
 * local object store. Save checks the name against stored tags before sending the tag to the
 * server through RetrofitClient. The server reply is stored locally and handed to the host, which
 * must implement OnTagSavedListener; failures are shown in the dialog's message bar. The dialog
 * must be created with newInstance, because onCreateView needs the tag that onCreate reads from
 * the arguments.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garratro.billet.clientv2.AccountsFragment;
import com.garratro.billet.clientv2.control.SpinnerAccount;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AccountFields;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.saptco.android.afct.R;

import io.objectbox.query.QueryBuilder;

public class NfcTagEditDialog extends DialogFragment {

    /**
     * Host callback, called with the tag built from the server reply, right after the dialog is
     * dismissed.
     */
    public interface OnTagSavedListener {

        void onTagSaved2(NfcTag tag);

    }

    //region UI
    private SpinnerAccount accountSpinner;
    //endregion

    //region Vars
    private OnTagSavedListener listener = null;
    /**
     * Tag being edited, read from the arguments in onCreate; its name and account id are
     * overwritten in place before it is sent.
     */
    private NfcTag tag;
    /**
     * When false, onCreateView hides the account spinner and the balance hint.
     */
    private boolean useAccounts;
    //endregion

    //region Infrastructure

    public static NfcTagEditDialog newInstance(final NfcTag tag, final boolean useAccounts) {
        // The keys must match those read in onCreate; keeping the values in the arguments Bundle
        // lets the framework restore them when it recreates the fragment.
        final NfcTagEditDialog result = new NfcTagEditDialog();
        final Bundle args = new Bundle();
        args.putParcelable("argTag", tag);

        args.putBoolean("argUseAccounts", useAccounts);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        Object object = context;

        // The host activity wins, and the parent fragment is checked only when the activity does
        // not implement the callback; a host offering neither fails at once with a
        // RuntimeException.
        if (!(context instanceof OnTagSavedListener)) {
            if (!(getParentFragment() instanceof OnTagSavedListener)) {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + OnTagSavedListener.class.getSimpleName() + " implementation.");
            } else {
                object = getParentFragment();
            }
        }

        this.listener = (OnTagSavedListener) object;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MainDialog);

        // Without arguments the tag stays null and onCreateView would fail on getAccountId.
        if (getArguments() != null) {
            this.tag = getArguments().getParcelable("argTag");
            this.useAccounts = getArguments().getBoolean("argUseAccounts");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View result = inflater.inflate(R.layout.dialog_tag_edit_ex, container, false);

        this.messageBar = result.findViewById(R.id.common_msg_error);

        this.balanceHint = result.findViewById(R.id.d_addtag_balance_common_hint);
        this.accountSpinner = result.findViewById(R.id.d_edittag_account);
        this.accountSpinner.setLabel(R.string.d_edittag_label_accounts);
        // Every stored Account is offered, ordered by name; the tag's
        // current account is preselected only when AccountsFragment.findAccount returns one.
        this.accountSpinner.setItems(App.getBoxStore().boxFor(Account.class).query()
                .order(AccountFields.nameProperty).build().find());
        final Account savedAccount = AccountsFragment.findAccount(this.tag.getAccountId());
        if (savedAccount != null) {
            this.accountSpinner.setSelected(savedAccount);
        }
        // The views are hidden, not removed, so accountSpinner still exists when the save handler
        // reads it.
        if (!this.useAccounts) {
            this.balanceHint.setVisibility(View.GONE);
            this.accountSpinner.setVisibility(View.GONE);
        }

        this.nameField = result.findViewById(R.id.ac_addtag_tag_name);
        this.nameField.setText(this.tag.getName());
        // Live check: an empty name marks the field with an error, and any other text clears the
        // error.
        this.nameField.setImeActionListener(6, () -> {
            if (TextUtils.isEmpty(nameField.getText())) {
                nameField.setError();
            } else {
                nameField.setInvalid(false);
            }
        });

        this.saveButton = result.findViewById(R.id.ac_addtag_btn_save);
        this.saveButton.setOnClickListener(this.saveClickListener);

        final CommonButtonLightAccent cancelButton = result.findViewById(R.id.ac_addtag_btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return result;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that a late server reply cannot reach a host that is gone; onSaveResult
        // checks for null.
        this.listener = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    //endregion

    //region UI widgets and event handlers
    private MessageBar messageBar;
    private CommonText nameField;
    private CommonButtonLight saveButton;
    private TextView balanceHint;

    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An empty name is rejected before any store lookup and shows err_empty_card_name.
            if (TextUtils.isEmpty(nameField.getText())) {
                nameField.setError();
                showError(getString(R.string.err_empty_card_name));
            } else {
                // The query combines the entered name, compared case-insensitively, with the
                // edited tag's id; a null result lets the save go ahead, and any tag found is
                // reported as a duplicate name.
                final NfcTag duplicatedTag = App.getBoxStore().boxFor(NfcTag.class).query()
                        .equal(NfcTagEntityInfo.nameProperty, nameField.getText(),
                                QueryBuilder.StringOrder.CASE_INSENSITIVE)
                        .notEqual(NfcTagEntityInfo.idProperty, tag.getId())
                        .build()
                        .findFirst();

                if (duplicatedTag == null) {
                    // The name and account are written into the argument tag itself before the
                    // network call, so the in-memory object changes even if the server later
                    // refuses.
                    tag.setName(nameField.getText());
                    if (accountSpinner.getItem() != null) {
                        tag.setAccountId(((Account) accountSpinner.getItem()).getId());
                    }
                    saveTag(tag);
                } else {
                    nameField.setError();
                    showError(getString(R.string.err_saving_tag_duplicate_name));
                }
            }
        }
    };
    //endregion

    //region Network - Retrofit
    /**
     * Обработка запроса на сохранение карты на сервере.
     */
    private void onSaveResult(final TagRaw result, final com.garratro.billet.commonlib.transport.retrofit.AuthException ae) {
        // A non-null result means success; ae is read only when result is null.
        if (result != null) {
            final NfcTag newTag = NfcTag.fromRaw(result);

            // If fromRaw yields null, nothing is stored or dismissed and no message is shown.
            if (newTag != null) {
                App.getBoxStore().boxFor(NfcTag.class).put(newTag);
                // A non-null context means the fragment is still attached before it dismisses; the
                // tag is already stored locally in either case.
                if ((this.listener != null) && (getContext() != null)) {
                    dismiss();
                    this.listener.onTagSaved2(newTag);
                }
            }
        } else {
            // common FAIL
            int messageId = R.string.err_network;
            if (ae != null) {
                // Only sub-codes 4 and 9 have their own messages; any other sub-code, or no
                // AuthException at all, shows err_network.
                if (ae.subCode == 4) {
                    messageId = R.string.err_saving_tag_4;
                } else if (ae.subCode == 9) {
                    messageId = R.string.err_saving_tag_9;
                }
            }
            showMessage(messageId);
            // Lets the user try again after a failed save.
            saveButton.setEnabled(true);
        }
    }

    /**
     * Передача карты на сервер для сохранения.
     */
    private void saveTag(final NfcTag tag) {
        // onSaveResult receives either the server's TagRaw or null together with an optional
        // AuthException.
        final RetrofitClient.ApiCallback<TagRaw> callback = this::onSaveResult;
        this.saveButton.showLoading();
        RetrofitClient.getInstance().saveTag(tag, callback);
    }
    //endregion

    /**
     * Отображение сообщений об ошибке.
     */
    private void showMessage(final int groupResId) {
        // messageBar is null until onCreateView has run, hence the check.
        if (this.messageBar != null) {
            this.messageBar.setText(groupResId);
        }
    }

    /**
     * Отображение сообщений об ошибке.
     */
    private void showError(final String text) {
        if (this.messageBar != null) {
            this.messageBar.setText(text);
        }
    }

}
