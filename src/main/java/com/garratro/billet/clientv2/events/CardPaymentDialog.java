/*
 * Shows a bottom-sheet payment form for one tag, letting the user pay from a system account, a
 * stored card or a newly typed card. newInstance packs the tag id and banner into the arguments,
 * onCreate reads them back, onCreateView collects the views, and onViewCreated wires listeners,
 * spinner contents and input masks. Pressing pay validates the new-card fields only when that
 * source is selected. submitPayment then shows progress and, two seconds later, calls
 * onRegisterResult with no response and no error. If the dialog is still started, it re-enables
 * the button, closes itself and reports the tag id to the PaymentListener found in onAttach.
 */
package com.garratro.billet.clientv2.events;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Calendar;

import androidx.lifecycle.Lifecycle;

import com.garratro.billet.clientv2.control.SpinnerAccount;
import com.garratro.billet.clientv2.control.SpinnerNfcTag;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonMaskedNumber;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.Response3DsRegister;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.saptco.android.afct.R;

import binding.CardPaymentBinding;
import app.dialogs.TagsFragment;

public class CardPaymentDialog extends BottomSheetDialogFragment {


    private CommonButtonLight payButton;
    private MessageBar messageBar;
    /**
     * Read from the arguments in onCreate and passed back unchanged through onPaid. It stays 0 if
     * the dialog was created without arguments.
     */
    private double tagId;
    private String banner;
    private TextView bannerView;
    
    private RadioButton storedCardRadio;
    private RadioButton newCardRadio;
    private RadioButton accountRadio;
    
    private SpinnerAccount accountSpinner;
    private SpinnerNfcTag storedCardSpinner;
    private LinearLayout newCardLayout;
    
    private CommonMaskedNumber panField;
    private CommonMaskedNumber expiryField;
    private CommonMaskedNumber cvcField;
    private CommonText holderField;
    
    /**
     * Set in onAttach and cleared in onDetach, so it is only non-null while the dialog is
     * attached.
     */
    private PaymentListener listener;


    /**
     * Kept as fields so the same listener instances are shared by the pay button and all three
     * radio buttons.
     */
    private final View.OnClickListener payClickListener = this::onPayClick;
    private final CompoundButton.OnCheckedChangeListener checkedListener = this::onSourceChecked;


    public CardPaymentDialog() {
    }


    @Override
    public String toString() {
        return getClass().getSimpleName();
    }


    /**
     * Uses the raw ApiCallback type and passes null for both the response and the error.
     */
    private static void dispatchEmptyCallback(RetrofitClient.ApiCallback apiCallback) {
        apiCallback.onResult(null, null);
    }


