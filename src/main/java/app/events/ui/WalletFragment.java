/*
 * Runs the wallet screen, which shows the total balance with top-up and refresh buttons once at
 * least one account and one virtual card exist, and otherwise a no-card label with a wallet
 * button. Pressing the wallet button starts a chain in which each step posts the next on the main
 * thread: load virtual fares and keep the first, load accounts or create one, then load virtual
 * tags or create a virtual card from the saved fare and account, and finally call updateView.
 * Progress shown through host stays up until the chain ends or a step fails. Top-up takes an
 * amount from a dialog, asks the server for a commission, shows a confirmation, and on completion
 * starts the top-up with the scaled amount.
 */
package app.events.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.AccountsFragment;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.AlertDialogFragment;
import com.garratro.billet.commonlib.InputDialogFragment;
import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.data.ResponseCommissionMpesa;
import com.garratro.billet.commonlib.data.common.AccountRaw;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.saptco.android.afct.R;
import binding.FragmentWalletBinding;
import app.dialogs.TagsFragment;
import app.nfc.TopUpHelper;
import app.trip.TicketScreenView;
import currency.CurrencyFormat;

import java.util.Date;
import java.util.List;

public class WalletFragment extends Fragment implements InputDialogFragment.InputListener, AlertDialogFragment.AlertListener {

    /**
     * Set in onAttach and cleared in onDetach. Every progress, error and data request goes through
     * it, so it is null between detach and the next attach.
     */
    private TicketScreenView host;

    private CommonButtonRightIcon topUpButton;
    private CommonButtonRightIcon walletButton;
    private CommonButtonRightIcon refreshButton;
    private TextView noCardLabel;
    private TextView balanceLabel;
    private TextView balanceValue;
    private CurrencyFormat currencyFormat;

    /**
     * Filled by onFaresLoaded and onAccountsLoaded. createVirtualCard reads both, which is why
     * fares are loaded before accounts and accounts before tags.
     */
    private Fare fare;
    private Account account;

    /**
     * The whole value from the input dialog, truncated toward zero (150.9 becomes 150). It is read
     * again when the commission dialog is built and when the top-up starts.
     */
    private long amount;
    /**
     * The commission reply's charge, converted by currencyFormat.calcCommission only for display
     * in the confirmation dialog.
     */
    private long chargeCents;

    /**
     * Sends a new active account in the settings currency with a zero balance, and hands the reply
     * to onAccountCreateResult. If the fragment is already detached, it clears progress so the
     * chain does not leave it showing.
     */
    private void createAccount() {
        if (getContext() == null) {
            hideProgress();
            return;
        }
        Account account = new Account();
        account.setCurrency(SettingsManager.getInstance().getCurrencyCode());
        account.setActive(true);
        account.setName("My Wallet");
        account.setBalance(0.0);
        //noinspection Convert2Lambda
        RetrofitClient.ApiCallback<AccountRaw> callback = new RetrofitClient.ApiCallback<AccountRaw>() {
            @Override
            public void onResult(AccountRaw result, AuthException error) {
                onAccountCreateResult(result, error);
            }
        };
        RetrofitClient.getInstance().createAccount(account, callback);
    }

    /**
     * Last network step of the chain. It depends on fare and account having been set by the
     * earlier steps, and its reply goes to onVirtualCardCreated.
     */
    private void createVirtualCard() {
        if (getContext() == null) {
            hideProgress();
            return;
        }
        //noinspection Convert2Lambda
        RetrofitClient.ApiCallback<TagRaw> callback = new RetrofitClient.ApiCallback<TagRaw>() {
            @Override
            public void onResult(TagRaw result, AuthException error) {
                onVirtualCardCreated(result, error);
            }
        };
        RetrofitClient.getInstance().addVirtualCard(
                "My Virtual Card",
                fare,
                account,
                account,
                callback
        );
    }

