/*
 * Runs a fare payment screen where the user types or scans a transport code and an amount, the
 * screen fetches a commission, and then the user confirms and submits payment. Payment goes either
 * from a stored account tied to an NFC tag or through the startMpesaCheck server call. On view
 * creation it chains two host loads, accounts and then tags, to pick the first tag with a card and
 * its account. A pay click validates both fields, reloads accounts to refresh that account, and
 * requests the commission for the amount in minor units. It then shows either a plain confirm
 * alert or a PaymentDialogFragment choice. The host is set in onAttach and cleared in onDetach,
 * and network callbacks return early once the fragment has lost its context.
 */
package app.events.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.dialogs.TagsFragment;
import app.trip.TicketScreenView;
import binding.FragmentLipaMainBinding;

import com.garratro.billet.clientv2.AccountsFragment;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.AlertDialogFragment;
import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.data.Response3DsCheck;
import com.garratro.billet.commonlib.data.ResponseCommissionMpesa;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.ListEventRaw;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import qr.QrScannerDialog;

import currency.CurrencyFormat;

public class LipaPaymentFragment extends Fragment implements QrScannerDialog.ScanListener, AlertDialogFragment.AlertListener, PaymentDialogFragment.PaymentListener {

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is started; a granted permission restarts the scan through
     * onCameraPermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onCameraPermissionResult);
    /**
     * One listener instance is shared by the button and performPayClick, so scanned payments go
     * through the same two-second debounce kept in the button's tag.
     */
    private final View.OnClickListener payClickListener = this::onPayClick;

    /**
     * Built in onAttach from the configured currency; it converts between whole amounts and minor
     * units and supplies the symbol for dialog text.
     */
    private CurrencyFormat fareCalculator;
    private TicketScreenView host;

    /**
     * Validated transport code, 1 to 999999, set by onPayClick and reused in the confirm text and
     * both payment requests.
     */
    private int transportCode;
    /**
     * amount is the validated whole amount, 1 to 999; chargeCents is the commission returned by
     * the server in minor units, converted back with fromMinorUnits for display.
     */
    private long amount, chargeCents;
    private EditText payCodeInput;
    private EditText amountInput;
    private CommonButtonRightIcon payButton;
    /**
     * Chosen in onNfcTagsLoaded as the first tag that has a card, with account as its match; if
     * either is null, showPaymentConfirm takes the plain confirm path.
     */
    private NfcTag nfcTag;
    private Account account;

    public static LipaPaymentFragment newInstance() {
        LipaPaymentFragment fragment = new LipaPaymentFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Prefers the hosting activity, then the parent fragment; anything else throws, so host is
        // never null while attached.
        if (context instanceof TicketScreenView) {
            host = (TicketScreenView) context;
        } else if ((getParentFragment() instanceof TicketScreenView)) {
            host = (TicketScreenView) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + TicketScreenView.class.getSimpleName() + " implementation.");
        }
        // Created here so the converter exists before any view or click uses it.
        fareCalculator = CurrencyFormat.forCurrency(SettingsManager.getInstance().getCurrencyCode());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so late network callbacks can detect detachment; those callbacks check host or
        // getContext before touching the UI.
        host = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        FragmentLipaMainBinding binding;

        // Uses host without a check, relying on onAttach having run first; this banner stays up
        // until onNfcTagsLoaded clears it.
        host.showBanner(getString(R.string.banner_loading_config));
        view = inflater.inflate(R.layout.fragment_lipa_main, container, false);
        binding = FragmentLipaMainBinding.bind(view);
        new HeaderBar(view.findViewById(R.id.header_inner), getString(R.string.app_name), () -> {
            host.goBack();
        });
        binding.sumLabel.setText(getString(R.string.lbl_payment_sum, SettingsManager.getInstance().getCurrencyCode()));
        binding.qrButton.setOnClickListener(this::startQrScan);
        payCodeInput = binding.payCodeField;
        // IME actions form a chain: Next on the code field moves focus to the amount, and Go on
        // the amount clicks the pay button.
        payCodeInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        payCodeInput.setOnEditorActionListener(this::onPayCodeEditorAction);
        amountInput = binding.amountField;
        amountInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        amountInput.setOnEditorActionListener(this::onSumEditorAction);
        payButton = binding.payButton;
        payButton.setOnClickListener(payClickListener);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (host != null) {
            host.configureScreen(2, 20);
        }
        // Starts the account-then-tag load that fills nfcTag and account.
        fetchNfcTags();
    }

    @Override
    public void onQrScanned(String data) {
        String code = "";
        String sum = "";
        int paramsCount;
        final String[] numbers;
        if (TextUtils.isEmpty(data)) {
            return;
        }
        // Splits on the literal dollar sign; the first part minus its prefix is the code, and a
        // second part is the sum only when there are exactly two parts. Example: "@LF#0042$150"
        // gives code "42" and sum "150".
        numbers = data.split("\\$");
        paramsCount = numbers.length;
        String codeText = numbers[0].replace("@LF#", "");
        String sumText = paramsCount == 2 ? numbers[1] : "";
        try {
            // Parsing and re-stringifying drops leading zeros and rejects non-digits; an empty
            // sumText also throws, so sum stays empty.
            code = "" + Integer.parseInt(codeText);
        } catch (NumberFormatException ex) {
            // not a number: the code stays empty
        }
        try {
            sum = "" + Integer.parseInt(sumText);
        } catch (NumberFormatException ex) {
            // not a number: the sum stays empty
        }

        // Code only fills the code, clears the amount and focuses it for manual entry; code plus
        // sum fills both and submits through the pay listener, posted to the main thread; anything
        // else clears both fields and shows a notice.
        if (paramsCount == 1 && !TextUtils.isEmpty(code) && TextUtils.isEmpty(sum)) {
            this.payCodeInput.setText(code);
            this.amountInput.setText("");
            amountInput.requestFocus();
        } else if (paramsCount == 2 && !TextUtils.isEmpty(code) && !TextUtils.isEmpty(sum)) {
            this.payCodeInput.setText(code);
            this.amountInput.setText(sum);
            ViewUtils.runOnMainThread(this::performPayClick);
        } else {
            this.payCodeInput.setText("");
            this.amountInput.setText("");
            host.showTitle(R.string.msg_scanned_qr_unusable);
        }
    }

    private void performPayClick() {
        // Passes the real button so the click debounce applies to scanned payments too.
        payClickListener.onClick(payButton);
    }

    private void onCameraPermissionResult(Boolean result) {
        if (result) {
            // A null button skips the debounce, because the click that led to the permission
            // prompt already stamped the button's tag.
            startQrScan(null);
        } else {
            host.showErrorMessage(R.string.err_camera_permission_required);
        }
    }

    private void onPayClick(View view) {
        // ignore repeated clicks within two seconds
        if (view != null) {
            long last;
            long now;
            // The tag holds the last accepted click time in milliseconds; with last 10000 and now
            // 11500, 12000 > 11500, so the click is dropped.
            last = view.getTag() instanceof Long ? (long) view.getTag() : 0;
            now = new Date().getTime();
            if (last + 2000 > now) return;
            view.setTag(now);
        }
        try {
            transportCode = Integer.parseInt(this.payCodeInput.getText().toString());
            // Out-of-range values reuse the parse-failure path, which shows one error and focuses
            // the field; on success the field is rewritten with the parsed value, e.g. "007"
            // becomes "7".
            if (transportCode < 1 || transportCode > 999999) throw new NumberFormatException();
            this.payCodeInput.setText("" + transportCode);
        } catch (NumberFormatException ex) {
            host.showErrorMessage(R.string.err_pay_code_invalid);
            payCodeInput.requestFocus();
            return;
        }

        try {
            amount = Integer.parseInt(amountInput.getText().toString());
            // Same pattern for the amount, limited to whole values 1 to 999.
            if (amount < 1 || amount > 999) throw new NumberFormatException();
            this.amountInput.setText("" + amount);
        } catch (NumberFormatException ex) {
            host.showErrorMessage(R.string.err_invalid_payment_sum);
            amountInput.requestFocus();
            return;
        }
        // Reached only when both values are valid.
        fetchCommission();
    }


    private boolean onPayCodeEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            amountInput.requestFocus();
            return true;
        }
        return false;
    }

    private boolean onSumEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            // Posted to the main thread so the click runs after the editor action returns;
            // performClick goes through payClickListener and its debounce.
            ViewUtils.runOnMainThread(() -> payButton.performClick());
            return true;
        }
        return false;
    }

    private void fetchNfcTags() {
        // loadAccounts delivers accounts to onNfcTagsSaved, which saves them and then calls
        // loadNfcTags, whose result reaches onNfcTagsLoaded, so accounts are saved before the
        // tag-to-account lookup.
        Consumer<List> nfcTagsLoaded = this::onNfcTagsLoaded;
        Consumer<List> nfcTagsSaved = tags -> onNfcTagsSaved(nfcTagsLoaded, tags);
        host.loadAccounts(null, true, null,  (Consumer) nfcTagsSaved);
    }

    private void onNfcTagsLoaded(List tags) {
        if (tags != null) {
            // Stores loaded tags in the local box store before getTagsWithCards is called; a null
            // list leaves earlier stored tags in place.
            App.getBoxStore().boxFor(NfcTag.class).put(tags);
        }
        if (getContext() != null) {
            // Skipped when detached; only the first tag with a card is used.
            List<NfcTag> tagsWithAccount = TagsFragment.getTagsWithCards();
            nfcTag = tagsWithAccount.size() > 0 ? tagsWithAccount.get(0) : null;
            account = nfcTag == null ? null : AccountsFragment.findAccount(nfcTag.getAccountId());
        }
        if (host != null) {
            // Clears the loading banner shown in onCreateView.
            host.showBanner(null);
        }
    }

    private void onNfcTagsSaved(Consumer<List> nextCallback, List accounts) {
        if (accounts != null) {
            AccountsFragment.saveAccounts(accounts);
        }
        if (host != null) {
            host.loadNfcTags(null, true, null, (Consumer) nextCallback);
        }
    }

    private void fetchCommission() {
        RetrofitClient.ApiCallback<ResponseCommissionMpesa> mpesaCommission = this::onMpesaCommissionResult;
        Consumer<List> accounts = accountsList -> onAccountsLoaded(mpesaCommission, accountsList);
        // The button shows progress here; failure paths and dialog outcomes later call
        // setEnabled(true).
        payButton.showProgress();
        // Reloads accounts before the commission request so the balance check sees current data;
        // the list arrives in onAccountsLoaded.
        host.loadAccounts(null, false, null,  (Consumer) accounts);
    }

    private void onAccountsLoaded(RetrofitClient.ApiCallback<ResponseCommissionMpesa> nextCallback, List accounts) {
        if (getContext() == null) {
            return;
        }
        if (accounts == null) {
            payButton.setEnabled(true);
            return;
        }
        // Replaces the selected account with the freshly loaded entry that has the same id; with
        // no selected account the loop changes nothing.
        for (Object accRaw : accounts) {
            Account acc = (Account) accRaw;
            if (account != null && acc.getId() == account.getId()) {
                account = acc;
            }
        }
        // The commission is requested for the amount converted to minor units and rounded.
        RetrofitClient.getInstance().requestCommissionMpesa(Math.round(fareCalculator.toMinorUnits(amount)), nextCallback);
    }

    private void onMpesaCommissionResult(ResponseCommissionMpesa result, AuthException ex) {
        if (getContext() == null || host == null) {
            return;
        }
        if (ex != null) {
            host.showError(ex.toUserMessage(getContext()));
            payButton.setEnabled(true);
            return;
        }
        // A response without a charge counts as a server error; getChargeCents can be null, so it
        // is checked before unboxing into chargeCents.
        if (result == null || result.getChargeCents() == null) {
            host.showErrorMessage(R.string.err_server_neutral);
            payButton.setEnabled(true);
            return;
        }
        chargeCents = result.getChargeCents();
        ViewUtils.runOnMainThread(() -> showPaymentConfirm());
    }

    private void startQrScan(View button) {
        // ignore repeated clicks within two seconds
        if (button != null) {
            long last;
            long now;
            last = button.getTag() instanceof Long ? (long) button.getTag() : 0;
            now = new Date().getTime();
            if (last + 2000 > now) return;
            button.setTag(now);
        }
        List<String> patterns = new ArrayList<>();
        // The scanner accepts a code of one to six digits, optionally followed by a
        // dollar-separated sum of three to six digits.
        patterns.add("@LF#\\d{1,6}\\$\\d{3,6}");
        patterns.add("@LF#\\d{1,6}");
        if (ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            QrScannerDialog.newInstance(patterns).show(getChildFragmentManager(), QrScannerDialog.class.getSimpleName());
        } else {
            permissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    private void showPaymentConfirm() {
        DialogFragment dialog;
        // Uses the plain confirm alert (action 1) when there is no tag or account or the balance
        // is below amount; otherwise PaymentDialogFragment offers account or mobile payment
        // through onAccountPayment and onMpesaPayment.
        if (account == null || nfcTag == null || account.getBalance() < amount ) {
            // The total adds the commission, converted from minor units, to amount; with two minor
            // digits, amount 100 and chargeCents 500 give 5 + 100 = 105.
            dialog = AlertDialogFragment.newInstance(1, getString(R.string.confirm_payment_title),
                    String.format("Confirm payment of %1$s from %2$s for transport code %3$s?\n\n%4$s Commission\n\n%5$s TOTAL PAYMENT\n\nTo topup wallet, switch to wallet and tap 'Top-up' button.",
                            DateFormatter.formatDecimalWithUnit(amount, 0, fareCalculator.getSymbol()),
                            ViewUtils.formatPhoneNumber(payCodeInput.getContext(), host.getProfile().getPhone()),
                            "" + transportCode,
                            DateFormatter.formatDecimalWithUnit(fareCalculator.fromMinorUnits(chargeCents), 0, fareCalculator.getSymbol()),
                            DateFormatter.formatDecimalWithUnit(fareCalculator.fromMinorUnits(chargeCents) + amount, 0, fareCalculator.getSymbol())),
                    getString(R.string.btn_pay), true, true, null);
            dialog.show(getChildFragmentManager(), AlertDialogFragment.class.getCanonicalName());
        } else {
            // The amount goes in minor units, truncated by the cast, and the commission goes as
            // received.
            dialog = PaymentDialogFragment.newInstance("Choose Payment", (long) fareCalculator.toMinorUnits(amount), chargeCents);
            dialog.show(getChildFragmentManager(), PaymentDialogFragment.class.getCanonicalName());
        }
    }

    private void submitPayment(NfcTag nfcTag, String credentials) {
        RetrofitClient.ApiCallback<ListEventRaw> nextCallback = this::onPaymentResult;
        host.showBanner(getString(R.string.banner_processing_payment));
        // The credentials argument carries the transport code string supplied by onAccountPayment.
        RetrofitClient.getInstance().qrTicketForMpesaAccount(nfcTag.getId(), Math.round(fareCalculator.toMinorUnits(amount)), credentials, nextCallback);
    }

    private void onPaymentResult(ListEventRaw receivedEvents, AuthException ex) {
        if (host != null) {
            host.showBanner(null);
        }
        if (getContext() == null) {
            return;
        }
        payButton.setEnabled(true);
        // One sub-code gets a dedicated message; other errors show the exception's own user
        // message.
        if (ex != null) {
            if (ex.subCode == 23) {
                host.showErrorMessage(R.string.err_payment_device_inspected);
            } else {
                host.showError(ex.toUserMessage(getContext()));
            }
        } else if (receivedEvents == null || receivedEvents.events == null || receivedEvents.events.size() == 0) {
            host.showErrorMessage(R.string.err_server_neutral);
        } else {
            showPaymentSuccess("Trip payment for Matatu " + transportCode + " from your Transport Ridecash Account - Successful.\n\nYou will receive SMS from Ridecash.", "OK");
        }
    }

    private void showPaymentSuccess(String message, String buttonText) {
        // Clears both fields before the success alert (action 2) so the next payment starts empty.
        payCodeInput.setText(null);
        amountInput.setText(null);
        AlertDialogFragment.newInstance(2, "Payment Success", message, buttonText, true, false, null).show(getChildFragmentManager(), AlertDialogFragment.class.getCanonicalName());
    }

    @Override
    public void onDialogReady(int action, AlertDialogFragment dialog) {
        dialog.setTextSize(20);
    }

    @Override
    public void onDialogDismissed(int action, boolean cancelled, boolean confirmed, Bundle args) {
        // Any unconfirmed dismissal re-enables pay; a confirmed dismissal of the confirm alert
        // (action 1) starts startMpesaCheck.
        if (!confirmed ) {
            payButton.setEnabled(true);
        } else if (action == 1) {
            ViewUtils.runOnMainThread(this::startMpesaCheck);
        }
    }

    @Override
    public void onAccountPayment() {
        // Uses the tag picked at load time, with the transport code as credentials.
        submitPayment(nfcTag, "" + transportCode);
    }

    @Override
    public void onMpesaPayment() {
        ViewUtils.runOnMainThread(this::startMpesaCheck);
    }

    public void startMpesaCheck() {
        RetrofitClient.ApiCallback<Response3DsCheck> mpesaCheckCallback = this::onMpesaCheckResult;
        host.showBanner(getString(R.string.banner_processing_payment));
        // The profile phone number serves as the credentials for this request.
        String credentials = host.getProfile().getPhone();

        RetrofitClient.getInstance().qrPayMpesa((long) fareCalculator.toMinorUnits(amount), "" + transportCode, credentials, 0.0, 0.0, mpesaCheckCallback);
    }

    private void onMpesaCheckResult(Response3DsCheck result, AuthException ex) {
        if (host != null) {
            host.showBanner(null);
        }
        // Also requires the input fields, because showPaymentSuccess writes to them.
        if (getContext() == null || payCodeInput == null || amountInput == null) {
            return;
        }
        payButton.setEnabled(true);
        if (ex != null) {
            if (ex.subCode == 23) {
                host.showErrorMessage(R.string.err_payment_device_inspected);
            } else {
                host.showError(ex.toUserMessage(getContext()));
            }
        } else if (result == null) {
            host.showErrorMessage(R.string.err_server_neutral);
        } else {
            showPaymentSuccess("Trip payment request from MPESA for " + amount + " KES - Done.\n\nPlease wait for MPESA payment confirmation request (Pin entry). After successful pin entry you will receive - payment confirmation from MPESA and Ticket SMS from Ridecash. Have a safe trip.\n\nIf you fail to enter your MPESA pin payment will be canceled. After successful payment you will receive payment notification.", "OK, Understood");
        }
    }

    @Override
    public void onPaymentDismissed(boolean cancelled) {
        // Only a cancelled payment dialog re-enables pay here; otherwise onPaymentResult or
        // onMpesaCheckResult re-enables it.
        if (cancelled) {
            payButton.setEnabled(true);
        }
    }

    @Override
    public void onBusyChanged(boolean loading) {
    }
}