    /**
     * Fires on completed payment simulation.
     */
    private void onRegisterResult(Response3DsRegister response3DsRegister, AuthException e) {
        // Does nothing once the dialog has stopped. After onDetach the lifecycle is below STARTED,
        // so the listener, which is null by then, is never called.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            if (getContext() == null) {
                return;
            }
            // The order is deliberate: the button leaves its progress state, the sheet closes,
            // then the host is told about the payment.
            payButton.setEnabled(true);
            dismiss();
            listener.onPaid(tagId);
        }
    }


    private void onPayClick(View view) {
        // Only the new-card source is validated. Each failing check shows its message, focuses and
        // highlights its field, and returns, so at most one error appears per press. Stored-card
        // and account payments go straight to submitPayment.
        if (newCardRadio.isChecked()) {
            // check for errors
            if (panField.getText().length() < 16 || !AppUtils.isValidCardNumber(panField.getText())) {
                // The PAN needs at least 16 characters and must pass AppUtils.isValidCardNumber.
                showError(R.string.ac_addcard_err_pan);
                panField.requestInputFocus();
                panField.highlightError();
                return;
            }

            if (!AppUtils.isValidCardNumber(panField.getText())) {
                showError(R.string.err_saving_card_invalid_pan);
                panField.requestInputFocus();
                panField.highlightError();
                return;
            }

            // Expiry is read as MMYY: the first two characters are the month and the next two are
            // the year.
            if (expiryField.getText().length() < 4) {
                showError(R.string.err_saving_card_invalid_expiry);
                expiryField.requestInputFocus();
                expiryField.highlightError();
                return;

            } else {
                // Example: "0725" gives month 7 and year 25, which passes. "1325" fails the month
                // range and "07AB" fails parsing, and both show the same expiry error.
                String month = expiryField.getText().substring(0, 2);
                try {
                    int mo = Integer.parseInt(month);
                    if (mo < 1 || mo > 12) {
                        // Out-of-range values jump into the parse-failure branch, so every bad
                        // month gets a single message.
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException e) {
                    showError(R.string.err_saving_card_invalid_expiry);
                    expiryField.requestInputFocus();
                    expiryField.highlightError();
                    return;
                }
                String year = expiryField.getText().substring(2, 4);
                try {
                    int yr = Integer.parseInt(year);
                    Calendar now = Calendar.getInstance();
                    int curYr = now.get(Calendar.YEAR) % 100;
                    // The expiry must not lie before the current month and year.
                    if (yr < curYr || (yr == curYr && Integer.parseInt(month) < now.get(Calendar.MONTH) + 1)) {
                        throw new NumberFormatException();
                    }
                } catch (NumberFormatException e) {
                    showError(R.string.err_saving_card_invalid_expiry);
                    expiryField.requestInputFocus();
                    expiryField.highlightError();
                    return;
                }
            }

            // Only minimum lengths are checked here: three characters for the CVC and four for the
            // holder name.
            if (cvcField.getText().length() < 3) {
                showError(R.string.ac_addcard_err_cvc);
                cvcField.requestInputFocus();
                cvcField.highlightError();
                return;
            }

            if (holderField.getText().length() < 3) {
                showError(R.string.ac_addcard_err_holder);
                holderField.requestInputFocus();
                holderField.highlightError();
                return;
            }
        }

        submitPayment();
    }

    private void onSourceChecked(CompoundButton buttonView, boolean isChecked) {
        // Radio buttons also fire when they become unchecked. Ignoring that call means each switch
        // is handled once, by the newly checked button.
        if (!isChecked) {
            return;
        }

        if (buttonView.getId() == storedCardRadio.getId()) {
            // Each branch shows exactly one panel and fades the other two to INVISIBLE. That hides
            // them but keeps their space, so the sheet keeps its height.
            AppUtils.fadeToVisibility(accountSpinner, View.INVISIBLE);
            AppUtils.fadeToVisibility(newCardLayout, View.INVISIBLE);
            AppUtils.fadeToVisibility(storedCardSpinner, View.VISIBLE);
            return;
        }

        if (buttonView.getId() == newCardRadio.getId()) {
            AppUtils.fadeToVisibility(accountSpinner, View.INVISIBLE);
            AppUtils.fadeToVisibility(newCardLayout, View.VISIBLE);
            AppUtils.fadeToVisibility(storedCardSpinner, View.INVISIBLE);
            return;
        }

        if (buttonView.getId() == accountRadio.getId()) {
            AppUtils.fadeToVisibility(accountSpinner, View.VISIBLE);
            AppUtils.fadeToVisibility(newCardLayout, View.INVISIBLE);
            AppUtils.fadeToVisibility(storedCardSpinner, View.INVISIBLE);
        }
    }

    /**
     * Runs on the PAN field's IME action. A failing value is only highlighted and focus stays put;
     * a passing one moves focus to the expiry field.
     */
    private void validatePan() {
        if (panField.getText().length() < 16 || !AppUtils.isValidCardNumber(panField.getText())) {
            panField.highlightError();
            return;
        }

        panField.clearFocus();
        expiryField.requestInputFocus();
    }

    /**
     * Called when the field reports its text as entered. It moves focus without checking the
     * value.
     */
    private void onPanEntered(String pan) {
        panField.clearFocus();
        expiryField.requestInputFocus();
    }

    /**
     * Same pattern as validatePan, moving to the CVC field once four characters are present.
     */
    private void validateExpiry() {
        if (expiryField.getText().length() < 4) {
            expiryField.highlightError();
            return;
        }

        expiryField.clearFocus();
        cvcField.requestInputFocus();
    }

    private void onExpiryEntered(String expiry) {
        expiryField.clearFocus();
        cvcField.requestInputFocus();
    }

    private void validateCvc() {
        if (cvcField.getText().length() < 3) {
            cvcField.highlightError();
            return;
        }

        cvcField.clearFocus();
        holderField.requestInputFocus();
    }

    private void onCvcEntered(String cvc) {
        cvcField.clearFocus();
        holderField.requestInputFocus();
    }

    /**
     * Last field in the chain, so success hides the keyboard instead of moving focus.
     */
    private void validateHolder() {
        if (holderField.getText().length() < 3) {
            holderField.highlightError();
            return;
        }

        holderField.clearFocus();
        AppUtils.hideKeyboard(holderField);
    }

    
    /**
     * Arguments survive fragment re-creation, unlike constructor parameters. That is why the
     * values travel through the Bundle and the constructor stays empty.
     */
    public static CardPaymentDialog newInstance(double tagId, String banner) {
        Bundle args = new Bundle();
        args.putDouble("argTagId", tagId);
        args.putString("argBanner", banner);
        CardPaymentDialog fragment = new CardPaymentDialog();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * messageBar exists only after onCreateView; an error raised before that is dropped.
     */
    private void showError(int resId) {
        if (messageBar != null) {
            messageBar.setText(resId);
        }
    }


    private void submitPayment() {
        // The callback is built first and delivered after a 2000 ms delay. No request is made
        // here.
        RetrofitClient.ApiCallback<Response3DsRegister> apiCallback = (response, e) -> onRegisterResult(response, e);
        // Progress stays until onRegisterResult re-enables the button, which happens only if the
        // dialog is still started.
        payButton.showProgress();
        AppUtils.postDelayedOnMain(() -> dispatchEmptyCallback(apiCallback), 2000);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is tried first, then the parent fragment. If neither implements
        // PaymentListener, attaching throws a RuntimeException naming both types.
        if (context instanceof PaymentListener) {
            listener = (PaymentListener) context;

        } else {
            if (getParentFragment() instanceof PaymentListener) {
                listener = (PaymentListener) getParentFragment();

            } else {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " +
                        PaymentListener.class.getSimpleName() + " implementation.");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style is set in onCreate, before the dialog and its view are created.
        setStyle(BottomSheetDialogFragment.STYLE_NO_TITLE, R.style.DialogStyleBpcBottom);
        if (getArguments() != null) {
            tagId = getArguments().getDouble("argTagId");
            banner = getArguments().getString("argBanner");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CardPaymentBinding binding = CardPaymentBinding.inflate(inflater);
        messageBar = binding.messageBar;
        bannerView = binding.bannerView;
        payButton = binding.payButton;
        storedCardRadio = binding.storedCardRadio;
        newCardRadio = binding.newCardRadio;
        accountRadio = binding.accountRadio;
        accountSpinner = binding.accountSpinner;
        storedCardSpinner = binding.storedCardSpinner;
        newCardLayout = binding.newCardLayout;
        panField = binding.panField;
        expiryField = binding.expiryField;
        cvcField = binding.cvcField;
        holderField = binding.holderField;

        return binding.getRoot();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A null banner, as when arguments are missing, leaves the banner text empty.
        bannerView.setText(banner);

        payButton.setOnClickListener(payClickListener);

        storedCardRadio.setOnCheckedChangeListener(checkedListener);
        newCardRadio.setOnCheckedChangeListener(checkedListener);
        accountRadio.setOnCheckedChangeListener(checkedListener);

        // Every Account in the app's box store is offered, loaded in full here when the view is
        // created.
        accountSpinner.setItems(App.getBoxStore().boxFor(Account.class).getAll());
        accountSpinner.setLabel("Choose system account to pay from");
        storedCardSpinner.setItems(TagsFragment.getPaymentReadyTags());
        storedCardSpinner.setLabel("Choose stored card to pay");



        // Masks use '#' as the placeholder: 16 PAN characters in groups of four, MM / YY for the
        // expiry and three for the CVC.
        panField.setMask("#### #### #### ####", '#');
        // Each field has two ways forward. The IME next action validates first, while the
        // text-entered callback moves on at once.
        panField.setImeActionListener(EditorInfo.IME_ACTION_NEXT, this::validatePan);
        panField.setTextEnteredListener(s -> CardPaymentDialog.this.onPanEntered(s));


        expiryField.setMask("## / ##", '#');
        expiryField.setImeActionListener(EditorInfo.IME_ACTION_NEXT, this::validateExpiry);
        expiryField.setTextEnteredListener(s -> CardPaymentDialog.this.onExpiryEntered(s));

        cvcField.setMask("###", '#');
        cvcField.setImeActionListener(EditorInfo.IME_ACTION_NEXT, this::validateCvc);
        cvcField.setTextEnteredListener(s -> CardPaymentDialog.this.onCvcEntered(s));

        // The holder field has no mask and no text-entered callback, so only its IME action checks
        // it.
        holderField.setImeActionListener(EditorInfo.IME_ACTION_NEXT, this::validateHolder);


    }


    /**
     * Implemented by the host activity or parent fragment. onPaid receives the tag id that was
     * passed to newInstance.
     */
    public interface PaymentListener {

        void onPaid(double tagId);
    }
}
