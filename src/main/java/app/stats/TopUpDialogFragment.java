/*
 * Dialog that sends a top-up amount, taken from the user's balance, to their own or another mobile
 * number. onAttach finds the host Listener, and onCreateView wires the views, fills in the login
 * and shows the balance. A confirm click checks the amount, packs minor units and the number into
 * a Bundle, and shows a child confirmation dialog. onDialogDismissed then sends the request, and
 * onPaymentResult shows the error or closes and notifies the Listener. View fields are set only in
 * onCreateView, and the listener only between onAttach and onDetach.
 */
package app.stats;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.clientv2.AccountsFragment;
import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.AlertDialogFragment;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import binding.DialogTopupBinding;

import app.accounts.AccountStore;

import java.util.Locale;

import io.michaelrocks.libphonenumber.android.AsYouTypeFormatter;
import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber.PhoneNumber;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

import currency.CurrencyFormat;

public final class TopUpDialogFragment extends AppCompatDialogFragment implements AlertDialogFragment.AlertListener {
    public static final Companion Companion = new Companion(null);
    private MessageBar messageBar;
    private CommonText amountField;
    private CommonText otherAccountField;
    private Listener listener;
    /**
     * Created in onCreateView, and the text watcher needs it before any text change reaches it.
     */
    private PhoneNumberUtil phoneNumberUtil;
    private CommonButtonLight confirmButton;
    /**
     * Built from the configured currency code, it gives the minor-unit conversion, fraction digits
     * and symbol for both the balance and the confirmation text.
     */
    private CurrencyFormat currencyFormatter;
    private final View.OnClickListener onConfirmClickListener;
    private final TextWatcher phoneTextWatcher;

    /**
     * Host callbacks: getAccount supplies the login shown by default, getBalance gives the upper
     * limit for an amount, and onTopUpComplete runs after a successful request.
     */
    public interface Listener {
        AccountStore getAccount();

        void onTopUpComplete();

        double getBalance();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker kDDefaultConstructorMarker) {
            this();
        }

