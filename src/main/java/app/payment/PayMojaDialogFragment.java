/*
 * A dialog where the user enters a card number, or picks a stored NFC tag, and a ticket count for
 * a trip, then reserves and pays. Pressing pay validates the number and count and sends a lock
 * request. On success it either submits a card payment for the locked tickets, when the switch is
 * on, or sends a direct pay-ticket request. Either outcome is reported to the attached
 * PaymentListener and the dialog is dismissed. The trip and fare kind arrive as fragment
 * arguments, and a watcher on the count field recomputes the shown total from the trip's unit
 * amount on every edit.
 */
package app.payment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.clientv2.control.SpinnerNfcTag;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonMaskedNumber;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dtotrain.LockTicketRequestMoja;
import com.garratro.billet.commonlib.data.dtotrain.LockedTicketResultMoja;
import com.garratro.billet.commonlib.data.dtotrain.PayTicketRequestMojaDebug;
import com.garratro.billet.commonlib.data.dtotrain.PaymentRequestMoja;
import com.garratro.billet.commonlib.data.dtotrain.PaymentResultMoja;
import com.garratro.billet.commonlib.data.dtotrain.SearchResultMoja;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.saptco.android.afct.R;

import java.util.List;

import currency.CurrencyFormat;

/**
 * onAttach throws unless the host Context or the parent fragment implements PaymentListener.
 */
