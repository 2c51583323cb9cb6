/*
 * Shows a dialog that collects a transport card's number, access code and display name, checks
 * them against locally stored tags, and then either saves a new tag on the server or, in balance
 * mode, fetches and shows the card's balance. The static factories choose the mode and store it in
 * the arguments. onCreate reads those arguments, and onCreateView loads the card mask settings
 * that every later validation and focus step relies on. The number can be typed, or filled from a
 * camera or NFC scan through onQuery and fillFromTag. Server results come back through callbacks
 * that update the message bar and save button, and outcomes reach an AddTagListener found at
 * attach time.
 */
package app.dialogs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.garratro.billet.clientv2.control.SpinnerAccount;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonMaskedNumber;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.ResponseTagBalance;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AccountFields;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;
import com.garratro.billet.commonlib.model.settings.CardMask;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.List;

import io.objectbox.query.QueryBuilder;

import app.trip.SearchListener;
import app.trip.TicketScreenView;

import currency.CurrencyFormat;

/**
 * As a SearchListener, the dialog receives scan results through onQuery and a camera permission
 * problem through onClear, and it shows both in this dialog's own fields.
 */
public class AddTagDialog extends DialogFragment implements SearchListener {

    private SpinnerAccount accountSpinner;
    private CommonMaskedNumber maskedNumber, maskedCode;
    private CommonText number, code, name;
    private boolean useAccounts, checkBalance;
    private String presetName;
    private MessageBar messageBar;
    private CommonButtonLight saveButton;
    /**
     * Holds one listener instance built from the method reference, so the save button always
     * points at onSaveClicked.
     */
    private final View.OnClickListener saveClickListener = this::onSaveClicked;
    private LinearLayout balanceLayout;
    private TextView nfcHeader;
    /**
     * Set in onAttach and cleared in onDetach. Callbacks that arrive after detach find it null.
     */
    private AddTagListener listener = null;
    /**
     * Counts server rejections with sub-code 4 for the lifetime of this dialog instance. It is
     * compared against the configured error limit in onWriteAttemptFailed.
     */
    private int retryCount = 0;

    /**
     * Stays null until onCreateView runs. Every validator, focus handler, onQuery and fillFromTag
     * reads it, so those must not run before the view is created.
     */
    private CardMask settings;

    /**
     * Moves focus after the masked number is complete. In balance mode with a fixed code nothing
     * else needs typing, so the keyboard is hidden. Otherwise focus goes to the name field when
     * the code is fixed, to the masked code when a code mask exists, and to the plain code field
     * in all other cases.
     */
    private void onNumberEntered(String entered) {
        maskedNumber.clearFocus();
        if (checkBalance && settings.getFixedCode() != null) {
            ViewUtils.hideKeyboard(maskedNumber);
        } else {
            (settings.getFixedCode() != null ? name : settings.getCodeMask() != null ? maskedCode : code).focusInput();
        }
    }

    /**
     * A masked code shorter than the configured length is flagged, and focus stays on the field.
     * In balance mode the name field is hidden, so a complete code hides the keyboard instead of
     * moving focus to the name.
     */
    private void validateMaskedCode() {
        if (maskedCode.getText().length() < settings.getCodeLength()) {
            maskedCode.markInvalid();
        } else {
            maskedCode.clearFocus();
            if (checkBalance) {
                ViewUtils.hideKeyboard(maskedCode);
            } else {
                name.focusInput();
            }
        }
    }

    /**
     * Same flow as validateMaskedCode, but for the unmasked code field, where any non-empty text
     * counts as complete.
     */
    private void validateCode() {
        if (TextUtils.isEmpty(code.getText())) {
            code.markInvalid();
        } else {
            code.clearFocus();
            if (checkBalance) {
                ViewUtils.hideKeyboard(code);
            } else {
                name.focusInput();
            }
        }
    }

