/*
 * Shows a payment screen that fetches a QR token for an NFC tag and then waits for an NFC tap to
 * use it. When the view state is restored, accounts are requested from the host, stored in the box
 * store and shown as a total balance. refreshTags then shows one of three things: a no-cards
 * notice, a no-balance notice with a top-up button, or the tag spinner followed by startPayment.
 * startPayment asks RetrofitClient for a token. On success, onPaymentResponse passes it to
 * onQrReceived, which registers it with NfcTagHolder, starts NFC listening and arms a 30-second
 * re-request. On failure it puts the previous tag back in the spinner. onStop unregisters the
 * token and stops listening.
 */
package app.payment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import currency.CurrencyFormat;
import prefs.Prefs;
import binding.FragmentShowNfcBinding;
import app.dialogs.TagsFragment;
import app.accounts.AccountStore;
import app.dashboard.TopUpCardDialog;
import app.dashboard.VictoriaWebDialog;
import app.nfc.TopUpHelper;
import nfc.NfcReader;
import tags.NfcTagHolder;
import app.topup.TopUpListener;
import app.trip.PositionListener;
import app.trip.TicketScreenView;

import com.garratro.billet.clientv2.AccountsFragment;
import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.clientv2.control.NfcTokenView;
import com.garratro.billet.clientv2.control.SpinnerNfcTag;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.InputDialogFragment;
import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.data.common.QrResponse;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.List;

/**
 * Attaches only to a host implementing TicketScreenView. PositionListener callbacks report the
 * outcome of a tap, while InputListener and TopUpListener.Callback handle top-up amounts and
 * results.
 */