public class PayMojaDialogFragment extends AppCompatDialogFragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_TRIP = "argTrip";
    private static final String ARG_TOTAL = "argTotal";
    private static final String ARG_COUNT = "argCount";
    private static final String ARG_FARE_KIND = "argFareKind";

    /**
     * Keys for keeping the PAN and ticket count across recreation, written in onSaveInstanceState
     * and read in onViewStateRestored.
     */
    private static final String KEY_PAN = "keyPan";
    private static final String KEY_COUNT = "keyCount";

    /**
     * ticket is true with a null message after the direct pay-ticket path. It is false with the
     * server's description after a card payment.
     */
    public interface PaymentListener {
        void onPaymentDone(boolean ticket, String message);
    }

    /**
     * Set in onAttach and cleared in onDetach; the network callbacks reach it only after their
     * getContext() check passes.
     */
    private PaymentListener listener;

    private LabeledTextView totalView;

    private CommonMaskedNumber panInput;
    private CommonMaskedNumber expiryInput;
    private CommonMaskedNumber cvcInput;
    private CommonText holderInput;
    private CommonText countInput;
    private SwitchAccent paySwitch;

    private SpinnerNfcTag tagSpinner;

    private CommonButtonLight payButton;

    private CommonButtonLightAccent cancelButton;
    private MessageBar messageBar;

    private double total;
    private int count;
    private String fareKind;
    /**
     * updateTotal dereferences this without a null check, so the fragment has to be created with a
     * trip argument.
     */
    private SearchResultMoja trip;


    /**
     * Keeps the count field digits-only and the total label in step. When the text holds
     * non-digits, the field is rewritten with digits only, and that rewrite fires this watcher
     * again. ignoreChange swallows exactly that one nested call. For example, typing "3a" updates
     * the total for 3 and sets the field to "3".
     */
    private final TextWatcher amountWatcher = new TextWatcher() {

        private boolean ignoreChange = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            if (ignoreChange) {
                ignoreChange = false;
                return;
            }

            String ss = AppUtils.extractDigits(s.toString());
            if (!s.toString().equals(ss)) {

                // Only reached when characters were stripped: "abc" becomes "1". A field the user
                // empties entirely is already equal to its digits and takes the else branch
                // instead.
                if (TextUtils.isEmpty(ss)) {
                    ss = "1";
                }

                // Set before setText so the afterTextChanged call that the rewrite triggers
                // returns without work.
                ignoreChange = true;
                updateTotal(ss);
                countInput.setText(ss);
                // Moves the cursor to the end, since the programmatic replace would otherwise
                // leave it elsewhere.
                countInput.getEditText().setSelection(ss.length());

            } else {
                // For empty text, updateTotal fails to parse and clears the total label.
                updateTotal(ss);
            }
        }
    };

    private final LabeledSpinner.SelectListener<NfcTag> tagSelectListener = this::onTagSelected;

    private final View.OnClickListener payClickListener = this::onPayClicked;

    /**
     * Success needs no error, a non-null result and a non-empty description; anything else shows
     * the network error. The cancel button and pay button are restored in both cases. The
     * getContext() check skips all of this once the fragment is detached and listener is null.
     */
    private void onPaymentResult(PaymentResultMoja result, AuthException err) {
        if (getContext() == null) {
            return;
        }

        AppUtils.fadeToVisibility(cancelButton, View.VISIBLE);
        payButton.setEnabled(true);

        if (err == null && result != null && !TextUtils.isEmpty(result.getDescription())) {
            dismiss();
            listener.onPaymentDone(false, result.getDescription());
        } else {
            showErrorResource(R.string.err_network);
        }
    }

    /**
     * The raw List holds the locked tickets, and the switch picks the payment path. On success the
     * pay button stays busy until the payment callback runs; only a failed lock re-enables it
     * here.
     */
    private void onLockResult(List result, AuthException err) {
        if (getContext() == null) {
            return;
        }

        //noinspection unchecked
        if (err == null && result != null) {
            if (paySwitch.isChecked()) {
                // Card path: passes the PAN text and the locked tickets, with fixed validity and
                // currency arguments.
                submitPayment(panInput.getText(), 1L, "XOF", result);
            } else {
                payTicket(result);
            }
        } else {
            showErrorResource(R.string.err_network);
            AppUtils.fadeToVisibility(cancelButton, View.VISIBLE);
            payButton.setEnabled(true);
        }
    }

    /**
     * Checks in order: the PAN has at least 16 characters, its first character is '1', the count
     * is non-empty, and it parses to at least 1. The first failure marks its field invalid and
     * stops, and only the leading-character check also shows a message. After that the cancel
     * button is hidden, progress is shown and the lock request is sent.
     */
    private void onPayClicked(View v) {
        if (getView() == null) {
            return;
        }

        if (panInput.getText().length() < 16) {
            panInput.markInvalid();
            return;
        }

        if (panInput.getText().charAt(0) != '1') {
            panInput.markInvalid();
            showError("Invalid MOJA Card Pan, please check");
            return;
        }

        if (countInput.getText().length() < 1) {
            countInput.markInvalid();
            return;
        }

        // This local shadows the count field, which keeps the value from the arguments.
        int count;

        try {
            count = Integer.parseInt(countInput.getText());
            if (count < 1) {
                // Values below 1 reuse the parse-failure path, so "0" and an overflowing
                // "99999999999" both just mark the field invalid.
                throw new NumberFormatException("");
            }
        } catch (NumberFormatException e) {
            countInput.markInvalid();
            return;
        }

        AppUtils.fadeToVisibility(cancelButton, View.INVISIBLE);
        payButton.showProgress();

        //noinspection unchecked
        RetrofitClient.ApiCallback<List<com.garratro.billet.commonlib.data.dtotrain.LockedTicketResultMoja>> lockCallback = (o, err) ->
                onLockResult(o, err);
        // The request carries the trip, the fare kind and the validated count, not the count from
        // the arguments.
        LockTicketRequestMoja request = new LockTicketRequestMoja(trip, fareKind, count);
        RetrofitClient.getInstance().lockTicketMoja(request, lockCallback);
    }

    /**
     * Id 0 is the placeholder entry added in onCreateView, and choosing it clears the PAN. Any
     * stored tag fills the PAN from its alias.
     */
    private void onTagSelected(NfcTag tag) {
        if (tag == null) {
            return;
        }

        if (tag.getId() == 0L) {
            panInput.setText("");
        } else {
            panInput.setNumber(tag.getAlias());
        }
    }

    /**
     * These text-entered callbacks only move focus forward. Unlike the IME action handlers, they
     * check no length first.
     */
    private void onPanEntered(String s) {
        panInput.clearFocus();
        countInput.focusInput();
    }

    private void onExpiryEntered(String s) {
        expiryInput.clearFocus();
        cvcInput.focusInput();
    }

    /**
     * Requires at least 3 characters, matching the "###" mask, before moving on to the holder
     * field.
     */
    private void onCvcSubmitted() {
        if (cvcInput.getText().length() < 3) {
            cvcInput.markInvalid();
            return;
        }
        cvcInput.clearFocus();
        holderInput.focusInput();
    }

    private void onCvcEntered(String s) {
        cvcInput.clearFocus();
        holderInput.focusInput();
    }

    /**
     * The holder is the last field in the IME chain, so a valid entry only clears focus.
     */
    private void onHolderSubmitted() {
        if (holderInput.getText().length() < 3) {
            holderInput.markInvalid();
            return;
        }
        holderInput.clearFocus();
    }

    /**
     * Hides the keyboard as well, since count is where the PAN field's forward chain ends.
     */
    private void onCountSubmitted() {
        if (countInput.getText().length() < 1) {
            countInput.markInvalid();
            return;
        }

        countInput.clearFocus();
        AppUtils.hideKeyboard(countInput);
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    /**
     * Success needs only no error and a non-null list; the listener then gets ticket=true and no
     * message.
     */
    private void onTicketPaid(List result, AuthException err) {
        if (getContext() == null) {
            return;
        }

        AppUtils.fadeToVisibility(cancelButton, View.VISIBLE);
        payButton.setEnabled(true);

        if (err == null && result != null) {
            dismiss();
            listener.onPaymentDone(true, null);
        } else {
            showErrorResource(R.string.err_network);
        }
    }

    /**
     * The values are put into the arguments Bundle so they survive recreation, because the
     * framework rebuilds the fragment with the empty constructor and the same arguments.
     */
    public static PayMojaDialogFragment newInstance(SearchResultMoja trip, double total, int count,
                                                    String fareKind) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_TRIP, trip);
        args.putDouble(ARG_TOTAL, total);
        args.putInt(ARG_COUNT, count);
        args.putString(ARG_FARE_KIND, fareKind);

        PayMojaDialogFragment fragment = new PayMojaDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity is tried first, then the parent fragment.
        if (context instanceof PaymentListener) {
            listener = (PaymentListener) context;
        } else if (getParentFragment() instanceof PaymentListener) {
            listener = (PaymentListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + PaymentListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, trip stays null and the first updateTotal call would fail.
        if (getArguments() != null) {
            trip = getArguments().getParcelable(ARG_TRIP);
            total = getArguments().getDouble(ARG_TOTAL);
            count = getArguments().getInt(ARG_COUNT);
            fareKind = getArguments().getString(ARG_FARE_KIND);
        }

        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.MainDialog);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent; the dialog supplies its own window.
        View view = inflater.inflate(R.layout.dialog_pay_moja, null);

        messageBar = view.findViewById(R.id.common_msg_error);

        totalView = view.findViewById(R.id.d_pay_moja_total);

        panInput = view.findViewById(R.id.d_pay_moja_pan);
        panInput.setLabel(R.string.d_addcard_pan);
        // The mask comes from settings, and the placeholder character is the first character of
        // the configured placeholder string.
        panInput.setMask(SettingsManager.getInstance().getCardNumberTemplate(),
                SettingsManager.getInstance().getMaskChar().charAt(0));

        // Unlike onPanEntered, this IME handler requires 16 characters before moving focus to the
        // count field.
        panInput.setImeActionListener(EditorInfo.IME_ACTION_NEXT, () -> {
            if (panInput.getText().length() < 16) {
                panInput.markInvalid();
                return;
            }

            panInput.clearFocus();
            countInput.focusInput();
        });

        panInput.setTextEnteredListener(this::onPanEntered);

        expiryInput = view.findViewById(R.id.d_pay_moja_expiry);
        expiryInput.setLabel(R.string.d_addcard_expiry);
        expiryInput.setMask("## / ##", '#');

        // Requires at least 4 characters of getText() before moving focus to the CVC field.
        expiryInput.setImeActionListener(EditorInfo.IME_ACTION_NEXT, () -> {
            if (expiryInput.getText().length() < 4) {
                expiryInput.markInvalid();
                return;
            }

            expiryInput.clearFocus();
            cvcInput.focusInput();
        });

        expiryInput.setTextEnteredListener(this::onExpiryEntered);

        cvcInput = view.findViewById(R.id.d_pay_moja_cvc);
        cvcInput.setMask("###", '#');

        cvcInput.setImeActionListener(EditorInfo.IME_ACTION_NEXT, this::onCvcSubmitted);
        cvcInput.setTextEnteredListener(this::onCvcEntered);

        holderInput = view.findViewById(R.id.d_pay_moja_holder);
        holderInput.setImeActionListener(EditorInfo.IME_ACTION_NEXT, this::onHolderSubmitted);

        countInput = view.findViewById(R.id.d_pay_moja_count);
        countInput.setImeActionListener(EditorInfo.IME_ACTION_NEXT, this::onCountSubmitted);
        // The watcher is attached here, and onViewStateRestored sets the count text later; that
        // fires the watcher and fills in the first total.
        countInput.getEditText().addTextChangedListener(amountWatcher);

        paySwitch = view.findViewById(R.id.d_pay_moja_switch_pay);

        cancelButton = view.findViewById(R.id.d_pay_moja_btn_cancel);
        cancelButton.setOnClickListener(this::onCancelClicked);

        payButton = view.findViewById(R.id.d_pay_moja_btn_pay);
        payButton.setOnClickListener(payClickListener);

        tagSpinner = view.findViewById(R.id.d_pay_moja_spinner_tags);

        // Placeholder entry with id 0 that onTagSelected treats as "no card"; it stays first in
        // the spinner.
        NfcTag allTags = new NfcTag();
        allTags.setId(0L);
        allTags.setAccountId(0L);
        allTags.setName(getString(R.string.label_moja_select_card_to_pay));

        // Each stored tag gets its alias appended to its name in 4-character groups after three
        // spaces, so alias "ABCDEFGH" turns name "Tag" into "Tag   ABCD EFGH". The tag's account
        // id is also set to 0.
        List<NfcTag> mojaTags = App.getBoxStore().boxFor(NfcTag.class).getAll();
        for (NfcTag tag : mojaTags) {
            List<String> chunks = AppUtils.splitIntoChunks(tag.getAlias(), 4);
            StringBuilder sb = new StringBuilder();
            for (String chunk : chunks) {
                sb.append(sb.length() > 0 ? " " : "").append(chunk);
            }

            tag.setName(tag.getName() + "   " + sb.toString());
            tag.setAccountId(0L);
        }

        // Inserted after the loop, so the placeholder's label is not reformatted.
        mojaTags.add(0, allTags);

        tagSpinner.setItems(mojaTags);
        // A list with only the placeholder means no stored tags, so the spinner is hidden and gets
        // no listener.
        if (mojaTags.size() == 1) {
            tagSpinner.setVisibility(View.GONE);
        } else {
            tagSpinner.setOnSelectListener(tagSelectListener);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once detached, the callbacks' getContext() checks return early, so the nulled listener
        // is not used.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PAN, panInput.getText());
        // The count is saved digits-only, matching what the watcher keeps in the field.
        outState.putString(KEY_COUNT, AppUtils.extractDigits(countInput.getText()));
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // A fresh dialog starts at one ticket, and the watcher turns that into a total. A restored
        // one gets back its count and PAN, the PAN through setNumber just as when a tag is
        // selected.
        if (savedInstanceState == null) {
            countInput.setText("1");
        } else {
            countInput.setText(savedInstanceState.getString(KEY_COUNT));
            panInput.setNumber(savedInstanceState.getString(KEY_PAN));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Wraps the PAN, fixed values and locked tickets into a payment request; the reply goes to
     * onPaymentResult.
     */
    private void submitPayment(String pan, long validity, String currency, List<LockedTicketResultMoja> result) {
        RetrofitClient.ApiCallback<PaymentResultMoja> paymentCallback = (o, err) ->
                onPaymentResult(o, err);
        PaymentRequestMoja request = PaymentRequestMoja.create(pan, validity, currency, result);
        RetrofitClient.getInstance().payMoja(request, paymentCallback);
    }

    /**
     * Sends the locked tickets straight to the pay-ticket call; the reply goes to onTicketPaid.
     */
    private void payTicket(List<LockedTicketResultMoja> result) {
        //noinspection unchecked
        RetrofitClient.ApiCallback<List<com.garratro.billet.commonlib.data.dtotrain.TicketsConfirmResponseMoja>> payCallback = (o, err) ->
                onTicketPaid(o, err);
        PayTicketRequestMojaDebug request = new PayTicketRequestMojaDebug(result);
        RetrofitClient.getInstance().payTicketMoja(request, payCallback);
    }

    /**
     * The total is the trip's unit amount times the count, formatted with the currency's pattern
     * and symbol. For example, an amount of 2500 and "3" shows 7500. The local total shadows the
     * field. Empty or unparsable text, including int overflow, clears the label instead.
     */
    private void updateTotal(String ss) {
        try {
            int c = Integer.parseInt(ss);

            double total = trip.getAmount() * c;
            CurrencyFormat format = CurrencyFormat.forCurrency(trip.getCurrency());
            totalView.setText(DateFormatter.formatAmount(total, format.getPattern(), format.getSymbol()));
        } catch (NumberFormatException e) {
            totalView.setText("");
        }
    }

    /**
     * messageBar is null until onCreateView runs, so errors shown before then are ignored.
     */
    public void showError(String error) {
        if (messageBar != null) {
            messageBar.setText(error);
        }
    }

    public void showErrorResource(int strId) {
        if (messageBar != null) {
            messageBar.setText(strId);
        }
    }
}