    private void onWalletClick(View v) {
        if (v != null) {
            // The view's tag holds the time of the last accepted click. A view with no Long tag
            // counts as 0, so the first click always passes, while a click 1500 ms after an
            // accepted one is dropped because t + 2000 > t + 1500.
            long tag = (v.getTag() instanceof Long) ? ((Long) v.getTag()) : 0;
            long now = new Date().getTime();
            if (tag + 2000L > now) {
                return; // ignore second click in 2 seconds
            }
            v.setTag(new Date().getTime());
        }
        // If a wallet already exists, this only redraws after 100 ms. Otherwise it starts the
        // chain at loadFares.
        if (AccountsFragment.getAllAccounts().size() > 0 && TagsFragment.countVirtualCards() > 0) {
            AppUtils.postDelayedOnMain(this::updateView, 100);
        } else {
            host.showProgress("creating wallet...");
            AppUtils.runOnMainThread(this::loadFares);
        }
    }

    /**
     * On success, stores the new account and goes on to load tags. On failure, it shows either the
     * error's message or a neutral server message and ends the chain by clearing progress.
     */
    private void onAccountCreateResult(AccountRaw raw, AuthException error) {
        if (getContext() == null) {
            hideProgress();
            return;
        }
        if (raw != null && error == null) {
            account = Account.fromRaw(raw);
            App.getBoxStore().boxFor(Account.class).put(account);
            AppUtils.runOnMainThread(this::loadTags);
        } else {
            if (error != null) {
                host.showError("Create Account error:\n" + error.toUserMessage(getContext()));
            } else {
                host.showMessage(R.string.err_server_neutral);
            }
            hideProgress();
        }
    }

    private void onVirtualCardCreated(TagRaw raw, AuthException error) {
        // Progress is cleared first because this is the final step whether it succeeds or fails.
        hideProgress();
        if (getContext() == null) {
            return;
        }
        boolean requestRefresh = false;
        if (raw != null && error == null) {
            NfcTag tag = NfcTag.fromRaw(raw);
            if (tag != null) {
                App.getBoxStore().boxFor(NfcTag.class).put(tag);
            }
            // A successful reply triggers a redraw even when NfcTag.fromRaw returns null and
            // nothing is stored.
            requestRefresh = true;
        } else {
            if (error != null) {
                host.showError(error.toUserMessage(getContext()));
            } else {
                host.showMessage(R.string.err_server_neutral);
            }
        }
        if (requestRefresh) {
            AppUtils.runOnMainThread(this::updateView);
        }
    }

    /**
     * Returns quietly if the fragment has lost its context or host. On an error or a missing
     * charge, it leaves the top-up and refresh buttons enabled and shows no dialog. Otherwise the
     * amount is shown with 0 decimals, and dialog id 0 routes the result to onDialogDismissed.
     */
    private void onCommissionResult(ResponseCommissionMpesa result, AuthException error) {
        if (getContext() == null || host == null) {
            return;
        }
        if (error != null) {
            host.showError(error.toUserMessage(getContext()));
            topUpButton.setEnabled(true);
            refreshButton.setEnabled(true);
            return;
        }
        if (result == null || result.getChargeCents() == null) {
            host.showMessage(R.string.err_server_neutral);
            topUpButton.setEnabled(true);
            refreshButton.setEnabled(true);
            return;
        }
        chargeCents = result.getChargeCents();
        String sum = DateFormatter.formatDecimalWithUnit(amount, 0, currencyFormat.getSymbol());
        String com = DateFormatter.formatDecimalWithUnit(currencyFormat.calcCommission(chargeCents), 0, currencyFormat.getSymbol());
        AlertDialogFragment
                .newInstance(
                        0,
                        "Confirm Top-up",
                        "Top-up Amount: " + sum + "\n\nCommission: " + com + "\n\nContinue?",
                        "Top-up",
                        true,
                        true,
                        null
                )
                .show(getChildFragmentManager(), AlertDialogFragment.class.getCanonicalName());
    }

    /**
     * A null list ends the chain like a failure. A non-empty list is stored and its first entry
     * becomes the account, while an empty list leads to creating one.
     */
    private void onAccountsLoaded(List result) {
        if (getContext() == null || result == null) {
            hideProgress();
            return;
        }
        if (result.size() > 0) {
            App.getBoxStore().boxFor(Account.class).put(result);
            account = (Account) result.get(0);
            AppUtils.runOnMainThread(this::loadTags);
        } else {
            AppUtils.runOnMainThread(this::createAccount);
        }
    }

