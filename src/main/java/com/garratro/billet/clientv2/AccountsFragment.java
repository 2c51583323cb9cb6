/*
 * Shows the user's accounts in a swipe-refreshable list, backed by a local ObjectBox cache and a
 * remote API. When the view is created, the adapter is first filled from the cache. The server
 * list is then requested, and it wipes and rewrites the cache and replaces the adapter contents.
 * Dialog and adapter callbacks drive the create, edit, delete, top-up, transfer and payment flows.
 * Their RetrofitClient callbacks write changes to the Account box and ask the adapter to update
 * items later. The host, set in onAttach and cleared in onDetach, shows banners and errors, so
 * most result handlers first check for a context or host.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.FabAccent;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.data.common.AccountRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AccountFields;
import com.garratro.billet.commonlib.data.dto.AccountLimit;
import com.garratro.billet.commonlib.data.dto.AccountLimitEntityInfo;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import app.trip.TicketScreenView;
import app.ui.adapter.AccountAdapter;
import binding.AccountsFragmentBinding;
import topup.TopupDialog;
import currency.CurrencyFormat;
import prefs.Prefs;

/**
 * A {@link Fragment} lets managing user's {@link Account} entities.
 */
public class AccountsFragment extends Fragment implements AccountEditDialog.AccountEditListener, AccountAdapter.AccountAdapterListener,
        TransferDialog.TransferListener, TopupDialog.TopupDialogListener {

    /**
     * Screen that shows banners, messages and errors for this fragment; it is null before onAttach
     * and after onDetach.
     */
    private TicketScreenView host;
    private AccountAdapter accountsAdapter;
    private SwipeRefreshLayout refreshLayout;
    private FabAccent addButton;
    /**
     * Kept as a field so attachAddListener can put back the same listener that onAddClick removes.
     */
    private final View.OnClickListener addClickListener = this::onAddClick;

    /**
     * Handles the delete response. It returns silently once detached, and otherwise always clears
     * the banner set by deleteAccountRequest. The local row and the adapter item are removed only
     * when no error came back, and the adapter change is posted to the main thread through
     * ViewUtils.
     */
    private void onAccountDeleteResult(final Account account, final AccountRaw deletedAccount, final AuthException e) {
        if (getContext() == null || host == null) {
            return;
        }
        host.showBanner(null);
        if (e != null) {
            // Subcode 5 gets its own message only while the fragment is at least STARTED; in any
            // other state it falls through to the generic user message.
            if (e.subCode == 5 && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                host.showError(getString(R.string.err_delete_current_account));
            } else {
                host.showError(e.toUserMessage(getContext()));
            }
            return;
        }

        App.getBoxStore().boxFor(Account.class).remove(account);
        ViewUtils.runOnMainThread(() -> {
            removeAccountFromAdapter(account);
        });
    }

    /**
     * Shows the deleting banner, then sends RetrofitClient.getAccount with the account id; the
     * response reaches onAccountDeleteResult through the callback built in onAccountDeleteRequested.
     */
    private void deleteAccountRequest(final Account accountToDelete, final RetrofitClient.ApiCallback<AccountRaw> callback) {
        host.showBanner(getString(R.string.banner_deleting_account));
        RetrofitClient.getInstance().getAccount(accountToDelete.getId(), callback);
    }

    /**
     * The original account decides between add and update, because onSaveAccount sends id 0 for
     * new accounts. For example, a new account with id 0 comes back from the server with id 42 and
     * is added, while an edited account keeps its id and is updated in place. The limit is taken
     * from the locally edited account, not from the server response.
     */
    private void onAccountSaveResult(final Account account, final AccountRaw newAccount, final AuthException e) {
        if (getContext() == null) {
            return;
        }

        host.showBanner(null);
        if (e != null || newAccount == null) {
            host.showErrorResource(R.string.err_network);
            return;
        }

        final Account finalAccount = Account.fromRaw(newAccount);
        App.getBoxStore().boxFor(Account.class).put(finalAccount);

        if (accountsAdapter != null) {
            // An id of 0 means the account did not exist before this save.
            if (account.getId() == 0L) {
                accountsAdapter.addAccountLater(finalAccount);
            } else {
                accountsAdapter.updateAccountLater(finalAccount);
            }
        }

        // Clear limit for previous entity
        App.getBoxStore().boxFor(AccountLimit.class).query().equal(AccountLimitEntityInfo.accountIdProperty, finalAccount.getId()).build().remove();
        // Set new limit
        if (account.limit > 0) {
            // Only a positive limit creates a row; a limit of 0 or less leaves the account with no
            // limit after the clear above.
            App.getBoxStore().boxFor(AccountLimit.class)
                    .put(new AccountLimit(0, finalAccount.getId(), account.limit, false));
            // Store notification text for the account limit
            Prefs.putString("accLimitNotifyText", getString(R.string.notification_account_limit_text));
        }
    }

    /**
     * Runs on the worker thread started by onPaymentConfirmed. It waits 1.5 s, then adds the fare
     * to the cached balance (10.0 + 2.5 gives 12.5), stores it, queues the adapter update and
     * clears the payment banner. The context check comes after the sleep, because the fragment may
     * have been detached while waiting.
     */
    private void applyPayment(Account account, double fare) {
        ViewUtils.sleepQuietly(1500);
        if (getContext() == null) {
            return;
        }

        // Update account balance
        account.setBalance(account.getBalance() + fare);
        App.getBoxStore().boxFor(Account.class).put(account);
        // Request adapter to update item
        if (accountsAdapter != null) {
            accountsAdapter.updateAccountLater(account);
        }
        host.showBanner(null);
    }

    /**
     * The listener is removed so repeated taps cannot stack several edit dialogs; taps work again
     * only after attachAddListener runs. Passing null to the dialog starts a new account.
     */
    private void onAddClick(View v) {
        addButton.setOnClickListener(null);
        DialogFragment dialog = AccountEditDialog.newInstance(null);
        dialog.show(getChildFragmentManager(), "dlgAccount");
    }

    /**
     * User performed a refresh gesture.
     */
    private void onRefresh() {
        // Passes true because the swipe gesture already shows the spinner, so fetchAccounts does
        // not switch it on again.
        fetchAccounts(true);
    }

    /**
     * Load user's accounts using remote API.
     */
    private void loadAccounts() {
        // Passes false so fetchAccounts turns the spinner on itself, since there was no gesture.
        fetchAccounts(false);
    }

    /**
     * Scheduled 250 ms after view creation to clear any banner left by an earlier screen.
     */
    private void hideBanner() {
        if (host == null) {
            return;
        }
        host.showBanner(null);
    }

    /**
     * The spinner, error message, adapter and FAB are touched only while at least STARTED. The
     * cache is still rewritten when the fragment is in the background. On failure the cache is
     * left as it was. An empty server list empties the cache and the list.
     */
    private void onAccountsLoaded(final List<AccountRaw> accounts, final AuthException e) {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            refreshLayout.setRefreshing(false);
        }
        if (e != null || accounts == null) {
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                host.showError(getString(R.string.err_network));
            }
            return;
        }

        // Clear old cache
        App.getBoxStore().boxFor(Account.class).removeAll();
        // Synchronize with server
        final List<Account> finalAccounts = new ArrayList<>();
        for (AccountRaw acc : accounts) {
            finalAccounts.add(Account.fromRaw(acc));
        }
        App.getBoxStore().boxFor(Account.class).put(finalAccounts);

        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            accountsAdapter.replaceAccounts(finalAccounts);

            if (!SettingsManager.getInstance().isHideAddAccount()) {
                ViewUtils.fadeToVisibility(addButton, View.VISIBLE);
            }
        }
    }

    /**
     * The arguments bundle stays empty; the fragment reads no arguments.
     */
    public static AccountsFragment newInstance() {
        AccountsFragment fragment = new AccountsFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The refreshClicked flag only controls whether the spinner is switched on here; both paths
     * end in onAccountsLoaded.
     */
    private void fetchAccounts(boolean refreshClicked) {
        // Perform asynchronous accounts list request
        final RetrofitClient.ApiCallback<List<AccountRaw>> callback = this::onAccountsLoaded;
        if (!refreshClicked) {
            refreshLayout.setRefreshing(true);
        }
        RetrofitClient.getInstance().getAccounts(callback);
    }

    /**
     * Static, so any screen with a FragmentManager can open top-up; the dialog tag is the dialog
     * class's simple name.
     */
    public static void showTopupDialog(long accountId, FragmentManager fm) {
        DialogFragment dialog = TopupDialog.newInstance(accountId);
        dialog.show(fm, TopupDialog.class.getSimpleName());
    }

    /**
     * Store accounts to local persistent storage (ObjectBox).
     *
     * @param newAccounts Accounts to store.
     */
    public static void saveAccounts(List<Account> newAccounts) {
        // Remove duplicates
        List<Account> copy = new ArrayList<>();
        // Dedupes by Account.equals and keeps the first occurrence; the contains check makes this
        // quadratic in the list size.
        for (Account account : newAccounts) {
            if (!copy.contains(account)) {
                copy.add(account);
            }
        }

        // LinkedList so the removeAll and addAll below work on a mutable copy of the whole cached
        // box.
        List<Account> cachedAccounts = new LinkedList<>(App.getBoxStore().boxFor(Account.class).getAll());
        // Replace cached instances with the new ones equal to them
        cachedAccounts.removeAll(copy);
        // removeAll drops every cached entry equal to a new one, and addAll then brings in the new
        // instances. For example, cache {A, B} and input [B', C, C] give copy [B', C], then {A},
        // then {A, B', C}.
        cachedAccounts.addAll(copy);

        // Sorts by Account's natural ordering, then writes back every entry, including the ones
        // that did not change.
        Collections.sort(cachedAccounts);
        App.getBoxStore().boxFor(Account.class).put(cachedAccounts);
    }

    /**
     * Ids below 1 return null without querying; an unknown id also returns null from Box.get.
     */
    public static Account findAccount(long accountId) {
        if (accountId > 0) {
            return App.getBoxStore().boxFor(Account.class).get(accountId);
        }
        return null;
    }

    /**
     * Ordered by account name, straight from the local cache without any network call.
     */
    public static List<Account> getAllAccounts() {
        return App.getBoxStore().boxFor(Account.class).query().order(AccountFields.nameProperty).build().find();
    }

    /**
     * Adds raw balances with no currency conversion; no cached accounts gives 0.
     */
    public static double getTotalBalance() {
        double balance = 0;

        for (Account account : getAllAccounts()) {
            balance += account.getBalance();
        }
        return balance;
    }

    /**
     * Reloads the account by id from the box so the dialog edits the stored copy. Ids below 1 and
     * missing rows are ignored.
     */
    @Override
    public void onAccountEdited(long accountId) {
        if (accountId < 1) {
            return;
        }
        final Account edited = App.getBoxStore().boxFor(Account.class).get(accountId);
        if (edited == null) {
            return;
        }
        DialogFragment dlg = AccountEditDialog.newInstance(edited);
        dlg.show(getChildFragmentManager(), "dlgAccount");
    }

    /**
     * Only queues an adapter refresh; nothing is written to the box here.
     */
    @Override
    public void onAccountChanged(Account newAccount) {
        accountsAdapter.updateAccountLater(newAccount);
    }

    /**
     * Opens TransferDialog for the cached account; findAccount may return null, and that null is
     * passed on unchanged.
     */
    @Override
    public void onAccountTransferRequested(long accountId) {
        final Account acc = findAccount(accountId);
        TransferDialog dialog = TransferDialog.newInstance(acc, null);
        dialog.show(getChildFragmentManager(), TransferDialog.class.getSimpleName());
    }

    /**
     * Case-insensitive exact match on name. Returns true only when the match belongs to another
     * account: with "Savings" stored as id 3, newName "savings" gives false for accountId 3 and
     * true for accountId 0.
     */
    @Override
    public boolean isNameTaken(String newName, long accountId) {
        Account acc = App.getBoxStore().boxFor(Account.class).query()
                .equal(AccountFields.nameProperty, newName, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build().findFirst();

        return acc != null && acc.getId() != accountId;
    }

    /**
     * After checking that the account still exists, it opens the top-up dialog, but only when the
     * isAllowMojaCard setting is on.
     */
    @Override
    public void onAccountDetailsRequested(long accountId) {
        // Re-validate entity's availability
        if (accountId < 1) {
            return;
        }
        Account account = App.getBoxStore().boxFor(Account.class).get(accountId);
        if (account == null) {
            return;
        }
        if (SettingsManager.getInstance().isAllowMojaCard()) {
            showTopupDialog(accountId, getChildFragmentManager());
        }
    }

    /**
     * Runs the checks that gate deletion before any confirmation is shown. The last remaining
     * account, an account with NFC tags linked to it, and an account with a positive balance are
     * all refused with a message. Only after all checks pass is the confirm dialog shown, and its
     * action starts the request.
     */
    @Override
    public void onAccountDeleteRequested(long accountId) {
        if (accountId < 1 || getContext() == null) {
            return;
        }
        // A count of 1 means this account is the only one left.
        if (App.getBoxStore().boxFor(Account.class).count() == 1) {
            host.showError(getContext().getString(R.string.f_account_cannot_delete_last));
            return;
        }
        if (App.getBoxStore().boxFor(NfcTag.class).query()
                .equal(NfcTagEntityInfo.accountIdProperty, accountId)
                .build().count() > 0) {
            host.showError(getContext().getString(R.string.f_account_cannot_delete_used));
            return;
        }
        // Re-validate entity's availability
        final Account financeAcc = App.getBoxStore().boxFor(Account.class).get(accountId);
        if (financeAcc == null) {
            return;
        }
        // Only a positive balance blocks deletion; zero and negative balances pass.
        if (financeAcc.getBalance() > 0) {
            host.showError(getContext().getString(R.string.f_account_cannot_delete_with_money));
            return;
        }

        // Captures the reloaded instance so the result handler removes that same entity from the
        // box and adapter.
        final RetrofitClient.ApiCallback<AccountRaw> callback = (data, e) -> {
            onAccountDeleteResult(financeAcc, data, e);
        };

        final Runnable action = () -> {
            deleteAccountRequest(financeAcc, callback);
        };

        // The negative action is null, so cancelling leaves everything unchanged.
        ViewUtils.showConfirmDialog(getActivity(), getString(R.string.dlg_title_warning),
                getString(R.string.warning_delete_account, financeAcc.getName()),
                getString(R.string.btn_delete),
                R.drawable.ic_warning_red_48dp,
                action,
                null);
    }

    /**
     * The adapter exists only after onCreateView, so it may still be null here.
     */
    private void removeAccountFromAdapter(Account account) {
        if (accountsAdapter != null) {
            accountsAdapter.removeAccountLater(account);
        }
    }

    /**
     * Restores the add button's click handling that onAddClick removed; it does nothing before the
     * view exists.
     */
    @Override
    public void attachAddListener() {
        if (addButton != null) {
            addButton.setOnClickListener(addClickListener);
        }
    }

    /**
     * An id of 0 goes to createAccount; any other id goes to getAccountInfo. Both answers reach
     * onAccountSaveResult with the original account, so it can tell a new account from an existing
     * one.
     */
    @Override
    public void onSaveAccount(final Account account) {
        if (account == null || getContext() == null) {
            return;
        }

        final RetrofitClient.ApiCallback<AccountRaw> callback = (data, e) -> {
            onAccountSaveResult(account, data, e);
        };

        host.showBanner(getString(R.string.banner_saving_account));
        if (account.getId() == 0) {
            RetrofitClient.getInstance().createAccount(account, callback);
        } else {
            RetrofitClient.getInstance().getAccountInfo(account, callback);
        }
    }

    /**
     * Formats the amount with the digit count of the account's currency plus its unit, shows the
     * success message, then reloads the whole list from the server.
     */
    @Override
    public void onTransferConfirmed(double amount, Account account) {
        String formattedAmount = DateFormatter.formatDecimalWithUnit(amount, CurrencyFormat.forCurrency(account.getCurrency()).getDigits(),
                account.getCurrency());
        host.showMessage(getString(R.string.f_accounts_transfer_success, formattedAmount, account.getName()));
        refreshLayout.setRefreshing(true);
        fetchAccounts(false);
    }

    /**
     * Returns the simple class name.
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Takes the activity as host first, falling back to the parent fragment; any other placement
     * throws at attach time.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TicketScreenView) {
            host = (TicketScreenView) context;
        } else if (getParentFragment() instanceof TicketScreenView) {
            host = (TicketScreenView) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " +
                    TicketScreenView.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Posted delays order start-up: the cached list appears at 250 ms, the banner is cleared at
     * 250 ms and the server load starts at 300 ms, so cached data shows before the network answer.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        AccountsFragmentBinding binding = AccountsFragmentBinding.inflate(inflater);
        // Setup header
        ViewGroup headerView = binding.getRoot().findViewById(R.id.header_inner);
        new HeaderBar(headerView, getString(R.string.drawer_menu_accounts_title), () -> {
            host.onHomeRequested();
        });

        // Setup list
        refreshLayout = binding.swipeRefresh;
        refreshLayout.setOnRefreshListener(this::onRefresh);
        refreshLayout.setColorSchemeColors(SettingsManager.getInstance().getPrimaryDarkColor(),
                SettingsManager.getInstance().getAccentColor());
        accountsAdapter = new AccountAdapter(getContext(), AccountsFragment.this, new ArrayList<>());
        ListView accountsList = binding.accountsList;
        accountsList.setAdapter(accountsAdapter);

        // Setup helper button
        addButton = binding.fab;
        addButton.setOnClickListener(addClickListener);

        accountsList.postDelayed(() -> {
            accountsAdapter.replaceAccounts(App.getBoxStore().boxFor(Account.class).getAll());
        }, 50 * 5L);

        accountsList.postDelayed(this::loadAccounts, 100 * 3L);

        ViewUtils.postDelayedOnMain(this::hideBanner, 250L);

        return binding.getRoot();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Clearing host here is what the null checks in the result handlers rely on.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows the processing banner, then runs applyPayment on a new plain thread; no reference to
     * the thread is kept.
     */
    @Override
    public void onPaymentConfirmed(final Account account, final double fare) {
        final Runnable external = () -> {
            applyPayment(account, fare);
        };

        host.showBanner(getString(R.string.banner_processing_payment));
        new Thread(external).start();
    }
}