        /**
         * The argument Bundle is empty; the dialog takes all of its data from the Listener.
         */
        public final TopUpDialogFragment newInstance() {
            Bundle args = new Bundle();
            TopUpDialogFragment fragment = new TopUpDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    public TopUpDialogFragment() {
        this.onConfirmClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                TopUpDialogFragment.onConfirmClick(TopUpDialogFragment.this, view);
            }
        };
        // Enables the confirm button for possible mobile numbers and reformats the input as typed
        this.phoneTextWatcher = new TextWatcher() {
            // Set just before the watcher writes formatted text back, so the nested callback that
            // this write triggers only moves the cursor to the end.
            private boolean ignoreChange;
            // Raw text that was last formatted. If the new text extracts to the same value,
            // formatting is skipped.
            private String lastNumber;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Intrinsics.checkNotNullParameter(s, "s");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Intrinsics.checkNotNullParameter(s, "s");
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean possibleMobile;
                Intrinsics.checkNotNullParameter(s, "s");
                // This is the nested call from the setText below: clear the flag and put the
                // cursor after the last character instead of checking again.
                if (this.ignoreChange) {
                    this.ignoreChange = false;
                    CommonText commonText = TopUpDialogFragment.this.otherAccountField;
                    Intrinsics.checkNotNull(commonText);
                    commonText.getEditText().setSelection(s.length());
                    return;
                }
                boolean isDigit = false;
                // Empty text disables the confirm button and returns before any check.
                if (TextUtils.isEmpty(s)) {
                    CommonButtonLight emptyButton = TopUpDialogFragment.this.confirmButton;
                    Intrinsics.checkNotNull(emptyButton);
                    emptyButton.setEnabled(false);
                    return;
                }
                String number = s.toString();
                String extractDigits = ViewUtils.extractDigits(number);
                Intrinsics.checkNotNullExpressionValue(extractDigits, "getNumbers(number)");
                try {
                    PhoneNumberUtil util = TopUpDialogFragment.this.phoneNumberUtil;
                    Intrinsics.checkNotNull(util);
                    // A '+' is prefixed and no default region is given, so the digits must start
                    // with a country code. Any parse failure disables confirm.
                    PhoneNumber parsePhoneNumber = util.parse('+' + extractDigits, null);
                    CommonButtonLight button = TopUpDialogFragment.this.confirmButton;
                    Intrinsics.checkNotNull(button);
                    if (parsePhoneNumber != null) {
                        PhoneNumberUtil util2 = TopUpDialogFragment.this.phoneNumberUtil;
                        Intrinsics.checkNotNull(util2);
                        // Confirm is enabled only when the number's length is possible for a
                        // mobile line, not for every number that parses.
                        if (util2.isPossibleNumberForType(parsePhoneNumber, PhoneNumberUtil.PhoneNumberType.MOBILE)) {
                            possibleMobile = true;
                        } else {
                            possibleMobile = false;
                        }
                    } else {
                        possibleMobile = false;
                    }
                    button.setEnabled(possibleMobile);
                } catch (NumberParseException e) {
                    CommonButtonLight button2 = TopUpDialogFragment.this.confirmButton;
                    Intrinsics.checkNotNull(button2);
                    button2.setEnabled(false);
                }
                String previousNumber = this.lastNumber;
                // Old and new text are compared after extraction, so an edit that leaves that form
                // equal starts no new format pass.
                if (previousNumber != null && Intrinsics.areEqual(ViewUtils.extractDigits(previousNumber), extractDigits)) {
                    return;
                }
                this.lastNumber = number;
                PhoneNumberUtil util3 = TopUpDialogFragment.this.phoneNumberUtil;
                Intrinsics.checkNotNull(util3);
                // A fresh formatter for the device's country is fed '+' and then every character
                // from '0' to '9' in order. Its last output is the whole formatted number.
                AsYouTypeFormatter asYouTypeFormatter = util3.getAsYouTypeFormatter(Locale.getDefault().getCountry());
                String inputDigit = asYouTypeFormatter.inputDigit('+');
                char[] charArray = number.toCharArray();
                Intrinsics.checkNotNullExpressionValue(charArray, "this as java.lang.String).toCharArray()");
                int length = charArray.length;
                int i = 0;
                while (i < length) {
                    char c = charArray[i];
                    // c < ':' is the same as c <= '9'; for the text "+1 (23)" only 1, 2 and 3 are
                    // fed after the leading '+'.
                    if ('0' <= c && c < ':') {
                        isDigit = true;
                    }
                    if (isDigit) {
                        inputDigit = asYouTypeFormatter.inputDigit(c);
                    }
                    i++;
                    isDigit = false;
                }
                // Text is written back only when formatting changed it, which keeps change
                // callbacks from chaining.
                if (!Intrinsics.areEqual(inputDigit, number)) {
                    this.ignoreChange = true;
                    CommonText commonText2 = TopUpDialogFragment.this.otherAccountField;
                    Intrinsics.checkNotNull(commonText2);
                    commonText2.setText(inputDigit);
                }
            }
        };
    }

    /**
     * Checks the amount and then asks for confirmation; the request itself is sent only after the
     * child dialog is confirmed.
     */
    private static final void onConfirmClick(TopUpDialogFragment dialog, View view) {
        boolean amountValid;
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        double value = 0.0d;
        try {
            CommonText commonText = dialog.amountField;
            Intrinsics.checkNotNull(commonText);
            amountValid = true;
            String text = commonText.getText();
            Intrinsics.checkNotNullExpressionValue(text, "mAmount!!.text");
            // parseDouble rejects empty or non-numeric text through the catch. Any value below 1,
            // such as 0.5, is refused with the same message.
            value = Double.parseDouble(text);
            if (value < 1.0d) {
                amountValid = false;
            }
        } catch (NumberFormatException e) {
            amountValid = false;
        }
        if (!amountValid) {
            MessageBar messageBar2 = dialog.messageBar;
            Intrinsics.checkNotNull(messageBar2);
            messageBar2.setText(R.string.err_invalid_payment_sum);
            return;
        }
        Listener listener = dialog.listener;
        Intrinsics.checkNotNull(listener);
        // An amount above the Listener's current balance is refused, while an amount equal to it
        // passes.
        if (value > listener.getBalance()) {
            MessageBar messageBar3 = dialog.messageBar;
            Intrinsics.checkNotNull(messageBar3);
            messageBar3.setText(R.string.err_sum_greater_than_balance);
            return;
        }
        CurrencyFormat currencyFormat = dialog.currencyFormatter;
        Intrinsics.checkNotNull(currencyFormat);
        // The request carries the amount in minor units as a whole number, rounded to the nearest
        // long; the decimal value is used only for display.
        long roundToLong = MathKt.roundToLong(currencyFormat.toMinor(value));
        CurrencyFormat currencyFormat2 = dialog.currencyFormatter;
        Intrinsics.checkNotNull(currencyFormat2);
        int fractionDigits = currencyFormat2.getFractionDigits();
        CurrencyFormat currencyFormat3 = dialog.currencyFormatter;
        Intrinsics.checkNotNull(currencyFormat3);
        String formatDecimalWithUnit = DateFormatter.formatDecimalWithUnit(value, fractionDigits, currencyFormat3.getSymbol());
        CommonText commonText2 = dialog.otherAccountField;
        Intrinsics.checkNotNull(commonText2);
        // The Bundle keeps the extracted number for the request, while the confirmation text shows
        // the number as typed.
        String extractDigits = ViewUtils.extractDigits(commonText2.getText());
        Intrinsics.checkNotNullExpressionValue(extractDigits, "getNumbers(mOtherAccount!!.text)");
        CommonText commonText3 = dialog.otherAccountField;
        Intrinsics.checkNotNull(commonText3);
        String text2 = commonText3.getText();
        Bundle bundle = new Bundle();
        bundle.putLong("amount", roundToLong);
        bundle.putString("user", extractDigits);
        // Shown in the child fragment manager; onDialogDismissed later reads the same amount and
        // user keys.
        AlertDialogFragment confirmDialog = AlertDialogFragment.newInstance(0, dialog.getString(R.string.txt_confirm_topup_title), dialog.getString(R.string.txt_confirm_topup_text, formatDecimalWithUnit, text2), dialog.getString(R.string.btn_continue), true, true, bundle);
        confirmDialog.show(dialog.getChildFragmentManager(), AlertDialogFragment.class.getCanonicalName());
    }

    /**
     * Request callback. It returns early once the dialog has no context or message bar, so a late
     * response after detach never reaches the cleared listener.
     */
    private static final void onPaymentResult(TopUpDialogFragment dialog, Void ignored, AuthException authException) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        if (dialog.getContext() == null || dialog.messageBar == null) {
            return;
        }
        // On failure the error text is shown and confirm is enabled again so the user can retry.
        if (authException != null) {
            MessageBar messageBar = dialog.messageBar;
            Intrinsics.checkNotNull(messageBar);
            messageBar.setText(authException.toUserMessage(dialog.requireContext()));
            CommonButtonLight commonButtonLight = dialog.confirmButton;
            Intrinsics.checkNotNull(commonButtonLight);
            commonButtonLight.setEnabled(true);
            return;
        }
        // On success the dialog closes and the host is told the top-up finished.
        dialog.dismiss();
        Listener listener = dialog.listener;
        Intrinsics.checkNotNull(listener);
        listener.onTopUpComplete();
    }

    public static final TopUpDialogFragment newInstance() {
        return Companion.newInstance();
    }

    /**
     * The number field can be edited only while the switch is on. Turning it off restores the
     * formatted current login and discards any typed number.
     */
    private static final void onOtherAccountToggled(TopUpDialogFragment dialog, CompoundButton compoundButton, boolean isChecked) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        CommonText commonText = dialog.otherAccountField;
        Intrinsics.checkNotNull(commonText);
        commonText.setEnabled(isChecked);
        if (!isChecked) {
            CommonText commonText2 = dialog.otherAccountField;
            Intrinsics.checkNotNull(commonText2);
            View view = dialog.otherAccountField;
            Intrinsics.checkNotNull(view);
            Context context = view.getContext();
            Listener listener = dialog.listener;
            Intrinsics.checkNotNull(listener);
            commonText2.setText(ViewUtils.formatPhoneNumber(context, listener.getAccount().getCurrentLogin()));
        }
    }

    private static final void onCancelClick(TopUpDialogFragment dialog, View view) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        dialog.dismiss();
    }

    @Override
    public void onDialogReady(int requestCode, AlertDialogFragment dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
    }

    @Override
    public void onDialogDismissed(int requestCode, boolean cancelled, boolean confirmed, Bundle data) {
        // Only a confirmed dismissal that carries its data Bundle starts the request; cancelling
        // does nothing.
        if (confirmed && data != null) {
            RetrofitClient.ApiCallback<Void> apiCallback = new RetrofitClient.ApiCallback() {
                @Override
                public final void onResult(Object result, AuthException authException) {
                    TopUpDialogFragment.onPaymentResult(TopUpDialogFragment.this, (Void) result, authException);
                }
            };
            CommonButtonLight commonButtonLight = this.confirmButton;
            Intrinsics.checkNotNull(commonButtonLight);
            // Confirm shows a loading state while the request runs, and onPaymentResult enables it
            // again on failure.
            commonButtonLight.startLoading();
            RetrofitClient client = RetrofitClient.getInstance();
            long amount = data.getLong("amount");
            String user = data.getString("user");
            Intrinsics.checkNotNull(user);
            // The source account is the first entry of AccountsFragment.getAllAccounts(), so that
            // list must not be empty when the user confirms.
            client.topupYemenAccount(amount, user, AccountsFragment.getAllAccounts().get(0).getId(), apiCallback);
        }
    }

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        // The Activity is checked first, then the parent fragment; if neither implements Listener,
        // attaching fails with a RuntimeException.
        boolean attachedToListener = context instanceof Listener;
        if (!attachedToListener) {
            if (!(getParentFragment() instanceof Listener)) {
                throw new RuntimeException(TopUpDialogFragment.class.getSimpleName() + " can be attached only to " + Listener.class.getSimpleName() + " implementation.");
            }
            this.listener = (Listener) getParentFragment();
            return;
        }
        this.listener = (Listener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        DialogTopupBinding binding = DialogTopupBinding.inflate(inflater);
        Intrinsics.checkNotNullExpressionValue(binding, "inflate(inflater)");
        // Created before the watcher is attached and the login text is set, because setting that
        // text already runs the watcher.
        this.phoneNumberUtil = PhoneNumberUtil.createInstance(App.getContext());
        this.messageBar = binding.messageBar;
        this.amountField = binding.amount;
        this.confirmButton = binding.confirmButton;
        CommonButtonLight commonButtonLight = this.confirmButton;
        Intrinsics.checkNotNull(commonButtonLight);
        // The confirm click runs onConfirmClick through the listener instance built in the
        // constructor.
        commonButtonLight.setOnClickListener(this.onConfirmClickListener);
        CompoundButton switchOtherAccount = binding.switchOtherAccount;
        Intrinsics.checkNotNullExpressionValue(switchOtherAccount, "binding.switchOtherAccount");
        switchOtherAccount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                TopUpDialogFragment.onOtherAccountToggled(TopUpDialogFragment.this, compoundButton, isChecked);
            }
        });
        this.otherAccountField = binding.otherAccount;
        CommonText commonText = this.otherAccountField;
        Intrinsics.checkNotNull(commonText);
        // Starts disabled, and only onOtherAccountToggled enables it.
        commonText.setEnabled(false);
        CommonText commonText2 = this.otherAccountField;
        Intrinsics.checkNotNull(commonText2);
        // The watcher is added before the login is filled in, so that first text is also checked
        // and formatted.
        commonText2.getEditText().addTextChangedListener(this.phoneTextWatcher);
        CommonText commonText3 = this.otherAccountField;
        Intrinsics.checkNotNull(commonText3);
        Listener listener = this.listener;
        Intrinsics.checkNotNull(listener);
        commonText3.setText(listener.getAccount().getCurrentLogin());
        // Set here because onConfirmClick reads it for both the conversion and the display.
        this.currencyFormatter = CurrencyFormat.fromCode(SettingsManager.getInstance().getCurrencyCode());
        LabeledTextView labeledTextView = binding.textBalance;
        Intrinsics.checkNotNullExpressionValue(labeledTextView, "binding.textBalance");
        labeledTextView.setLabelColor(SettingsManager.getInstance().getAccentColor());
        labeledTextView.setTextColor(SettingsManager.getInstance().getAccentColor());
        Listener listener2 = this.listener;
        Intrinsics.checkNotNull(listener2);
        double balance = listener2.getBalance();
        CurrencyFormat currencyFormat = this.currencyFormatter;
        Intrinsics.checkNotNull(currencyFormat);
        int fractionDigits = currencyFormat.getFractionDigits();
        CurrencyFormat currencyFormat2 = this.currencyFormatter;
        Intrinsics.checkNotNull(currencyFormat2);
        // The balance is shown with the currency's fraction digits and symbol, in the same format
        // as the confirmation text.
        String formatDecimalWithUnit = DateFormatter.formatDecimalWithUnit(balance, fractionDigits, currencyFormat2.getSymbol());
        labeledTextView.setText(formatDecimalWithUnit);
        binding.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                TopUpDialogFragment.onCancelClick(TopUpDialogFragment.this, view);
            }
        });
        RelativeLayout root = binding.getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "binding.root");
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to its host; onPaymentResult checks the
        // context so it never uses the listener after this.
        this.listener = null;
    }
}