    /**
     * Same shape as onAccountsLoaded. A non-empty list of virtual tags means the wallet is
     * complete, and an empty one leads to createVirtualCard.
     */
    private void onTagsLoaded(List result) {
        if (getContext() == null || result == null) {
            hideProgress();
            return;
        }
        if (result.size() > 0) {
            App.getBoxStore().boxFor(NfcTag.class).put(result);
            AppUtils.runOnMainThread(this::updateView);
            hideProgress();
        } else {
            AppUtils.runOnMainThread(this::createVirtualCard);
        }
    }

    /**
     * Without a virtual fare no card can be created, so an empty list stops the chain with a
     * message.
     */
    private void onFaresLoaded(List result) {
        if (getContext() == null || result == null) {
            hideProgress();
            return;
        }
        if (result.size() == 0) {
            host.showMessage(R.string.f_tags_error_get_virtual_fares);
            hideProgress();
            return;
        }
        fare = (Fare) result.get(0);
        AppUtils.runOnMainThread(this::loadAccounts);
    }

    /**
     * Accounts are saved even when the view no longer exists. Only the label update is skipped
     * then, and the text uses the currency's own decimals.
     */
    private void onBalanceLoaded(List result) {
        if (result == null) {
            return;
        }
        AccountsFragment.saveAccounts(result);
        if (balanceValue == null) { // not created yet/anymore
            return;
        }
        double totalBalance = AccountsFragment.getTotalBalance();
        String balanceText = DateFormatter.formatDecimalWithUnit(totalBalance, currencyFormat.getDecimals(), currencyFormat.getSymbol());
        balanceValue.setText(balanceText);
    }

    private void loadAccounts() {
        Consumer<List> listener = this::onAccountsLoaded;
        host.requestAccounts(null, false, null, (Consumer) listener);
    }

    private void loadTags() {
        Consumer<List> listener = this::onTagsLoaded;
        // Only tags for which NfcTag::isVirtualCard holds reach onTagsLoaded.
        host.requestTags(null, false, NfcTag::isVirtualCard, (Consumer) listener);
    }

    private void loadFares() {
        Consumer<List> listener = this::onFaresLoaded;
        // Only fares for which Fare::isVirtual holds reach onFaresLoaded.
        host.requestFares(null, null, null, false, Fare::isVirtual, (Consumer) listener);
    }