public class TicketsFragment extends Fragment implements PositionListener, InputDialogFragment.InputListener, TopUpListener.Callback,
        TopUpCardDialog.TopUpListener, VictoriaWebDialog.PaymentResultListener {

    /**
     * Handle returned by NfcTagHolder.register for the current token and passed to unregister in
     * onStop; it is null until the first token arrives.
     */
    private String activeQr;
    private TextView tvMessage;
    private ImageView ivWaiting;
    private ImageView ivFailed;
    private ImageView ivSucceeded;
    private ProgressBar progressBar;
    private SpinnerNfcTag tagSpinner;
    private CommonButtonRightIcon btnTopUp;
    private TextView tvNotice;
    /**
     * Host screen, set in onAttach and cleared in onDetach; navigation, messages and account
     * requests all go through it.
     */
    private TicketScreenView listener;
    /**
     * The first tag after showTags, then the tag of the last successful token request; it is used
     * to put the spinner back after a failed request.
     */
    private NfcTag selectedTag;
    private TextView tvCurrency;
    private TextView tvBalance;
    /**
     * Main-looper handler holding the pending re-request; a new one replaces it on every
     * restartTimeout.
     */
    private Handler timeoutHandler = null;
    /**
     * Created lazily on the first setNfcListening call.
     */
    private NfcReader nfcReader;

    private void onAddCardClick(View view) {
        this.listener.navigateToItem(ItemType.CARDS_LIST, false);
    }

    /**
     * Posted 300 ms after showNoCards, so the fragment may be detached by then; the context and
     * listener checks guard against that.
     */
    private void showNoCardsHint() {
        if (getContext() == null || this.listener == null) {
            return;
        }
        this.listener.showMessage(getString(R.string.f_show_nfc_txt_no_cards, getString(R.string.btn_add_card_case)));
    }

    /**
     * Hides with View.INVISIBLE, so the message keeps its layout space while hidden.
     */
    private void hideMessage() {
        ViewUtils.fadeToVisibility(this.tvMessage, View.INVISIBLE);
    }

    /**
     * Fired by the restartTimeout timer. It re-requests a token for whatever tag the spinner shows
     * now, which restarts the cycle through onPaymentResponse and onQrReceived.
     */
    private void onSelectionTimeout() {
        if (getContext() == null) {
            return;
        }
        startPayment(this.tagSpinner.getItem());
    }

    public static TicketsFragment newInstance() {
        TicketsFragment fragment = new TicketsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * The result returns asynchronously through onAccountsLoaded, which refreshes the balance and
     * then the tags.
     */
    private void loadAccounts() {
        this.listener.requestAccounts(null, false, null, accounts -> onAccountsLoaded(accounts));
    }

    /**
     * A null tag is ignored. The spinner is disabled while the request is in flight so no second
     * tag can start another one; onPaymentResponse re-enables it.
     */
    private void startPayment(NfcTag nfcTag) {
        if (nfcTag == null) {
            return;
        }
        RetrofitClient.ApiCallback<QrResponse> apiCallback = new RetrofitClient.ApiCallback<QrResponse>() {
            @Override
            public final void onResult(QrResponse qrResponse, AuthException authException) {
                TicketsFragment.this.onPaymentResponse(nfcTag, qrResponse, authException);
            }
        };
        // All three status icons are hidden while loading.
        ViewUtils.fadeToVisibility(this.progressBar, View.VISIBLE);
        ViewUtils.fadeToVisibility(this.ivWaiting, View.INVISIBLE);
        ViewUtils.fadeToVisibility(this.ivFailed, View.INVISIBLE);
        ViewUtils.fadeToVisibility(this.ivSucceeded, View.INVISIBLE);
        // A delay of 0 schedules no hide, so the loading text stays until another message replaces
        // it.
        showMessage(R.string.a_pay_nfc_banner_load_token, 0);
        this.tagSpinner.setEnabled(false);
        RetrofitClient.getInstance().getQr(nfcTag, apiCallback);
    }

    /**
     * The total comes from AccountsFragment.getTotalBalance and is formatted with the decimals of
     * the configured currency.
     */
    private void updateBalanceView() {
        CurrencyFormat format = CurrencyFormat.forCode(SettingsManager.getInstance().getCurrencyCode());
        this.tvCurrency.setText(format.getSymbol());
        this.tvBalance.setText(DateFormatter.formatDecimal(AccountsFragment.getTotalBalance(), format.getDecimals()));
    }

    /**
     * Reuses btnTopUp as a top-up button bound to the given tag, hides the progress bar, and asks
     * the host to show a hint 300 ms later.
     */
    private void showNoBalance(final NfcTag selectedTag) {
        this.tvNotice.setText(getString(R.string.f_show_qr_txt_no_balance, getString(R.string.btn_topup)));
        this.tvNotice.setVisibility(View.VISIBLE);
        this.btnTopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                TicketsFragment.this.onTopUpClick(selectedTag, view);
            }
        });
        this.btnTopUp.setText(R.string.btn_topup);
        this.btnTopUp.setVisibility(View.VISIBLE);
        ViewUtils.fadeToVisibility(this.progressBar, View.INVISIBLE);
        ViewUtils.postDelayedOnMain(new Runnable() {
            @Override
            public final void run() {
                TicketsFragment.this.showBalanceHint();
            }
        }, 300L);
    }

    /**
     * Same layout as showNoBalance, but the button leads to the card list.
     */
    private void showNoCards() {
        this.tvNotice.setText(getString(R.string.f_show_nfc_txt_no_cards, getString(R.string.btn_add_card_case)));
        this.tvNotice.setVisibility(View.VISIBLE);
        this.btnTopUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                TicketsFragment.this.onAddCardClick(view);
            }
        });
        this.btnTopUp.setVisibility(View.VISIBLE);
        ViewUtils.fadeToVisibility(this.progressBar, View.INVISIBLE);
        ViewUtils.postDelayedOnMain(new Runnable() {
            @Override
            public final void run() {
                TicketsFragment.this.showNoCardsHint();
            }
        }, 300L);
    }

    /**
     * Only reached from refreshTags with a non-empty list, so get(0) has an element. With one tag
     * the spinner is hidden (View.GONE) and no select listener is set here.
     */
    private void showTags(List<NfcTag> list) {
        this.tagSpinner.setItems(list);
        this.selectedTag = list.get(0);
        if (list.size() > 1) {
            this.tagSpinner.setVisibility(View.VISIBLE);
            this.tagSpinner.setOnSelectListener(new com.garratro.billet.commonlib.control.LabeledSpinner.SelectListener<NfcTag>() {
                @Override
                public final void onSelect(NfcTag tag) {
                    TicketsFragment.this.startPayment(tag);
                }
            });
        } else {
            this.tagSpinner.setVisibility(View.GONE);
        }
        this.btnTopUp.setVisibility(View.GONE);
        this.tvNotice.setVisibility(View.GONE);
    }

    /**
     * Picks one of three states. The balance check applies only when isDisablePayFromEmpty is on,
     * and only a total of exactly 0.0 counts as empty, so a balance of 0.01 still goes on to pay.
     */
    private void refreshTags() {
        List<NfcTag> eligibleTags = TagsFragment.getNfcPayTags(false);
        if (eligibleTags == null || eligibleTags.size() == 0) {
            showNoCards();
        } else if (SettingsManager.getInstance().isDisablePayFromEmpty() && AccountsFragment.getTotalBalance() == 0.0d) {
            showNoBalance(eligibleTags.get(0));
        } else {
            showTags(eligibleTags);
            // Starts the token request at once, without waiting for the user to pick a tag.
            startPayment(this.tagSpinner.getItem());
        }
    }

    /**
     * Returns before the view exists. With a positive delay the text fades out afterwards, for
     * example 2000 ms after a token arrives.
     */
    private void showMessage(int messageRes, int hideDelayMs) {
        if (this.tvMessage == null) {
            return;
        }
        this.tvMessage.removeCallbacks(hideMessageRunnable);
        this.tvMessage.setText(messageRes);
        ViewUtils.fadeToVisibility(this.tvMessage, View.VISIBLE);
        if (hideDelayMs > 0) {
            this.tvMessage.postDelayed(hideMessageRunnable, hideDelayMs);
        }
    }

    private final Runnable hideMessageRunnable = this::hideMessage;

    /**
     * The waiting icon marks a token as ready for a tap. The timer, listener and registration are
     * all set up before the prompt is shown.
     */
    private void onQrReceived(String qr) {
        ViewUtils.fadeToVisibility(this.ivWaiting, View.VISIBLE);
        ViewUtils.fadeToVisibility(this.ivFailed, View.INVISIBLE);
        ViewUtils.fadeToVisibility(this.ivSucceeded, View.INVISIBLE);
        restartTimeout();
        setNfcListening(true);
        // The returned handle is kept so that onStop can unregister the same token.
        this.activeQr = NfcTagHolder.register(qr);
        showMessage(R.string.nfc_msg_apply_phone, 2000);
    }

    /**
     * Both directions go through the one reader, so stopping reaches the instance that was
     * started.
     */
    private void setNfcListening(boolean enable) {
        if (this.nfcReader == null) {
            this.nfcReader = new NfcReader();
        }
        if (enable) {
            this.nfcReader.start(this);
        } else {
            this.nfcReader.stop();
        }
    }

    // Reloads the token for the selected tag after 30 seconds
    private void restartTimeout() {
        // Cancels any pending timer first, so at most one re-request is ever scheduled.
        if (this.timeoutHandler != null) {
            this.timeoutHandler.removeCallbacksAndMessages(null);
            this.timeoutHandler = null;
        }
        this.timeoutHandler = new Handler(Looper.getMainLooper());
        // 30000 ms, that is 30 seconds after each token arrives.
        this.timeoutHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                TicketsFragment.this.onSelectionTimeout();
            }
        }, 30000L);
    }

    /**
     * Does nothing when detached or when the device has no vibrator.
     */
    private void vibrate(NfcTokenView.VibrationPattern vibrationPattern) {
        if (getContext() == null) {
            return;
        }
        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        // A repeat index of -1 plays the waveform once without looping.
        vibrator.vibrate(VibrationEffect.createWaveform(vibrationPattern.getTimings(), -1));
    }

    /**
     * A null list or a detached fragment is ignored. Accounts are stored before the balance and
     * tags are refreshed from them.
     */
    private void onAccountsLoaded(List list) {
        if (list == null || getContext() == null) {
            return;
        }
        App.getBoxStore().boxFor(Account.class).put(list);
        updateBalanceView();
        refreshTags();
    }

    private void showQr(QrResponse qrResponse) {
        onQrReceived(qrResponse.qr);
    }

    /**
     * Dropped when the fragment has no context or view. An auth error shows its user message, and
     * a non-empty qr is shown on the main thread. Anything else, such as a null response or a null
     * or empty qr, shows a generic server error.
     */
    private void onPaymentResponse(NfcTag nfcTag, QrResponse qrResponse, AuthException authException) {
        if (getContext() == null || getView() == null) {
            return;
        }
        boolean failed = true;
        this.tagSpinner.setEnabled(true);
        ViewUtils.fadeToVisibility(this.progressBar, View.INVISIBLE);
        if (authException != null) {
            this.listener.showError(authException.toUserMessage(getContext()));
        } else if (qrResponse != null && !TextUtils.isEmpty(qrResponse.qr)) {
            ViewUtils.runOnMainThread(new Runnable() {
                @Override
                public final void run() {
                    TicketsFragment.this.showQr(qrResponse);
                }
            });
            failed = false;
        } else {
            this.listener.showErrorMessage(R.string.err_server_neutral);
        }
        if (failed) {
            // Restore the previously selected tag without triggering a new request
            this.tagSpinner.setOnSelectListener(null);
            if (this.selectedTag != null) {
                this.tagSpinner.selectItem(this.selectedTag);
            }
            this.tagSpinner.setOnSelectListener(new com.garratro.billet.commonlib.control.LabeledSpinner.SelectListener<NfcTag>() {
                @Override
                public final void onSelect(NfcTag tag) {
                    TicketsFragment.this.startPayment(tag);
                }
            });
            return;
        }
        // Only a success updates selectedTag, so a later failure restores this tag.
        this.selectedTag = nfcTag;
    }

    private void onTopUpClick(NfcTag nfcTag, View view) {
        TopUpHelper.onTopUpRequested(this, this.listener, nfcTag);
    }

    private void showBalanceHint() {
        if (getContext() == null || this.listener == null) {
            return;
        }
        this.listener.showMessage(getString(R.string.f_show_qr_txt_no_balance, getString(R.string.btn_topup)));
    }

    /**
     * Returns an error string, or null when the amount is valid. For example, 0 or -5 gives the
     * sum error, and any amount above getMaxTopupAmount gives an error that names the limit with
     * the currency symbol.
     */
    @Override
    public String validateValue(int type, double amount) {
        if (amount <= 0.0d) {
            return getString(R.string.ac_addcard_err_sum);
        }
        if (amount > SettingsManager.getInstance().getMaxTopupAmount()) {
            CurrencyFormat format = CurrencyFormat.forCode(SettingsManager.getInstance().getCurrencyCode());
            return getString(R.string.err_topup_amount_over_limit, DateFormatter.formatDecimalWithUnit(SettingsManager.getInstance().getMaxTopupAmount(), format.getDecimals(), format.getSymbol()));
        }
        return null;
    }

    /**
     * Dispatches the confirmed amount by type code; other codes do nothing. The online path rounds
     * to an int, so 12.5 becomes 13 and 12.4 becomes 12.
     */
    @Override
    public void onValueConfirmed(int type, double amount) {
        if (type == 2) {
            TopUpHelper.startVictoriaTopUp(this, this.listener, amount);
        } else if (type == 5) {
            TopUpHelper.startCardTopUp(this, this.listener, amount);
        } else if (type == 3) {
            TopUpHelper.startMpesaTopUp(this, this.listener, amount);
        } else if (type == 4) {
            TopUpHelper.startOnlineTopUp((ActivityMain) getActivity(), null, (int) Math.round(amount), Prefs.getLong("s1"), this.listener);
        }
    }

    @Override
    public void onNoopAction() {
    }

    /**
     * Reloads the accounts, so the balance and the tag state reflect the new funds.
     */
    public void onTopUpSuccess() {
        this.listener.showSuccessMessage(R.string.msg_stt_topup_success);
        loadAccounts();
    }

    /** The card top-up (TopUpCardDialog, top-up mode 2) reports to this screen as well. */
    @Override
    public void onTopUpSucceeded() {
        onTopUpSuccess();
    }

    @Override
    public AccountStore getAccount() {
        return this.listener.getAccount();
    }

    @Override
    public void onDialogDismissed() {
    }

    /** The Victoria top-up page (code 2) reports here: an error text, or null when paid. */
    @Override
    public void onPaymentResult(String errorMessage) {
        if (!TextUtils.isEmpty(errorMessage)) {
            this.listener.showError(errorMessage);
        } else {
            onTopUpSuccess();
        }
    }

    @Override
    public void onCancelled(int code) {
    }

    /**
     * Success of a tap: the waiting icon fades out, the green icon appears, the message shows for
     * 3 s and the success pattern vibrates.
     */
    @Override
    public void onPositionChanged(int messageRes) {
        ViewUtils.fadeToVisibilityLinear(this.ivWaiting, View.INVISIBLE, null);
        ViewUtils.fadeToVisibility(this.ivSucceeded, View.VISIBLE);
        showMessage(messageRes, 3000);
        vibrate(NfcTokenView.VibrationPattern.SUCCESS);
    }

    /**
     * Only a hard failure swaps the waiting icon for the red one. A soft failure keeps the waiting
     * icon and uses a different vibration pattern.
     */
    @Override
    public void onExpandChanged(boolean hardFailure, int messageRes) {
        if (hardFailure) {
            ViewUtils.fadeToVisibilityLinear(this.ivWaiting, View.INVISIBLE, null);
            ViewUtils.fadeToVisibility(this.ivFailed, View.VISIBLE);
        }
        vibrate(hardFailure ? NfcTokenView.VibrationPattern.FAIL_HARD : NfcTokenView.VibrationPattern.FAIL_SOFT);
        showMessage(messageRes, 3000);
    }

    /**
     * Shows the banner before starting the online top-up with the amount, data and id it was
     * given.
     */
    @Override
    public void onKhalesOpened(int amount, String data, long id) {
        this.listener.setBannerText(getString(R.string.d_webview_khales_banner));
        this.listener.showBanner();
        TopUpHelper.startOnlineTopUp((ActivityMain) getActivity(), data, amount, id, this.listener);
    }

    /**
     * The activity is checked first, then the parent fragment; any other host throws at once.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TicketScreenView) {
            this.listener = (TicketScreenView) context;
        } else if (getParentFragment() instanceof TicketScreenView) {
            this.listener = (TicketScreenView) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + TicketScreenView.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Only binds views and the header. Data loading starts later, in onViewStateRestored.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        FragmentShowNfcBinding binding = FragmentShowNfcBinding.inflate(layoutInflater);
        ViewGroup headerLayout = binding.getRoot().findViewById(R.id.header_inner);
        new HeaderBar(headerLayout, getString(R.string.f_tickets_title), new Runnable() {
            @Override
            public final void run() {
                TicketsFragment.this.onHeaderBackClick();
            }
        });
        this.ivWaiting = binding.imageNfcLogo;
        this.ivFailed = binding.imageNfcLogoRed;
        this.ivSucceeded = binding.imageNfcLogoGreen;
        this.tvMessage = binding.textNfcError;
        this.progressBar = binding.progressBar;
        this.tagSpinner = binding.tagSpinner;
        this.tvNotice = binding.textNoTagAlert;
        this.btnTopUp = binding.btnAddCard;
        this.tvCurrency = binding.walletBalanceCurrency;
        this.tvBalance = binding.walletBalanceValue;
        return binding.getRoot();
    }

    private void onHeaderBackClick() {
        this.listener.onHomeRequested();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to its host after detaching.
        this.listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks at once for the token that the timer onStop cancelled would have asked for; its
        // reply re-arms the timer, NFC listening and the token that onStop stopped.
        if (this.timeoutHandler != null) {
            onSelectionTimeout();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the current token from answering taps while the screen is not visible.
        NfcTagHolder.unregister(this.activeQr);
        setNfcListening(false);
        if (this.timeoutHandler != null) {
            this.timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Runs each time the view is created, so the accounts and a fresh token are fetched again.
     */
    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        loadAccounts();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
