/*
 * Lets the user withdraw part of their balance to a phone number. The form checks the amount and
 * phone, then opens a child AlertDialogFragment whose extra Bundle carries the amount in minor
 * units and the phone digits. On a positive answer, onDialogDismissed sends the request through
 * RetrofitClient. Its callback, showWithdrawResult, either dismisses the dialog and notifies the
 * host, or shows the error and re-enables submit. A WithdrawHost must be resolved in onAttach
 * before onCreateView, which reads the account phone and the balance from it.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import app.accounts.AccountStore;
import binding.WithdrawYemenDialogBinding;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.commonlib.AlertDialogFragment;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.data.ResponseWithdrawYemen;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.Locale;

import io.michaelrocks.libphonenumber.android.AsYouTypeFormatter;
import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.Phonenumber.PhoneNumber;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import currency.CurrencyFormat;

public class WithdrawDialog extends AppCompatDialogFragment implements AlertDialogFragment.AlertListener {

    /**
     * Resolved in onAttach and cleared in onDetach, so it is null whenever the fragment is
     * detached.
     */
    private WithdrawHost host;
    private CurrencyFormat currency;
    private PhoneNumberUtil phoneUtil;
    private CommonButtonLight submitButton;
    private MessageBar messageBar;
    private CommonText phoneField;
    private CommonText amountField;
    private SwitchAccent cardSwitch;

    private final View.OnClickListener submitListener = view -> submitWithdrawal(view);

    /**
     * Callback for the withdraw request. Success needs no error, a non-null response and
     * isSuccess() all true. Otherwise the message chosen is, in order: the exception's user text,
     * a neutral server error when the response is null, or the server's own error text.
     */
    private void showWithdrawResult(ResponseWithdrawYemen response, AuthException error) {
        // The reply can arrive after detach; a null context means host may already be null, so
        // nothing is touched.
        if (getContext() == null || messageBar == null) {
            return;
        }
        if (error == null && response != null && response.isSuccess()) {
            dismiss();
            host.onWithdrawSuccess();
        } else {
            if (error != null) {
                messageBar.setText(error.toUserMessage(getContext()));
            } else if (response == null) {
                messageBar.setText(R.string.err_server_neutral);
            } else {
                messageBar.setText(response.getError());
            }
            // Submit was switched to progress before the request, so it is re-enabled here to
            // allow a retry.
            submitButton.setEnabled(true);
        }
    }

    /**
     * Only validates and asks for confirmation; the request itself is sent from onDialogDismissed.
     */
    private void submitWithdrawal(View view) {
        double sum;
        try {
            sum = Double.parseDouble(amountField.getText());
            // Amounts below 1 take the same path as unparsable text, so "0.5", "abc" and an empty
            // field all show the invalid-sum message.
            if (sum < 1) {
                throw new NumberFormatException("");
            }
        } catch (NumberFormatException e) {
            messageBar.setText(R.string.err_invalid_payment_sum);
            return;
        }
        // The balance comes from the host in the same major units as the typed sum.
        if (sum > host.getBalance()) {
            messageBar.setText(R.string.err_sum_greater_than_balance);
            return;
        }
        CurrencyFormat currencyFormat = CurrencyFormat.forCode(SettingsManager.getInstance().getCurrencyCode());
        // Math.round takes the nearest long, so floating error in the conversion cannot truncate a
        // cent away.
        long amount = Math.round(currencyFormat.toMinorUnits(sum));
        String amountText = DateFormatter.formatDecimalWithUnit(sum, currencyFormat.getDecimals(), currencyFormat.getUnit());
        // Only the digits are sent, while the formatted text is what the user sees in the
        // confirmation.
        String msisdnDigits = ViewUtils.extractDigits(phoneField.getText());
        String msisdnText = phoneField.getText();
        // The keys "amount" and "user" must match those read back in onDialogDismissed.
        Bundle extra = new Bundle();
        extra.putLong("amount", amount);
        extra.putString("user", msisdnDigits);
        AlertDialogFragment.newInstance(0,
                getString(R.string.txt_confirm_withdraw_title),
                getString(R.string.txt_confirm_withdraw_text, amountText, msisdnText),
                getString(R.string.btn_continue), true, true,
                extra).show(getChildFragmentManager(), AlertDialogFragment.class.getCanonicalName());
    }

    /**
     * The phone can be edited only while the switch is on; turning it off restores the account's
     * own phone, formatted.
     */
    private void onCardSwitchChanged(CompoundButton compoundButton, boolean checked) {
        phoneField.setEnabled(checked);
        if (!checked) {
            phoneField.setText(ViewUtils.formatPhoneNumber(phoneField.getContext(), host.getAccount().getPhone()));
        }
    }

    /**
     * Enables submit only for a number that passes the mobile check, and reformats the text as the
     * user types.
     */
    private final TextWatcher phoneWatcher = new TextWatcher() {
        // Last text that went through reformatting; used to skip work when only non-digit
        // characters changed.
        private String lastText = null;
        // Set just before a programmatic setText so the callback that setText triggers is
        // swallowed.
        private boolean ignoreChange;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // This call comes from this watcher's own setText, so it only clears the flag and puts
            // the cursor after the new text.
            if (ignoreChange) {
                ignoreChange = false;
                phoneField.getEditText().setSelection(s.length());
                return;
            }
            // Empty text leaves the submit button's current state unchanged.
            if (TextUtils.isEmpty(s)) {
                return;
            }
            String text = s.toString();
            String digits = ViewUtils.extractDigits(text);
            try {
                // A '+' is prefixed to the digits with no region given, so "+1 (555) 123" is
                // passed as "+1555123".
                PhoneNumber phoneNumber = phoneUtil.parse("+" + digits, null);
                submitButton.setEnabled(
                        phoneNumber != null && phoneUtil.isPossibleNumberForType(phoneNumber, PhoneNumberUtil.PhoneNumberType.MOBILE));
            } catch (NumberParseException e) {
                submitButton.setEnabled(false);
            }
            // Validation runs on every change, but reformatting is skipped when the digits are
            // unchanged, so deleting just a space or dash stays as typed.
            if (lastText != null) {
                String lastDigits = ViewUtils.extractDigits(lastText);
                if (lastDigits.equals(digits)) {
                    return;
                }
            }

            lastText = text;
            String countryCode = Locale.getDefault().getCountry();
            AsYouTypeFormatter formatter = phoneUtil.getAsYouTypeFormatter(countryCode);
            // The formatter is fed '+' first and then each digit in order, skipping other
            // characters; the last string it returns is the result.
            String formattedNumber = formatter.inputDigit('+');
            for (char ch : text.toCharArray()) {
                if (ch >= '0' && ch <= '9') {
                    formattedNumber = formatter.inputDigit(ch);
                }
            }
            // Setting text only when it differs keeps the watcher from re-entering without need.
            if (!formattedNumber.equals(text)) {
                ignoreChange = true;
                phoneField.setText(formattedNumber);
            }
        }
    };

    public static WithdrawDialog newInstance() {
        Bundle args = new Bundle();
        WithdrawDialog paymentDialog = new WithdrawDialog();
        paymentDialog.setArguments(args);
        return paymentDialog;
    }

    @Override
    public void onDialogReady(int requestCode, AlertDialogFragment dialog) {

    }

    /**
     * Only a confirmed answer with extras sends the request; submit shows progress until
     * showWithdrawResult runs.
     */
    @Override
    public void onDialogDismissed(int requestCode, boolean cancelled, boolean confirmed, Bundle extraData) {
        if (confirmed && extraData != null) {
            RetrofitClient.ApiCallback<ResponseWithdrawYemen> callback = (response, error) -> showWithdrawResult(response, error);
            submitButton.showProgress();
            String msisdn = extraData.getString("user");
            // When the setting is on, the first three characters are dropped from digits longer
            // than three, so "123456" becomes "456"; null or shorter values pass unchanged.
            if (SettingsManager.getInstance().isTmpYemenWithdrawCutCode()) {
                msisdn = msisdn != null && msisdn.length() > 3 ? msisdn.substring(3) : msisdn;
            }
            RetrofitClient.getInstance().withdrawYemen(extraData.getLong("amount"), msisdn, callback);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The activity is checked first, then the parent fragment; any other host throws at attach
        // time.
        if (context instanceof WithdrawHost) {
            this.host = (WithdrawHost) context;
        } else if (getParentFragment() instanceof WithdrawHost) {
            this.host = (WithdrawHost) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + WithdrawHost.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);
        Bundle args = getArguments();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        WithdrawYemenDialogBinding vb = WithdrawYemenDialogBinding.inflate(inflater);
        // Must exist before the watcher fires, which happens on the setText below.
        phoneUtil = PhoneNumberUtil.createInstance(App.getContext());
        messageBar = vb.messageBar;
        amountField = vb.amountEdit;
        submitButton = vb.nextButton;
        submitButton.setOnClickListener(submitListener);
        cardSwitch = vb.otherAccountSwitch;
        cardSwitch.setOnCheckedChangeListener((compoundButton, checked) -> onCardSwitchChanged(compoundButton, checked));
        phoneField = vb.otherAmountEdit;
        // The phone starts locked to the account's number until the switch is turned on.
        phoneField.setEnabled(false);
        // The watcher is added before the initial setText, so the account phone is validated and
        // formatted at once, which decides whether submit starts enabled.
        phoneField.getEditText().addTextChangedListener(phoneWatcher);
        phoneField.setText(host.getAccount().getPhone());
        currency = CurrencyFormat.forCode(SettingsManager.getInstance().getCurrencyCode());
        LabeledTextView balanceLabel = vb.balanceText;
        balanceLabel.setLabelColor(SettingsManager.getInstance().getAccentColor());
        balanceLabel.setTextColor(SettingsManager.getInstance().getAccentColor());
        // The balance shown is a snapshot taken when the view is created.
        balanceLabel.setText(DateFormatter.formatDecimalWithUnit(host.getBalance(), currency.getDecimals(), currency.getUnit()));
        vb.cancelButton.setOnClickListener(view -> dismiss());
        return vb.getRoot();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.host = null;
    }

    /**
     * Supplies the account phone, the balance used both for display and as the upper bound, and
     * the success notification.
     */
    public interface WithdrawHost {
        AccountStore getAccount();

        double getBalance();

        void onWithdrawSuccess();
    }
}