    /**
     * Only checks that the name is not empty. Duplicate names are rejected later in onSaveClicked.
     */
    private void validateName() {
        if (TextUtils.isEmpty(name.getText())) {
            name.markInvalid();
        } else {
            name.setInvalid(false);
        }
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    /**
     * The configured number length is passed to the camera dialog. Results return to this fragment
     * through the SearchListener methods, because the dialog is shown on the child fragment
     * manager.
     */
    private void onScanClicked(View unused) {
        CameraTagDialog.newInstance(settings.getNumberLength()).show(getChildFragmentManager(), CameraTagDialog.class.getSimpleName());
    }

    private void onScanNfcClicked(View unused) {
        // Uses the CameraTagDialog tag string for the NFC scan dialog as well, so both dialogs
        // share one fragment tag.
        TagScanDialog.newInstance().show(getChildFragmentManager(), CameraTagDialog.class.getSimpleName());
    }

    /**
     * Handles the server response for saving a tag
     */
    private void onTagWritten(TagRaw tag, AuthException e) {
        // A non-null tag means success, and it is converted, stored locally, and reported to the
        // listener. The dialog is dismissed before onTagSaved is called, and both happen only
        // while a listener is set and the fragment still has a context.
        if (tag != null) { // saved scucessfully
            NfcTag naov = NfcTag.fromRaw(tag);
            if (naov != null) {
                App.getBoxStore().boxFor(NfcTag.class).put(naov);
                if (listener != null && getContext() != null) {
                    dismiss();
                    listener.onTagSaved(naov);
                }
            }
        } else if (getContext() != null) {
            if (e != null) {
                switch (e.subCode) {
                    // Sub-code 9 gets its own message. Sub-code 4 goes through the retry counter,
                    // and every other sub-code shows the exception's own user message.
                    case 9:
                        showMessageRes(R.string.err_saving_tag_9);
                        break;
                    case 4:
                        onWriteAttemptFailed();
                        break;
                    default:
                        showError(e.toUserMessage(getContext()));
                        break;
                }
            } else {
                // A null tag together with a null exception is treated as a network failure.
                showMessageRes(R.string.err_network);
            }
            // Re-enables the save button after any failure, so the user can correct the input and
            // press it again.
            saveButton.setEnabled(true);
        }
    }

    /**
     * The factories pass the mode flags through the fragment arguments, and onCreate reads them
     * back under the same keys.
     */
    public static AddTagDialog newInstance(String presetName, boolean hasAccounts, boolean checkBalance) {
        AddTagDialog dialog = new AddTagDialog();
        Bundle bundle = new Bundle();

        bundle.putBoolean("argUseAccounts", hasAccounts);
        bundle.putBoolean("argCheckBalance", checkBalance);
        bundle.putString("argName", presetName);
        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * Saves the tag on the server
     */
    private void writeTag(final NfcTag tag) {
        // The callback goes through onTagWritten, so every server answer passes through one
        // handler.
        RetrofitClient.ApiCallback<TagRaw> callback = (tagRaw, authException) -> onTagWritten(tagRaw, authException);

        // Puts the save button into progress while the request is in flight. onTagWritten
        // re-enables it on failure.
        saveButton.showProgress();
        RetrofitClient.getInstance().saveTag(tag, callback);
    }

    /**
     * Displays AddTagDialog if transport card is allowed (owner is not busy, user has enough cards allowed)
     */
    public static AddTagDialog showIfCardAllowed(TicketScreenView owner, Fragment parentFragment) {
        // A busy owner blocks the dialog with an error, and null is returned.
        if (owner.isBusy()) {
            owner.showError(R.string.err_add_transport_card_blocked);
        } else {
            // The dialog opens only while the stored transport card count is below the configured
            // limit. For example, with a limit of 5 and 4 cards it opens, and the preset name
            // template gets 5. With 5 cards the limit error is shown instead, and null is
            // returned.
            if (TagsFragment.countTransportCards() < SettingsManager.getInstance().getTransportCardLimit()) {
                AddTagDialog dialog = newInstance(
                        parentFragment.getString(R.string.transport_card_name_template, TagsFragment.countTransportCards() + 1L),
                        owner.isItemEnabled(ItemType.ACCOUNTS),
                        false);
                dialog.show(parentFragment.getChildFragmentManager(), AddTagDialog.class.getSimpleName());
                return dialog;
            } else {
                owner.showErrorText(parentFragment.getString(R.string.err_add_transport_card_limit_reached, TagsFragment.countTransportCards()));
            }
        }
        return null;
    }


    /**
     * Displays AddTagDialog in balance check mode if owner is not busy
     */
    public static AddTagDialog showForNewCard(TicketScreenView owner, Fragment parentFragment) {
        if (owner.isBusy()) {
            owner.showError(R.string.err_add_transport_card_blocked);
        } else {
            // Balance mode starts with an empty preset name and no accounts. onCreate forces
            // accounts off in this mode anyway.
            AddTagDialog dialog = newInstance("", false, true);
            dialog.show(parentFragment.getChildFragmentManager(), AddTagDialog.class.getSimpleName());
            return dialog;
        }
        return null;
    }

    /**
     * Passed as the tech list when foreground dispatch is enabled in enableNfcDispatch.
     */
    private final String[][] nfcTechClasses = new String[][]{new String[]{
            NfcA.class.getName(),
            IsoDep.class.getName(),
            MifareClassic.class.getName(),
            MifareUltralight.class.getName()
    }};

    private void enableNfcDispatch() {
        if (getActivity() == null) {
            return;
        }
        try {
            // The pending intent targets the hosting activity's own class with
            // FLAG_ACTIVITY_SINGLE_TOP. A discovered tag is then delivered to the running activity
            // instead of starting a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, new Intent(getActivity(), getActivity().getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), ViewUtils.combineFlags());
            IntentFilter filter = new IntentFilter();
            filter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
            filter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
            filter.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);


            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());
            // A missing or switched-off adapter is turned into an exception. The catch below only
            // logs it, so the NFC header stays hidden and the dialog still works for manual entry.
            if ((adapter == null) || !adapter.isEnabled()) {
                throw new UnsupportedOperationException(getString(R.string.error_no_nfc));
            }

            adapter.enableForegroundDispatch(getActivity(), pendingIntent, new IntentFilter[]{filter}, nfcTechClasses);
            // The NFC header becomes visible only after dispatch has been enabled.
            nfcHeader.setVisibility(View.VISIBLE);
        } catch (UnsupportedOperationException e) {
            ViewUtils.logException(e);
        }
    }

