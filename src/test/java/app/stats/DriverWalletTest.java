/*
 * Tests the driver wallet's withdraw flow and supplies pieces other wallet tests import:
 * AccountsHost, plus static enterAmount, confirm and message helpers that work on any
 * DialogFragment with the shared amount, next-button and error-text views. The happy path runs a
 * real WalletFragment inside AccountsHost. The refusal test shows WithdrawDialog inside
 * WalletHost, whose balance the test fixes. That separates the dialog's own check against the
 * balance it is given from the server's check against the paying account. Each test starts from a
 * fresh StubServer, the Riyadh city setting and the test user's access token.
 */
package app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.util.Consumer;
import androidx.core.util.Predicate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.garratro.billet.commonlib.AlertDialogFragment;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.google.gson.JsonObject;
import com.saptco.android.afct.R;
import com.saptco.android.afct.ScreenHost;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.accounts.AccountStore;
import stub.server.StubServer;

/**
 * The driver wallet (WalletFragment: balance, events/accounts pager, withdraw to a phone) against
 * the server stand-in. The error cases host the withdraw dialog in a WithdrawHost with a chosen
 * balance, as the wallet does with its total.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverWalletTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
    }

    @Test
    public void theWalletShowsTheBalanceAndWithdrawsToThePhone() throws Exception {
        AccountsHost host = new AccountsHost();
        ScreenHost.showing(host);
        WalletFragment wallet = WalletFragment.newInstance();
        host.getChildFragmentManager().beginTransaction().add(ScreenHost.CONTAINER, wallet).commitNow();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        TextView balance = wallet.requireView().findViewById(R.id.text_balance);
        // 525.00 is the seeded wallet total shown once the accounts have loaded.
        TestSupport.waitFor(() -> balance.getText().toString().startsWith("525.00"));

        // The menu's first item opens the withdraw dialog.
        wallet.requireView().findViewById(R.id.btn_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Item id 1 is the withdraw entry; the top-up test uses id 2.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        ShadowLooper.idleMainLooper();
        WithdrawDialog dialog = (WithdrawDialog) wallet.getChildFragmentManager().findFragmentByTag(WithdrawDialog.class.getCanonicalName());

        enterAmount(dialog, "10");
        confirm(dialog);
        TestSupport.waitFor(() -> host.shown.contains("The withdrawal was sent"));
        // 25.00 = 2500 hundredths minus the 10.00 = 1000 withdrawn leaves 1500.
        assertEquals(1500, account("101").get("balance").getAsLong());
        JsonObject withdrawal = server.state.list("withdrawals").get(0).getAsJsonObject();
        assertEquals(TestSupport.USER, withdrawal.get("msisdn").getAsString());
        assertEquals(1000, withdrawal.get("amount").getAsLong());
    }

    @Test
    public void wrongAmountsAreRefused() throws Exception {
        // Above the wallet's balance, or below 1: refused before anything is sent.
        WalletHost host = new WalletHost(525);
        WithdrawDialog dialog = open(host);
        enterAmount(dialog, "600");
        assertEquals("The amount is greater than the balance", message(dialog));
        // 0.5 is below the minimum of 1 and gets a different message from the over-balance case.
        enterAmount(dialog, "0.5");
        assertEquals("Enter a valid amount", message(dialog));
        // Neither refused amount reached the server.
        assertEquals(0, server.state.list("withdrawals").size());

        // A stale balance lets a too-large amount through; the server refuses it and nothing moves.
        WalletHost stale = new WalletHost(1_000_000);
        dialog = open(stale);
        enterAmount(dialog, "600");
        confirm(dialog);
        // The dialog is fetched again through its tag on every poll, and the message must match
        // exactly.
        TestSupport.waitFor(() -> "Insufficient funds".equals(message(dialog(stale))));
        assertEquals(2500, account("101").get("balance").getAsLong());
        // onWithdrawSuccess was never called, so the host saw no success.
        assertTrue(!stale.succeeded);
    }

    /** Loads the accounts from the server, as MainFragment does for its screens. */
    public static class AccountsHost extends ScreenHost {
        @Override
        public void loadAccounts(String a, boolean b, Predicate<Account> c, Consumer<List<Account>> callback) {
            // The first three arguments are ignored and every account is loaded. The error is
            // dropped, and a null list is passed on as null, not as an empty list.
            RetrofitClient.getInstance().getAccounts((list, error) -> callback.accept(list == null ? null : Account.fromList(list)));
        }

        @Override
        public AccountStore getAccountStore() {
            // Fixes the current login to TestSupport.USER, so the phone the server records matches
            // the signed-in test user.
            return new AccountStore(requireContext()) {
                @Override
                public String getCurrentLogin() {
                    return TestSupport.USER;
                }
            };
        }
    }

    private static WithdrawDialog dialog(WalletHost host) {
        // "withdraw" is the tag open() shows the dialog under.
        return (WithdrawDialog) host.getChildFragmentManager().findFragmentByTag("withdraw");
    }

    private static WithdrawDialog open(WalletHost host) {
        ScreenHost.showing(host);
        // show commits the dialog asynchronously; idling the main looper runs that transaction so
        // the dialog's view exists before it is returned.
        WithdrawDialog.newInstance().show(host.getChildFragmentManager(), "withdraw");
        ShadowLooper.idleMainLooper();
        return dialog(host);
    }

    /**
     * Sets the amount text and clicks next, asserting first that next is enabled. Idling
     * afterwards lets either the error text or the confirmation alert appear before the caller
     * checks.
     */
    static void enterAmount(DialogFragment dialog, String amount) {
        ((CommonText) dialog.requireView().findViewById(R.id.edit_amount)).setText(amount);
        View submit = dialog.requireView().findViewById(R.id.btn_next);
        assertTrue(submit.isEnabled());
        submit.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Expects the confirmation alert that enterAmount's click added under the dialog's child
     * manager. Call it only after an amount that passed the dialog's own checks.
     */
    static void confirm(DialogFragment dialog) {
        DialogFragment alert = (DialogFragment) dialog.getChildFragmentManager()
                .findFragmentByTag(AlertDialogFragment.class.getCanonicalName());
        alert.requireView().findViewById(ViewIds.okButtonId).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String message(DialogFragment dialog) {
        // Reads the dialog's error text view, where local and server refusals are both shown.
        return ((TextView) dialog.requireView().findViewById(R.id.common_msg_error)).getText().toString();
    }

    private JsonObject account(String id) {
        return TestSupport.row(server, "accounts", id);
    }

    /** The wallet's side of the dialog: the signed-in driver's phone and the wallet's balance. */
    public static class WalletHost extends Fragment implements WithdrawDialog.WithdrawHost {
        /**
         * Returned unchanged from getBalance, so the test decides what balance the dialog checks
         * against.
         */
        private final double balance;
        /**
         * Set only by onWithdrawSuccess.
         */
        boolean succeeded;

        /**
         * A public no-argument constructor lets the fragment manager recreate the fragment; this
         * one gives a balance of 0.
         */
        public WalletHost() {
            this(0);
        }

        WalletHost(double balance) {
            this.balance = balance;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // An empty FrameLayout is enough to give the host a view so ScreenHost can show it.
            return new FrameLayout(inflater.getContext());
        }

        @Override
        public AccountStore getAccount() {
            // As in AccountsHost, the current login is fixed to the test user.
            return new AccountStore(requireContext()) {
                @Override
                public String getCurrentLogin() {
                    return TestSupport.USER;
                }
            };
        }

        @Override
        public double getBalance() {
            return balance;
        }

        @Override
        public void onWithdrawSuccess() {
            succeeded = true;
        }
    }
}
