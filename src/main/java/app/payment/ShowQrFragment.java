/*
 * Shows a scannable payment QR code for one of the user's transport-eligible tags, or a message
 * with an action button when no tag can be used. Loading starts in onViewStateRestored.
 * refreshAccounts asks the host TicketScreenView for accounts, and storeAccounts saves them and
 * calls showAccountInfo and then refreshState. refreshState picks the no-cards, cards-blocked,
 * no-balance or tag-list state; in the tag-list case requestQr fetches a code and its callback,
 * showQrResult, draws it. The host listener is bound in onAttach and cleared in onDetach, so the
 * async and delayed callbacks check the context or listener first. Three long presses on the
 * balance reveal a seek bar that resizes the spinning bars.
 */
package app.payment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import host.CountryListener;
import app.dialogs.TagsFragment;
import app.accounts.AccountStore;
import app.dashboard.TopUpCardDialog;
import app.dashboard.VictoriaWebDialog;
import app.nfc.TopUpHelper;
import app.topup.TopUpListener;
import app.trip.TicketScreenView;
import currency.CurrencyFormat;
import prefs.Prefs;
import binding.FragmentShowQrBinding;

import com.garratro.billet.clientv2.AccountsFragment;
import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.clientv2.control.SpinnerNfcTag;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.InputDialogFragment;
import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.data.common.QrResponse;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.saptco.android.afct.R;

import java.util.List;

import qr.QrGenerationException;

