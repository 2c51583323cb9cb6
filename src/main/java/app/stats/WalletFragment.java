/*
 * Wallet screen showing the total balance, the two-page event and account pager, and a menu that
 * opens the withdraw and top-up dialogs. It acts as PageActions for the pager and as WithdrawHost
 * for the withdraw dialog. Data requests, account lookup and messages go to the TicketScreenView
 * host resolved in onAttach. The balance is the sum of the account balances, recomputed whenever
 * accounts are refreshed.
 */
package app.stats;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.accounts.AccountStore;
import app.trip.TicketScreenView;
import binding.DriverYemenFragmentBinding;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import java.util.Date;
import java.util.List;

import trips.EventDetailsDialog;

import currency.CurrencyFormat;

public class WalletFragment extends Fragment implements WalletPagerAdapter.PageActions,
        WithdrawDialog.WithdrawHost, TopUpDialogFragment.Listener, EventDetailsDialog.FromDialogEventDetails {
    /**
     * Sum of the last loaded account balances. It stays 0 until the first load, so a withdrawal
     * before then fails the balance check for any valid amount.
     */
    private double balance;
    private TicketScreenView host;
    private TextView balanceView;
    private ViewPager2 pager;

    private void onActionButtonClick(View view) {
        host.onHomeRequested();
    }

    private void updateBalance(List<Account> accounts) {
        // A null list or a detached fragment is ignored, so the previous total stays.
        if (getContext() == null || accounts == null) {
            return;
        }
        App.getBoxStore().boxFor(Account.class).removeAll();
        App.getBoxStore().boxFor(Account.class).put(accounts);
        // Reset before summing, so balances of 10.5 and 4 give 14.5 rather than adding to the old
        // total.
        balance = 0;
        for (Account account : accounts) {
            balance += account.getBalance();
        }
        CurrencyFormat currencyFormat = CurrencyFormat.forCode(SettingsManager.getInstance().getCurrencyCode());
        balanceView.setText(DateFormatter.formatDecimalWithUnit(balance, currencyFormat.getDecimals(), currencyFormat.getUnit()));
    }

    private boolean onMenuItemSelected(MenuItem item) {
        // Ids 1 and 2 match the items added in showPopupMenu; the click is reported as handled in
        // every case.
        if (item.getItemId() == 1) {
            WithdrawDialog.newInstance().show(getChildFragmentManager(), WithdrawDialog.class.getCanonicalName());
        } else if (item.getItemId() == 2) {
            TopUpDialogFragment.newInstance().show(
                    getChildFragmentManager(),
                    TopUpDialogFragment.class.getCanonicalName());
        }
        return true;
    }

    public static WalletFragment newInstance() {
        Bundle args = new Bundle();
        WalletFragment fragment = new WalletFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof TicketScreenView) {
            this.host = (TicketScreenView) context;
        } else if (getParentFragment() instanceof TicketScreenView) {
            this.host = (TicketScreenView) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + TicketScreenView.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        DriverYemenFragmentBinding vb = DriverYemenFragmentBinding.inflate(inflater);
        balanceView = vb.textBalance;
        pager = vb.viewPager;
        pager.setAdapter(new WalletPagerAdapter(this));
        vb.backButton.setOnClickListener(view -> onActionButtonClick(view));
        vb.menuButton.setOnClickListener(view -> showPopupMenu(view));
        // The first balance load runs 300 ms after the view is created.
        ViewUtils.postDelayedOnMain(() -> {
            if (host != null) {
                refreshAccounts();
            }
        }, 300);
        return vb.getRoot();
    }

    private void refreshAccounts() {
        Consumer<List<Account>> accountsCallback = (accounts) -> updateBalance(accounts);
        host.requestAccounts(null, false, null, accountsCallback);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.host = null;
    }

    private void showPopupMenu(View view) {
        long timestamp = new Date().getTime();
        // The tag holds the time of the last accepted tap; a first tap has no tag and counts as 0.
        long lastClick = view.getTag() == null ? 0 : (long) view.getTag();
        // ignore repeated taps within 1.5 seconds
        if (lastClick + 1500 > timestamp) {
            return;
        }
        // Only accepted taps update the tag, so taps at t and t+1000 show one menu, and the next
        // is accepted from t+1500 on.
        view.setTag(timestamp);
        String withdrawText = getString(R.string.lbl_menu_withdraw);
        String topupText = getString(R.string.lbl_menu_topup);
        PopupMenu popup = new PopupMenu(getContext(), view);

        // Both items share order 1, so they appear in insertion order.
        popup.getMenu().add(0, 1, 1, withdrawText);
        popup.getMenu().add(0, 2, 1, topupText);

        popup.setOnMenuItemClickListener(item -> onMenuItemSelected(item));

        popup.show();
    }

    @Override
    public void onTopUpComplete() {
        host.showMessage(R.string.msg_yemen_topup_success);
    }

    @Override
    public double getBalance() {
        return balance;
    }

    @Override
    public void loadEvents(Consumer<List<EventEntry>> listener) {
        host.requestEvents(null, false, null, null, null, 100, null, listener);
    }

    @Override
    public void loadAccounts(Consumer<List<Account>> listener) {
        // Besides filling the pager's account page, this starts refreshAccounts, so every account
        // reload sends a second request that updates the header total.
        host.requestAccounts(null, false, null, listener);
        refreshAccounts();
    }

    @Override
    public void switchPage(int viewType) {
        // Toggles between the two pages, which only works because the view types equal the page
        // positions.
        pager.setCurrentItem(viewType == WalletPagerAdapter.firstViewType ?
                        WalletPagerAdapter.secondViewType : WalletPagerAdapter.firstViewType,
                true);
    }

    @Override
    public void openEventDetail(EventEntry eventEntry) {
        // Opens the event by id, with the dialog in the child fragment manager.
        EventDetailsDialog.newInstance(eventEntry.getId(), false)
                .show(getChildFragmentManager(), EventDetailsDialog.class.getSimpleName());
    }

    @Override
    public void onWithdrawSuccess() {
        host.showMessage(R.string.msg_yemen_withdraw_success);
    }

    @Override
    public AccountStore getAccount() {
        return host.getAccount();
    }

    @Override
    public void setActive(boolean active) {
        host.setActive(active);
    }

    @Override
    public void onDismissed(long id) {

    }

    @Override
    public void onAppeal(long id) {

    }
}
