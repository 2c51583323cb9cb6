/*
 * Shows a purchase confirmation for one fare: the fare itself, a choice of NFC tag and of account,
 * and the balance left after paying. Tag ids, accounts and the fare travel in the argument bundle
 * built by newInstance and are read back in onCreate, so the fragment can be recreated from its
 * empty constructor. Pressing proceed opens a second confirmation dialog whose positive action
 * runs startPurchase. startPurchase locks the dialog and sends the request, and onPurchaseResult
 * then either hands the ticket to the host listener or shows a network error and unlocks the
 * controls. Google Pay results arrive as bus events while the dialog is between onStart and
 * onStop.
 */
package app.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.lifecycle.Lifecycle;

import app.trip.FareViewHolder;

import com.garratro.billet.clientv2.control.SpinnerAccount;
import com.garratro.billet.clientv2.control.SpinnerNfcTag;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.ExpandableTextView;
import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.data.common.TicketRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentsClient;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import currency.CurrencyFormat;

import events.GooglePayResultEvent;

import googlepay.GooglePayHelper;

import io.objectbox.query.QueryBuilder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import payments.StatusResolver;

public class CheckoutDialog
        extends AppCompatDialogFragment {
    
    /**
     * Accounts taken from the arguments; they become the items of the account spinner in
     * onCreateView.
     */
    private ArrayList<Account> accounts;
    private SpinnerAccount accountSpinner;
    private SpinnerNfcTag tagSpinner;
    private TextView balanceText;
    private CommonButtonLight proceedButton;
    /**
     * Host that receives purchase, payment and dismissal callbacks. It is set in onAttach and
     * cleared in onDetach, so it can be null outside that window.
     */
    private CheckoutListener listener;
    /**
     * Ids of the tags to offer, used as the value set of an "in" query against the local tag box.
     */
    private long[] tagIds;
    /**
     * Fare being bought: its price is subtracted from the balance and it is sent with the purchase
     * request.
     */
    private Fare fare;
    private CommonButtonLightAccent cancelButton;
    private ExpandableTextView errorMessage;
    /**
     * Created on the first Google Pay click and reused for later clicks.
     */
    private PaymentsClient paymentsClient;
    private ImageButton purchaseButton;
    
    /**
     * The framework recreates the fragment through this empty constructor; all inputs come from
     * the arguments that newInstance sets.
     */
    public CheckoutDialog() {
        
    }
    
    /**
     * Does nothing until onCreateView has looked up the error view.
     */
    private void showErrorResource(int errorId) {
        if (errorMessage != null) {
            errorMessage.setString(errorId);
        }
    }
    
    /**
     * Puts the inputs into a Bundle rather than into fields, because only the arguments survive
     * when the system recreates the fragment.
     */
    public static CheckoutDialog newInstance(long[] tagIds,
                                             ArrayList<Account> accounts,
                                             Fare fare) {
        Bundle args = new Bundle();
        args.putLongArray("d_co_argTag",
                          tagIds);
        args.putParcelableArrayList("d_co_argAccounts",
                                    accounts);
        args.putParcelable("d_co_argFare",
                           fare);
        CheckoutDialog dialog = new CheckoutDialog();
        dialog.setArguments(args);
        return dialog;
    }
    
    /**
     * Shows the account balance minus the fare price, formatted with the precision of the
     * account's currency. For example, a balance of 50.00 and a price of 12.50 pass 37.50 to
     * formatAmount, while a balance of 10 and the same price pass -2.5, because nothing clamps the
     * result. A null account leaves the text unchanged.
     */
    private void updateBalance(Account account) {
        if (account == null) {
            return;
        }
        CurrencyFormat format = CurrencyFormat.forCurrency(account.getCurrency());
        if (balanceText != null) {
            // The account's currency is used for the whole amount; the fare's own currency is not
            // consulted here.
            String balance = DateFormatter.formatAmount(account.getBalance() - fare.getPrice(),
                                                        format.getPrecision(),
                                                        account.getCurrency());
            balanceText.setText(balance);
        }
    }
    
    /**
     * @param context This class can be attached only to {@link CheckoutListener} implementation.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An activity host takes priority; when the dialog is nested, the parent fragment is used
        // instead.
        if (context instanceof CheckoutListener) {
            listener = (CheckoutListener) context;
        } else if (getParentFragment() instanceof CheckoutListener) {
            listener = (CheckoutListener) getParentFragment();
        } else {
            // Failing at attach time means later code can rely on some host having been found.
            throw new RuntimeException(getClass().getSimpleName() +
                                       " can be attached only to " +
                                       CheckoutListener.class.getSimpleName() +
                                       " implementation.");
        }
    }
    
    /**
     * @param savedInstanceState Gets {@link NfcTag} id list, {@link Account} list and desired {@link Fare}
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE,
                 R.style.MainDialog);
        // When there are no arguments, the tag ids, accounts and fare all stay null.
        if (getArguments() != null) {
            tagIds = getArguments().getLongArray("d_co_argTag");
            accounts = getArguments().getParcelableArrayList("d_co_argAccounts");
            fare = getArguments().getParcelable("d_co_argFare");
        }
    }
    
    /**
     * @return {@link NfcTag} spinner, {@link Account} spinner,
     * <p>fare representation, balance and purchase buttons; error bar message
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout width has no effect; onResume widens the
        // window instead.
        View v = inflater.inflate(R.layout.dialog_checkout,
                                  null);
        errorMessage = v.findViewById(R.id.f_common_msg_error);
        balanceText = v.findViewById(R.id.d_checkout_aftermath_value);
        // The balance stays blank until an account is known.
        balanceText.setText("");
        View fareView = v.findViewById(R.id.d_checkout_item_fare);
        // Reuses the fare row holder so the fare is drawn here the same way as in fare lists.
        new FareViewHolder(fareView,
                           null,
                           0)
                .bind(fare,
                      false);
        tagSpinner = v.findViewById(R.id.d_checkout_tags);
        // Loads from the local object store only the tags whose id is in tagIds. Ids with no
        // stored record simply do not appear in the spinner.
        QueryBuilder<NfcTag> tagQuery = App.getBoxStore().boxFor(NfcTag.class).query();
        List<NfcTag> tags = tagQuery.in(NfcTagEntityInfo.idProperty,
                                        tagIds)
                .build()
                .find();
        tagSpinner.setItems(tags);
        accountSpinner = v.findViewById(R.id.d_checkout_accounts);
        accountSpinner.setItems(accounts);
        accountSpinner.setOnSelectListener(accountSelectListener);
        // Sets the balance for whichever account the spinner shows first; updateBalance returns
        // early when that item is null.
        updateBalance(accountSpinner.getItem());
        proceedButton = v.findViewById(R.id.d_checkout_btn_proceed);
        proceedButton.setOnClickListener(proceedClickListener);
        purchaseButton = v.findViewById(R.id.d_checkout_btn_google_pay);
        purchaseButton.setOnClickListener(googlePayClickListener);
        cancelButton = v.findViewById(R.id.d_checkout_btn_cancel);
        // Cancel only dismisses; the host is told through onDismiss.
        cancelButton.setOnClickListener(v1 -> onCancelClicked(v1));
        return v;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference is why the callbacks check the listener for null.
        listener = null;
    }
    
    /**
     * @param dialog The current dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Fires on every dismissal, including the one made after a successful purchase or payment.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onCheckoutDismissed();
        }
    }
    
    /**
     * Handles Google Pay {@link com.google.android.gms.wallet.PaymentData} result.
     *
     * @param resultPair a {@link GooglePayResultEvent} representation of Google Pay attempt to process payment request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGooglePayResult(@NonNull GooglePayResultEvent resultPair) {
        // The result code decides the outcome: success notifies and closes, cancel does nothing,
        // and an error is logged and shown.
        switch (resultPair.getResultCode()) {
            case Activity.RESULT_OK:
                if (listener != null) {
                    listener.onPaymentSucceeded();
                }
                dismiss();
                break;
            // A user cancel shows no message; only the purchase button is re-enabled below.
            case Activity.RESULT_CANCELED:
                break;
            case AutoResolveHelper.RESULT_ERROR:
                // The status code is logged when the result intent carries a status; the user
                // always sees the generic payment error.
                Status status = StatusResolver.getStatusFromIntent(resultPair.getData());
                if (status != null) {
                    String st = "loadPaymentData failed" + String.format(Locale.getDefault(),
                                                                         "Error code: %d",
                                                                         status.getStatusCode());
                    ViewUtils.logError(st);
                }
                showError(getString(R.string.d_topup_error_pay));
                break;
        }
        // Runs after every outcome and undoes the setClickable(false) made in onGooglePayClicked.
        purchaseButton.setClickable(true);
    }
    
    /**
     * Handles task completion;
     * <br>either shows the error,
     * <br>or notifies the listener of the purchased ticket.
     *
     * @param ticket    the purchased ticket or null in case of failure
     * @param exception {@link AuthException} if something went wrong
     */
    private void onPurchaseResult(TicketRaw ticket,
                                  AuthException exception) {
        // Success needs both conditions: no exception and a non-null ticket.
        if (exception == null &&
            ticket != null) {
            // UI changes happen only while the dialog is at least STARTED; a result that arrives
            // after onStop is dropped.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                // The dialog closes first, so the host receives onCheckoutDismissed and then
                // onTicketPurchased.
                dismiss();
                listener.onTicketPurchased(ticket);
            }
        } else {
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                showErrorResource(R.string.err_network);
                // Restores what startPurchase locked, so the user can retry or leave.
                setCancelable(true);
                cancelButton.setEnabled(true);
                proceedButton.setEnabled(true);
            }
        }
    }
    
    /**
     * Handles ticket purchase process
     */
    private void startPurchase(RetrofitClient.ApiCallback<TicketRaw> callback) {
        // Locks the dialog against back and outside dismissal, disables cancel and shows loading
        // on proceed, so a second request cannot start while one is in flight. The request uses
        // the account and tag selected in the spinners at this moment.
        setCancelable(false);
        cancelButton.setEnabled(false);
        proceedButton.showLoading();
        RetrofitClient.getInstance().purchaseFare(accountSpinner.getItem(),
                                                  tagSpinner.getItem(),
                                                  fare,
                                                  callback);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Forces the window to full width on every resume, because the view was inflated without a
        // parent.
        if (getDialog() != null &&
            getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(wl);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits Google Pay events to the
        // visible dialog; MAIN mode delivers them on the main thread.
        EventBus.getDefault().register(this);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
    
    /**
     * @return class name
     */
    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
    
    private void showError(String errorText) {
        if (errorMessage != null) {
            errorMessage.setString(errorText);
        }
    }
    
    /**
     * The amount comes from the fare price, but the currency format comes from the selected
     * account. Both the clicked view and the purchase button stop taking clicks until
     * onGooglePayResult handles the answer.
     */
    private void onGooglePayClicked(View v) {
        Account account = accountSpinner.getItem();
        if (paymentsClient == null) {
            paymentsClient = GooglePayHelper.createPaymentsClient(getActivity());
        }
        v.setClickable(false);
        CurrencyFormat cf = CurrencyFormat.forCurrency(account.getCurrency());
        purchaseButton.setClickable(false);
        GooglePayHelper.requestPayment(getActivity(),
                                       paymentsClient,
                                       fare.getPrice(),
                                       cf);
    }
    
    private void onCancelClicked(View v) {
        dismiss();
    }
    
    /**
     * Kept in a field so the spinner holds one listener instance for the dialog's lifetime.
     */
    private final LabeledSpinner.SelectListener<Account> accountSelectListener = item -> onAccountChanged(item);
    
    /**
     * Clearing the selection blanks the remaining-balance text instead of showing a stale value.
     */
    private void onAccountChanged(@Nullable Account item) {
        if (item != null) {
            updateBalance(item);
        } else {
            if (balanceText != null) {
                balanceText.setText("");
            }
        }
    }
    
    /**
     * Proceed does not buy at once. It builds a message with the fare name and the price formatted
     * in the fare's currency, and only the positive button of the confirmation runs startPurchase,
     * with its result routed to onPurchaseResult. The negative action is null, so declining just
     * closes the confirmation.
     */
    private final View.OnClickListener proceedClickListener = v -> {
        RetrofitClient.ApiCallback<TicketRaw> callback = (ticket, exception) -> onPurchaseResult(ticket,
                                                                                                 exception);
        Runnable continuous = () -> startPurchase(callback);
        CurrencyFormat cf = CurrencyFormat.forCurrency(fare.getCurrency());
        String trip = DateFormatter.formatAmount(fare.getPrice(),
                                                 cf.getPrecision(),
                                                 cf.getCurrencyCode());
        String title = getString(R.string.d_checkout_title);
        String message = getString(R.string.d_checkout_message,
                                   fare.getName(),
                                   trip);
        String positive = getString(R.string.btn_purchase);
        ViewUtils.showConfirmDialog(getContext(),
                                    title,
                                    message,
                                    positive,
                                    R.drawable.ic_warning_yellow_48dp,
                                    continuous,
                                    null);
    };
    
    private final View.OnClickListener googlePayClickListener = v -> onGooglePayClicked(v);
    
    public interface CheckoutListener {
        /**
         * The callback is fired on successful Pay Dialog confirmation.
         */
        void onPaymentSucceeded();
        
        /**
         * Called after dismiss(), so the host receives the ticket when the dialog is already
         * closing.
         */
        void onTicketPurchased(TicketRaw ticket);
        
        /**
         * Called from onDismiss for every way the dialog closes.
         */
        void onCheckoutDismissed();
    }
    
}