    public static WalletFragment newInstance() {
        WalletFragment fragment = new WalletFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Unlike the wallet chain, this passes a progress text. Its result only updates the balance
     * label and never changes which views are visible.
     */
    private void refreshBalance(View view) {
        Consumer<List> listener = this::onBalanceLoaded;
        host.requestAccounts("refreshing balance...", false, null, (Consumer) listener);
    }

    /**
     * Passing null text to showProgress is how progress is cleared throughout this class.
     */
    private void hideProgress() {
        if (host != null) {
            host.showProgress(null);
        }
    }

    /**
     * Uses the same wallet test as onWalletClick and always shows exactly one of two groups: the
     * balance group or the no-card group.
     */
    private void updateView() {
        if (getContext() == null) {
            return;
        }
        hideProgress();
        if (AccountsFragment.getAllAccounts().size() > 0 && TagsFragment.countVirtualCards() > 0) {
            AppUtils.fadeToVisibility(balanceLabel, View.VISIBLE);
            AppUtils.fadeToVisibility(balanceValue, View.VISIBLE);
            AppUtils.fadeToVisibility(topUpButton, View.VISIBLE);
            AppUtils.fadeToVisibility(refreshButton, View.VISIBLE);

            AppUtils.fadeToVisibility(noCardLabel, View.INVISIBLE);
            AppUtils.fadeToVisibility(walletButton, View.INVISIBLE);

            double totalBalance = AccountsFragment.getTotalBalance();
            String balanceText = DateFormatter.formatDecimalWithUnit(totalBalance, currencyFormat.getDecimals(), currencyFormat.getSymbol());
            balanceValue.setText(balanceText);
        } else {
            AppUtils.fadeToVisibility(balanceLabel, View.INVISIBLE);
            AppUtils.fadeToVisibility(balanceValue, View.INVISIBLE);
            AppUtils.fadeToVisibility(topUpButton, View.INVISIBLE);
            AppUtils.fadeToVisibility(refreshButton, View.INVISIBLE);

            AppUtils.fadeToVisibility(noCardLabel, View.VISIBLE);
            AppUtils.fadeToVisibility(walletButton, View.VISIBLE);
        }
    }

    private void onTopUpClick(View view) {
        if (view != null) {
            // Same two-second click guard as onWalletClick, kept separately on this button's tag.
            long tag = (view.getTag() instanceof Long) ? ((Long) view.getTag()) : 0;
            long now = new Date().getTime();
            if (tag + 2000L > now) {
                return; // ignore second click in 2 seconds
            }
            view.setTag(new Date().getTime());
        }
        TopUpHelper.startTopUp(this, host);
    }

    @Override
    public void onValueConfirmed(int id, double value) {
        // Casting truncates, so the amount requested for commission and later for top-up is whole.
        amount = (long) value;
        //noinspection Convert2Lambda,Anonymous2MethodRef
        RetrofitClient.ApiCallback<ResponseCommissionMpesa> callback = (result, error) -> onCommissionResult(result, error);
        // currencyFormat.scale converts the whole amount and Math.round turns the result into the
        // long the commission request takes.
        RetrofitClient.getInstance().requestCommissionMpesa(Math.round(currencyFormat.scale(amount)), callback);
    }

    @Override
    public String validateValue(int id, double value) {
        // Accepts values from 1 up to the configured maximum, both ends included, so 0.5 is
        // rejected. Returning null means the value is accepted.
        if (value < 1 || value > SettingsManager.getInstance().getMaxTopupAmount()) {
            return getString(R.string.err_invalid_payment_sum);
        }
        return null;
    }

    @Override
    public void onDialogReady(int id, AlertDialogFragment dialog) {
        dialog.setTextSize(20);
    }

    @Override
    public void onDialogDismissed(int id, boolean cancelled, boolean confirmed, Bundle args) {
        // Only a confirmed dialog starts the top-up. The format is rebuilt from the same settings
        // currency code that onCreateView uses.
        if (!confirmed) return;
        CurrencyFormat currencyFormat = CurrencyFormat.forCode(SettingsManager.getInstance().getCurrencyCode());
        TopUpHelper.startMpesaTopUp(this, host, currencyFormat.scale(amount));
    }

    @Override
    public void onCancelled(int dialogId) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity is preferred. A host parent fragment is also accepted and gets
        // setState(2, 20), and anything else throws, so host is never null while the fragment is
        // attached.
        if (context instanceof TicketScreenView) {
            host = (TicketScreenView) context;
        } else if (getParentFragment() instanceof TicketScreenView) {
            host = (TicketScreenView) getParentFragment();
            host.setState(2, 20);
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only " +
                    "to " + TicketScreenView.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Created here, so balance formatting in updateView and onBalanceLoaded relies on the view
        // having been created.
        currencyFormat = CurrencyFormat.forCode(SettingsManager.getInstance().getCurrencyCode());

        FragmentWalletBinding binding = FragmentWalletBinding.inflate(inflater);

        new HeaderBar(
                binding.getRoot().findViewById(R.id.header_inner),
                getString(R.string.drawer_wallet),
                () -> host.onHomeRequested()
        );

        walletButton = binding.walletButton;
        walletButton.setOnClickListener(this::onWalletClick);
        refreshButton = binding.refreshButton;
        refreshButton.setOnClickListener(this::refreshBalance);
        topUpButton = binding.topUpButton;
        topUpButton.setOnClickListener(this::onTopUpClick);

        noCardLabel = binding.noCardLabel;
        balanceLabel = binding.balanceLabel;
        balanceValue = binding.balanceValue;

        // The first redraw is delayed 300 ms rather than done inline.
        AppUtils.postDelayedOnMain(this::updateView, 300);

        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