public class ShowQrFragment extends Fragment implements InputDialogFragment.InputListener, TopUpListener.Callback,
        TopUpCardDialog.TopUpListener, VictoriaWebDialog.PaymentResultListener {

    /**
     * Read from settings once in onCreateView; showQrResult applies it to the QR image and the
     * bars, and a smaller share of it to the icon.
     */
    private float scale;

    /**
     * Host callbacks, set in onAttach to the context or the parent fragment and cleared in
     * onDetach.
     */
    private TicketScreenView listener;

    /**
     * Built once in the constructor, so every use shares the same instance, which delegates to
     * onToggleClick.
     */
    private final View.OnClickListener toggleListener;

    public ShowQrFragment() {
        toggleListener = this::onToggleClick;
    }

    /**
     * The arguments bundle is empty; the screen takes all its data from settings, stored accounts
     * and the network.
     */
    public static ShowQrFragment newInstance() {
        final ShowQrFragment fragment = new ShowQrFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void storeAccounts(List<Account> accounts) {
        // A null list, or a fragment that has already detached, is ignored; nothing is stored or
        // redrawn.
        if (accounts != null && getContext() != null) {
            App.getBoxStore().boxFor(Account.class).put(accounts);
            showAccountInfo();
            refreshState();
        }
    }

    private void refreshAccounts() {
        // Only the last argument is used here: storeAccounts receives the loaded list and starts
        // the QR flow.
        listener.loadAccounts(null, false, null, this::storeAccounts);
    }

    /**
     * The tag whose QR is currently shown; showQrResult rolls the spinner back to it when a new
     * request fails.
     */
    private NfcTag selectedTag;

    private void showQrResult(NfcTag requestedTag, QrResponse response, AuthException error) {
        // The network callback can arrive after the view is gone, so the result is then dropped.
        if (getContext() == null || getView() == null) return;
        boolean doReset = true;
        // Undoes the spinner lock and progress indicator set in requestQr, whatever the outcome.
        cardSpinner.setEnabled(true);
        AppUtils.fadeToVisibility(progressBar, View.INVISIBLE);
        if (error != null) {
            listener.showError(error.toUserMessage(getContext()));

        } else if (response != null && response.qr != null && !"".equals(response.qr)) {
            AppUtils.fadeToVisibility(qrContainer, View.VISIBLE);
            try {
                Bitmap qrBitmap = AppUtils.createQrCode(response.qr, 600);
                ImageView imageView = getView().findViewById(R.id.c_qr_image);
                imageView.setImageBitmap(qrBitmap);
                imageView.setScaleX(scale);
                imageView.setScaleY(scale);
                rotatingView.setScaleX(scale);
                rotatingView.setScaleY(scale);
                // The icon shrinks half as much as the code, so a scale of 0.8 gives the icon 0.9
                // (1 - 0.2 / 2).
                iconView.setScaleX(1.f - ((1.f - scale) / 2.f));
                iconView.setScaleY(1.f - ((1.f - scale) / 2.f));
                // Only a drawn bitmap counts as success; an error, a missing QR text or a bitmap
                // failure all keep doReset true.
                doReset = false;

            } catch (QrGenerationException e) {
                AuditEvent.e(e);
                listener.showError("Error: " + e.getMessage());
            }
        } else {
            listener.showErrorRes(R.string.err_server_neutral);
        }
        if (doReset) {
            // The listener is removed first so that selecting the previous tag does not fire
            // requestQr again in a loop.
            cardSpinner.setOnSelectListener(null);
            if (selectedTag != null) cardSpinner.selectItem(selectedTag);
            cardSpinner.setOnSelectListener(this::requestQr);
        } else {
            // On success the requested tag, captured by requestQr's callback, becomes the new
            // rollback target.
            selectedTag = requestedTag;
        }
    }

    private void onShowCardsClick(View view) {
        listener.navigateToItem(ItemType.CARDS_LIST, false);
    }

    private void showCardsBlocked() {
        // Runs 300 ms after showCardsBlockedState, by which time the fragment may have detached.
        if (getContext() == null || listener == null) return;
        listener.showTitle(R.string.f_show_qr_txt_cards_blocked);
    }

    private void showNoBalance() {
        if (getContext() == null || listener == null) return;
        listener.showMessage(getString(R.string.f_show_qr_txt_no_balance, getString(R.string.btn_topup)));
    }

    private void onTopUpClick(NfcTag nfcTag, View view) {
        TopUpHelper.onTopUpRequested(this, listener, nfcTag);
    }

    private void onAddCardClick(View view) {
        listener.navigateToItem(ItemType.CARDS_LIST, false);
    }

    private void showMessage(String message) {
        if (getContext() == null || listener == null) return;
        listener.showMessage(message);
    }

    /**
     * Null tags are ignored, so an empty spinner selection sends no request.
     */
    private void requestQr(NfcTag tag) {
        if (tag == null) return;
        final RetrofitClient.ApiCallback<QrResponse> callback = (response, error) ->
                showQrResult(tag, response, error);
        AppUtils.fadeToVisibility(progressBar, View.VISIBLE);
        AppUtils.fadeToVisibility(qrContainer, View.INVISIBLE);
        // Disabled until showQrResult, so only one QR request is in flight from this screen at a
        // time.
        cardSpinner.setEnabled(false);
        RetrofitClient.getInstance().getQr(tag, callback);
    }

    /**
     * One full turn every 600 ms, repeated forever with linear speed, pivoting on the view's
     * centre.
     */
    private void startSpinning() {
        // Spinning image
        Animation rotate = new RotateAnimation(0,
                360,
                RotateAnimation.RESTART,
                0.5f,
                RotateAnimation.RESTART,
                0.5f);
        rotate.setDuration(600);
        rotate.setRepeatMode(RotateAnimation.RESTART);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        rotatingView.startAnimation(rotate);

    }

    private void showAccountInfo() {
        // The symbol and the number of decimals come from the configured currency, not from the
        // accounts.
        CurrencyFormat format = CurrencyFormat.forCode(SettingsManager.getInstance().getCurrencyCode());
        titleText.setText(format.getSymbol());
        double balance = AccountsFragment.getTotalBalance();
        balanceText.setText(DateFormatter.formatDecimal(balance, format.getFractionDigits()));
    }

    private void showCardsBlockedState() {
        messageText.setText(getString(R.string.f_show_qr_txt_cards_blocked));
        messageText.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.btn_show_cards_case);
        actionButton.setOnClickListener(this::onShowCardsClick);
        actionButton.setVisibility(View.VISIBLE);
        AppUtils.fadeToVisibility(progressBar, View.INVISIBLE);
        // The same text is also passed to the host's title after 300 ms, in addition to the inline
        // message.
        AppUtils.postDelayedOnMain(this::showCardsBlocked, 300);
    }

    private void showNoBalanceState(NfcTag singleEligibleTag) {
        messageText.setText(getString(R.string.f_show_qr_txt_no_balance, getString(R.string.btn_topup)));
        messageText.setVisibility(View.VISIBLE);
        // The top-up action is bound to the first eligible tag that refreshState passes in.
        actionButton.setOnClickListener((view) -> onTopUpClick(singleEligibleTag, view));
        actionButton.setText(R.string.btn_topup);
        actionButton.setVisibility(View.VISIBLE);
        AppUtils.fadeToVisibility(progressBar, View.INVISIBLE);
        AppUtils.postDelayedOnMain(this::showNoBalance, 300);
    }

    private void showNoCardsState() {
        String message;
        // Both QR pay kinds allowed gives the generic text, only virtual gives the virtual text;
        // every other case, including neither allowed, gives the transport text.
        if (SettingsManager.getInstance().isAllowQrPayTransport() && SettingsManager.getInstance().isAllowQrPayVirtual())
            message = getString(R.string.f_show_qr_txt_no_cards,
                    getString(R.string.btn_add_card_case));
        else if (SettingsManager.getInstance().isAllowQrPayVirtual())
            message = getString(R.string.f_show_qr_txt_no_virtual_cards,
                    getString(R.string.btn_add_card_case));
        else
            message = getString(R.string.f_show_qr_txt_no_transport_cards,
                    getString(R.string.btn_add_card_case));
        messageText.setText(message);
        messageText.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(this::onAddCardClick);
        actionButton.setVisibility(View.VISIBLE);
        AppUtils.fadeToVisibility(progressBar, View.INVISIBLE);
        AppUtils.postDelayedOnMain(() -> showMessage(message), 300);
    }

    /**
     * Expects a non-empty list, which refreshState guarantees; the first tag becomes both the
     * selection and the rollback target.
     */
    private void setTagList(List<NfcTag> tags) {
        cardSpinner.setItems(tags);
        selectedTag = tags.get(0);
        // With a single tag the spinner is hidden and has no select listener, so the QR never
        // changes after the first request.
        if (tags.size() > 1) {
            cardSpinner.setVisibility(View.VISIBLE);
            cardSpinner.setOnSelectListener(this::requestQr);
        } else {
            cardSpinner.setVisibility(View.GONE);
        }
        actionButton.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);
    }

    private void refreshState() {
        // The false call gives the tags usable now. If there are none, the true call shows whether
        // any exist at all, which separates blocked cards from no cards.
        List<NfcTag> eligibleTags = TagsFragment.getQrPayTags(false);
        if (eligibleTags == null || eligibleTags.size() == 0) {
            List<NfcTag> tags = TagsFragment.getQrPayTags(true);
            if (tags != null && tags.size() > 0)
                showCardsBlockedState();
            else
                showNoCardsState();
        } else if (SettingsManager.getInstance().isDisablePayFromEmpty() && AccountsFragment.getTotalBalance() == 0) {
            showNoBalanceState(eligibleTags.get(0));
        } else {
            setTagList(eligibleTags);
            // Requests the QR for whatever the spinner now holds after setItems.
            requestQr(cardSpinner.getItem());
        }
    }

    /*-----------------------------------
            OUR BUTTONS
     -----------------------------------*/
    private void onToggleClick(View view) {
        boolean isOn;
        // The on/off flag is stored as a Boolean in the view tag; null counts as off, so the first
        // click turns it on.
        if (view.getTag() != null && (boolean) view.getTag()) {
            isOn = false;
        } else {
            isOn = true;
        }
        // On: red filter, bars stopped and hidden, host set inactive. Off: dark grey filter, host
        // set active, bars shown and spinning again with the same animation as startSpinning.
        if (isOn) {
            ((ImageButton) view).setColorFilter(Color.RED);
            if (rotatingView != null) {
                if (rotatingView.getAnimation() != null) {
                    rotatingView.getAnimation().cancel();
                }
                rotatingView.setVisibility(View.INVISIBLE);
            }
            if (getActivity() instanceof CountryListener)
                ((CountryListener) getActivity()).setQrVisible(false);
        } else {
            ((ImageButton) view).setColorFilter(Color.DKGRAY);
            if (getActivity() instanceof CountryListener)
                ((CountryListener) getActivity()).setQrVisible(true);
            if (rotatingView != null) {
                rotatingView.setVisibility(View.VISIBLE);
                Animation rotate = new RotateAnimation(0,
                        360,
                        RotateAnimation.RESTART,
                        0.5f,
                        RotateAnimation.RESTART,
                        0.5f);
                rotate.setDuration(600);
                rotate.setRepeatMode(RotateAnimation.RESTART);
                rotate.setRepeatCount(RotateAnimation.INFINITE);
                rotate.setInterpolator(new LinearInterpolator());
                rotatingView.startAnimation(rotate);
            }
        }
        view.setTag(isOn);
    }

    private boolean onHiddenLongClick(View view) {
        // The view tag holds the long-press count; from the third press on, the scale seek bar
        // fades in.
        int count = view.getTag() == null ? 0 : (int) view.getTag();
        view.setTag(++count);
        if (count >= 3) AppUtils.fadeToVisibility(scaleSeekBar, View.VISIBLE);
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onValueConfirmed(final int code, double value) {
        // Each dialog code starts the matching TopUpHelper flow; codes other than 2, 3, 4 and 5 do
        // nothing.
        if (code == 2) {
            TopUpHelper.startVictoriaTopUp(this, listener, value);
        } else if (code == 5) {
            TopUpHelper.startCardTopUp(this, listener, value);
        } else if (code == 3) {
            TopUpHelper.startMpesaTopUp(this, listener, value);
        } else if (code == 4) {
            // The online flow takes a whole amount, so 12.5 is rounded to 13; the card number
            // comes from the stored preference.
            TopUpHelper.startOnlineTopUp((ActivityMain) getActivity(), null, (int) Math.round(value), Prefs.getLong("s1"), listener);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNoopAction() {
        //do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String validateValue(final int code, double value) {
        // A null return means the value is accepted. Zero or a negative value fails, and a value
        // equal to the maximum still passes.
        if (value <= 0)
            return getString(R.string.ac_addcard_err_sum);
        else if (value > SettingsManager.getInstance().getMaxTopupAmount()) {
            CurrencyFormat format = CurrencyFormat.forCode(SettingsManager.getInstance().getCurrencyCode());
            // The limit is formatted with the configured currency's decimals and symbol.
            return getString(R.string.err_topup_amount_over_limit,
                    DateFormatter.formatDecimalWithUnit(SettingsManager.getInstance().getMaxTopupAmount(), format.getFractionDigits(), format.getSymbol()));
        }
        return null;
    }

    public void onTopUpSuccess() {
        listener.showSuccess(R.string.msg_stt_topup_success);
        // Reloading accounts refreshes the balance and re-runs refreshState, which can leave the
        // no-balance state after a top-up.
        refreshAccounts();
    }

    /** The card top-up (TopUpCardDialog, top-up mode 2) reports to this screen as well. */
    @Override
    public void onTopUpSucceeded() {
        onTopUpSuccess();
    }

    @Override
    public AccountStore getAccount() {
        return listener.getAccount();
    }

    @Override
    public void onDialogDismissed() {
    }

    /** The Victoria top-up page (code 2) reports here: an error text, or null when paid. */
    @Override
    public void onPaymentResult(String errorMessage) {
        if (!TextUtils.isEmpty(errorMessage)) {
            listener.showError(errorMessage);
        } else {
            onTopUpSuccess();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCancelled(int kPayProvider) {
        //do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onKhalesOpened(final int amount, String url, long cardNumber) {
        listener.showBanner(getString(R.string.d_webview_khales_banner));
        listener.enterFullMode();

        // The banner and full mode are set up before the online flow starts, using the amount and
        // card number from the callback.
        TopUpHelper.startOnlineTopUp((ActivityMain) getActivity(), url, amount, cardNumber, listener);
    }

    /*-----------------------------------
            ACTIVITY LIFECYCLE
     -----------------------------------*/

    @Override
    public void onAttach(Context context) {
        Object host = context;
        super.onAttach(context);
        // The context is checked first, so an activity host wins over a parent fragment that also
        // implements TicketScreenView; with neither, attaching fails.
        if (!(context instanceof TicketScreenView)) {
            if (getParentFragment() instanceof TicketScreenView) {
                host = getParentFragment();
            } else {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + TicketScreenView.class.getSimpleName() + " implementation.");
            }
        }
        listener = (TicketScreenView) host;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private FrameLayout qrContainer;
    private View rotatingView;
    private ImageView iconView;
    private ProgressBar progressBar;
    private SpinnerNfcTag cardSpinner;
    private TextView messageText;
    private TextView titleText;
    private TextView balanceText;
    private CommonButtonRightIcon actionButton;
    private SeekBar scaleSeekBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentShowQrBinding binding = FragmentShowQrBinding.inflate(inflater);
        // The header's back action returns the host to its home screen.
        new HeaderBar(binding.getRoot().findViewById(R.id.header_inner), getString(R.string.drawer_show_qr), () -> listener.onHomeRequested());
        scale = SettingsManager.getInstance().getScaleQrPay();
        rotatingView = binding.qrBars;
        qrContainer = binding.container;
        iconView = binding.frame;
        progressBar = binding.progressBar;
        cardSpinner = binding.tagSpinner;
        messageText = binding.textNoTagAlert;
        actionButton = binding.btnAddCard;
        titleText = binding.walletBalanceCurrency;
        scaleSeekBar = binding.qrBatScale;
        // Set before the change listener is attached, so this initial value does not resize the
        // bars.
        scaleSeekBar.setProgress(16);
        scaleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress is used directly as a width in dp; for example, 16 gives a 16 dp
                // wide bar view.
                rotatingView.getLayoutParams().width = AppUtils.dpToPx(rotatingView.getContext(), progress);
                rotatingView.requestLayout();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The spin is stopped while the user drags, and onStopTrackingTouch starts a fresh
                // one.
                if (rotatingView.getAnimation() != null) {
                    rotatingView.getAnimation().cancel();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                startSpinning();
                Toast.makeText(seekBar.getContext(), "SCALE: " + seekBar.getProgress(), Toast.LENGTH_SHORT).show();
            }
        });
        balanceText = binding.walletBalanceValue;
        balanceText.setOnLongClickListener(this::onHiddenLongClick);
        // The bars spin from the moment the view is built, before any QR is loaded.
        startSpinning();
        binding.qrBtnLock.setVisibility(View.GONE);
        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here, so callbacks that run after detach must check it, as the delayed show
        // methods do.
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tells the host the screen is active only while it is visible to the user, between
        // onStart and onStop.
        listener.setScreenActive(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        listener.setScreenActive(false);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after the views are bound in onCreateView, so the account load and QR request
        // triggered here can update them.
        refreshAccounts();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