    private void disableNfcDispatch() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (adapter != null) {
            try {
                // Runs from onPause. Any exception from disabling is ignored, so pausing the
                // dialog does not fail.
                adapter.disableForegroundDispatch(getActivity());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Both message helpers do nothing until onCreateView has set messageBar.
     */
    private void showMessageRes(int resId) {
        if (messageBar != null) {
            messageBar.setText(resId);
        }
    }

    private void showError(String error) {
        if (messageBar != null) {
            messageBar.setText(error);
        }
    }

    private void onWriteAttemptFailed() {
        // The counter is compared after it is incremented. With a limit of 3, the first two
        // failures show the sub-code 4 message, and the third dismisses the dialog and reports
        // onMaxRetriesReached.
        retryCount++;
        if (retryCount >= SettingsManager.getInstance().getAddTransportErrorLimit()) {
            dismiss();
            listener.onMaxRetriesReached();
        } else {
            showMessageRes(R.string.err_saving_tag_4);
        }
    }

    private void loadBalance(String alias) {
        final RetrofitClient.ApiCallback<ResponseTagBalance> callback = (tagBalance, e) -> onBalanceLoaded(tagBalance, e);

        saveButton.showProgress();
        // Fades out any previously shown balance, so an old amount is not visible while a new one
        // loads.
        ViewUtils.fadeToVisibility(balanceLayout, View.INVISIBLE);
        RetrofitClient.getInstance().getTagBalance(alias, callback);
    }

    private void onBalanceLoaded(ResponseTagBalance tag, AuthException e) {
        // A response that arrives after the dialog has dropped below STARTED is ignored, so views
        // are not touched after it stops.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }
        saveButton.setEnabled(true);
        if (e != null) {
            // In balance mode sub-code 4 only shows its message and does not count toward the
            // retry limit.
            if (e.subCode == 4) {
                showMessageRes(R.string.err_saving_tag_4);
            } else {
                showError(e.toUserMessage(messageBar.getContext()));
            }
        } else {
            CurrencyFormat currencyFormat;
            long balance;
            // Parsing the currency or the balance can fail, and so can reading fields of a null
            // response that comes without an exception. Any of these shows the network error, and
            // the balance stays hidden.
            try {
                currencyFormat = CurrencyFormat.fromCode(tag.currency);
                balance = Long.parseLong(tag.balance);
            } catch (Exception ignored) {
                showMessageRes(R.string.err_network);
                return;
            }

            TextView balanceView = balanceLayout.findViewById(R.id.d_addtag_balance_amount);
            // The long balance is converted by the currency format. It is then shown with that
            // currency's number of decimals and its unit.
            balanceView.setText(DateFormatter.formatDecimalWithUnit(currencyFormat.toDecimal(balance), currencyFormat.getDecimals(), currencyFormat.getUnit()));
            ViewUtils.fadeToVisibility(balanceLayout, View.VISIBLE);
        }
    }

    private void onSaveClicked(View unused) {
        // The number field is chosen by whether a number mask is configured. The plain field only
        // needs text, and the masked field must reach the configured number length.
        if (settings.getNumberMask() == null) {
            if (TextUtils.isEmpty(number.getText())) {
                number.markInvalid();
                return;
            } else {
                // Looks up an existing tag whose alias matches the typed number with
                // case-insensitive order. When saving, a non-null result is treated as a
                // duplicate.
                NfcTag tag = App.getBoxStore().boxFor(NfcTag.class)
                        .query()
                        .equal(NfcTagEntityInfo.aliasProperty, number.getText(), QueryBuilder.StringOrder.CASE_INSENSITIVE)
                        .build().findFirst();
                if (tag != null && !checkBalance) {
                    number.markInvalid();
                    showMessageRes(R.string.err_saving_tag_duplicate_alias);
                    return;
                }
            }
        } else {
            if (maskedNumber.getText().length() < settings.getNumberLength()) {
                maskedNumber.markInvalid();
                return;
            } else {
                String lookupAlias = maskedNumber.getText();
                if (2 == SettingsManager.getInstance().getTagNumberScanMode() && lookupAlias.length() == 11) {
                    lookupAlias = lookupAlias.substring(0, 10);
                }
                NfcTag tag = App.getBoxStore().boxFor(NfcTag.class)
                        .query()
                        .equal(NfcTagEntityInfo.aliasProperty, lookupAlias, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                        .build().findFirst();
                // In balance mode a masked number that is already stored is allowed, so a saved
                // card's balance can still be checked, as on the unmasked path above.
                if (tag != null && !checkBalance) {
                    maskedNumber.markInvalid();
                    showMessageRes(R.string.err_saving_tag_duplicate_alias);
                    return;
                }
            }
        }

        // Balance mode ends here once the number is valid. The code, name and account checks below
        // apply only when saving.
        if (checkBalance) {
            String alias = settings.getNumberMask() == null ? number.getText() : maskedNumber.getText();
            loadBalance(alias);
            return;
        } else {
            // A fixed code from settings replaces user input, so no code field is checked.
            if (settings.getFixedCode() == null) {
                if (settings.getCodeMask() == null) {
                    if (TextUtils.isEmpty(code.getText())) {
                        code.markInvalid();
                        return;
                    }
                } else {
                    if (maskedCode.getText().length() < settings.getCodeLength()) {
                        maskedCode.markInvalid();
                        return;
                    }
                }
            }

            if (TextUtils.isEmpty(name.getText())) {
                name.markInvalid();
                return;
            } else {
                // Names must be unique among stored tags, compared with case-insensitive order.
                NfcTag tag = App.getBoxStore().boxFor(NfcTag.class)
                        .query()
                        .equal(NfcTagEntityInfo.nameProperty, name.getText(), QueryBuilder.StringOrder.CASE_INSENSITIVE)
                        .build().findFirst();
                if (tag != null) {
                    name.markInvalid();
                    showMessageRes(R.string.err_saving_tag_duplicate_name);
                    return;
                }
            }

            NfcTag tag = new NfcTag();
            tag.setName(name.getText());
            tag.setType("transport_card");
            String alias;
            if (settings.getNumberMask() == null) {
                alias = number.getText();
            } else {
                // In scan mode 2 the masked number must be exactly 11 characters, and only the
                // first 10 become the alias. For example, "12345678901" is saved as alias
                // "1234567890".
                if (2 == SettingsManager.getInstance().getTagNumberScanMode()) {
                    if (maskedNumber.getText().length() != 11) {
                        maskedNumber.markInvalid();
                        return;
                    } else {
                        alias = maskedNumber.getText().substring(0, 10);
                    }
                } else {
                    alias = maskedNumber.getText();
                }
            }
            tag.setAlias(alias);

            // The fixed code wins when configured. Otherwise the code comes from whichever code
            // field onCreateView left visible.
            String codeValue =
                    settings.getFixedCode() == null
                            ? (settings.getCodeMask() == null
                            ? code.getText() : maskedCode.getText()) : settings.getFixedCode();
            tag.setCode(codeValue);

            // The tag is sent only when the account spinner has a selected item. Without one the
            // click ends without a request or a message.
            if (accountSpinner.getItem() != null) {
                tag.setAccountId(accountSpinner.getItem().getId());
                writeTag(tag);
            }
        }
    }

    @Override
    public void onClear() {
        showMessageRes(R.string.err_camera_permission_required);
    }

    /**
     * Fills the number field that matches the mask setting, and only for transport card tags.
     * Other non-null tags are ignored without a message, and a null tag shows the bad-discovery
     * error.
     */
    public void fillFromTag(NfcTag tag) {
        if (tag != null) {
            if (tag.isTransportCard()) {
                if (settings.getNumberMask() == null) {
                    number.setText(tag.getAlias());
                } else {
                    maskedNumber.setMaskedText(tag.getAlias());
                }
            }
        } else {
            showMessageRes(R.string.d_addtag_error_bad_discovered);
        }
    }

    @Override
    public void onQuery(String raw) {
        ViewUtils.debugPrint("SCANNED RAW VALUE: " + raw);
        // Only digits from the scanned value are kept. The field is chosen by whether a number
        // length is configured, not by the mask check used in onSaveClicked.
        if (settings.getNumberLength() > 0) {
            maskedNumber.setMaskedText(ViewUtils.extractDigits(raw));
        } else {
            number.setText(ViewUtils.extractDigits(raw));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Object listenerObj = null;
        // The hosting context is tried first and the parent fragment second. Attaching to anything
        // that implements neither fails at once with an exception.
        if (context instanceof AddTagListener) {
            listenerObj = context;
        } else if (getParentFragment() instanceof AddTagListener) {
            listenerObj = getParentFragment();
        }

        if (listenerObj != null) {
            listener = (AddTagListener) listenerObj;
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + AddTagListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.MainDialog);
        if (getArguments() != null) {
            presetName = getArguments().getString("argName");
            useAccounts = getArguments().getBoolean("argUseAccounts");
            checkBalance = getArguments().getBoolean("argCheckBalance");
            // Balance mode always turns accounts off, whatever the caller passed.
            if (checkBalance) {
                useAccounts = false;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_tag_new_ex, container, false);

        TextView title = root.findViewById(R.id.d_tag_new_title);

        // Balance mode relabels the title and save button, and hides the balance area until a
        // result arrives.
        if (checkBalance) {
            title.setText(R.string.d_header_check_balance);
        }

        // nfc header
        nfcHeader = root.findViewById(R.id.ac_addtag_header_nfc);

        // message bar
        messageBar = root.findViewById(R.id.common_msg_error);

        balanceLayout = root.findViewById(R.id.d_addtag_balance);
        if (checkBalance) {
            balanceLayout.setVisibility(View.INVISIBLE);
        }

        number = root.findViewById(R.id.d_addtag_number);
        code = root.findViewById(R.id.d_addtag_code);
        maskedNumber = root.findViewById(R.id.d_addtag_number_masked);
        maskedCode = root.findViewById(R.id.d_addtag_code_masked);

        // Loaded here rather than in onCreate. Every field setup below, and all later validation,
        // depends on it.
        settings = SettingsManager.getInstance().getCardMask();

        if (settings.getNumberMask() != null) {
            number.setVisibility(View.GONE);
            // Only the first character of the configured mask character is used as the
            // placeholder.
            maskedNumber.setMask(settings.getNumberMask(), settings.getMaskChar().charAt(0));
            maskedNumber.setLabel(R.string.d_addtag_number);
            // Repeats the length check before moving focus, because the IME "next" action can fire
            // before the number is complete. onNumberEntered then handles the completed-text
            // event.
            maskedNumber.setOnEditorAction(EditorInfo.IME_ACTION_NEXT, () -> {
                        if (maskedNumber.getText().length() < settings.getNumberLength()) {
                            maskedNumber.markInvalid();
                        } else {
                            maskedNumber.clearFocus();
                            if (checkBalance && settings.getFixedCode() != null) {
                                ViewUtils.hideKeyboard(maskedNumber);
                            } else {
                                (settings.getFixedCode() != null ? name : settings.getCodeMask() != null ? maskedCode : code).focusInput();
                            }
                        }
                    }
            );
            maskedNumber.setTextEnteredListener(text -> onNumberEntered(text));
        } else {
            maskedNumber.setVisibility(View.GONE);
            // The unmasked number field has no completion event, so the IME action does both the
            // empty check and the focus move.
            number.setOnEditorAction(EditorInfo.IME_ACTION_NEXT, () -> {
                if (TextUtils.isEmpty(number.getText())) {
                    number.markInvalid();
                } else {
                    number.clearFocus();
                    if (checkBalance && settings.getFixedCode() != null) {
                        ViewUtils.hideKeyboard(number);
                    } else {
                        (settings.getFixedCode() != null ? name : settings.getCodeMask() != null ? maskedCode : code).focusInput();
                    }
                }
            });
        }

        // Exactly one code field stays visible: plain or masked, depending on whether a code mask
        // is set. Both are hidden when the code is fixed.
        if (settings.getFixedCode() == null) {
            if (settings.getCodeMask() == null) {
                maskedCode.setVisibility(View.GONE);
                code.setOnEditorAction(EditorInfo.IME_ACTION_NEXT, () -> validateCode());
            } else {
                code.setVisibility(View.GONE);
                maskedCode.setMask(settings.getCodeMask(), settings.getMaskChar().charAt(0));
                maskedCode.setLabel(R.string.d_addtag_code);
                maskedCode.setOnEditorAction(EditorInfo.IME_ACTION_NEXT, () -> validateMaskedCode());
            }
        } else {
            code.setVisibility(View.GONE);
            maskedCode.setVisibility(View.GONE);
        }

        TextView balanceHint = root.findViewById(R.id.d_addtag_balance_common_hint);

        accountSpinner = root.findViewById(R.id.ac_addtag_account);
        accountSpinner.setLabel(R.string.ac_addtag_label_accounts);

        // The spinner is always filled with stored accounts ordered by name, even
        // when it is then hidden.
        List<Account> accounts = App.getBoxStore().boxFor(Account.class).query().order(AccountFields.nameProperty).build().find();
        accountSpinner.setItems(accounts);

        // The account spinner and its balance hint are shown only when accounts are enabled and
        // the dialog is not in balance mode.
        if (!useAccounts || checkBalance) {
            balanceHint.setVisibility(View.GONE);
            accountSpinner.setVisibility(View.GONE);
        }

        name = root.findViewById(R.id.ac_addtag_tag_name);
        if (checkBalance) {
            name.setVisibility(View.GONE);
        } else {
            // The preset name fills the name field only when saving. In balance mode the name
            // field is hidden.
            name.setText(presetName);
            name.setOnEditorAction(EditorInfo.IME_ACTION_DONE, () -> validateName());
        }

        saveButton = root.findViewById(R.id.ac_addtag_btn_save);
        if (checkBalance) {
            saveButton.setText(getString(R.string.btn_check_balance));
        }
        saveButton.setOnClickListener(saveClickListener);

        root.findViewById(R.id.ac_addtag_btn_cancel).setOnClickListener(this::onCancelClicked);

        // scan button depends on the configured scan mode
        if (1 == SettingsManager.getInstance().getTagNumberScanMode()) {
            root.findViewById(R.id.d_tag_new_scan).setVisibility(View.VISIBLE);
            root.findViewById(R.id.d_tag_new_scan).setOnClickListener(this::onScanClicked);
        } else if (2 == SettingsManager.getInstance().getTagNumberScanMode()) {
            root.findViewById(R.id.d_tag_new_scan).setVisibility(View.VISIBLE);
            root.findViewById(R.id.d_tag_new_scan).setOnClickListener(this::onScanNfcClicked);
            if (!checkBalance) {
                maskedNumber.setReadonly(true);
            }
        }

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Fires onDismissed on every dismissal while attached, including dismissals after a
        // successful save or after the retry limit is reached.
        if (listener != null) {
            listener.onDismissed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with onResume, so foreground dispatch is active only while the dialog is resumed.
        disableNfcDispatch();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Foreground NFC dispatch is enabled only in scan mode 1. Scan mode 2 reads tags through
        // its own scan dialog instead.
        if (1 == SettingsManager.getInstance().getTagNumberScanMode()) {
            enableNfcDispatch();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Implemented by the hosting context or by the parent fragment. onAttach fails when neither
     * implements it.
     */
    public interface AddTagListener {
        void onTagSaved(NfcTag tag);
        void onMaxRetriesReached();
        void onDismissed();
    }
}
