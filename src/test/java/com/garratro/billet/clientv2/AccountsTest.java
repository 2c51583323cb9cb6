/*
 * Exercises the accounts screen through its UI against a fresh test server: listing, creating,
 * renaming and deleting accounts, transferring between them, and removing the screen right after
 * adding it. Helpers find rows by name, act on a row through its popup menu as a tap would, get a
 * dialog's view by fragment tag, and read accounts and balances straight from server state. Each
 * step is therefore checked both in the list and on the server. The server starts with two
 * accounts, Main account (id 101) and Savings (id 102), which the tests rely on by name and id.
 * Server balances are in hundredths: 3500 on the server shows as 35.0 in the list.
 */
package com.garratro.billet.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.control.SpinnerAccount;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;
import com.saptco.android.afct.ScreenHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.concurrent.TimeUnit;

import stub.server.StubServer;

/** Accounts (AccountsFragment, AccountAdapter, AccountEditDialog, TransferDialog) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Popup menu item ids that rowAction passes to findItem.
     */
    private static final int EDIT = 1;
    private static final int TRANSFER = 2;
    private static final int DELETE = 4;

    /**
     * Kept from setUp so the helpers read this test's server state.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
    }

    @Test
    public void accountsAreListedCreatedRenamedAndDeletedButNotWithMoneyOnThem() throws Exception {
        ScreenHost host = ScreenHost.showing(AccountsFragment.newInstance());
        // showing returns the host, and the accounts screen is its first child fragment.
        AccountsFragment screen = (AccountsFragment) host.getChildFragmentManager().getFragments().get(0);
        ListView list = host.requireView().findViewById(R.id.f_accounts_list);
        // Waits until the two starting accounts have loaded.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Main account", row(list, 0).getName());
        assertEquals("Savings", row(list, 1).getName());

        // Create through the add button and the edit dialog.
        host.requireView().findViewById(R.id.f_accounts_fab).performClick();
        // dlgAccount is the tag of the edit dialog, which serves both create and rename.
        View d = dialogView(screen, "dlgAccount");
        ((CommonText) d.findViewById(R.id.d_account_name)).setText("Travel");
        d.findViewById(R.id.d_account_btn_save).performClick();
        // Waits for both the server record and the list refresh to three rows.
        TestSupport.waitFor(() -> serverAccount("Travel") != null && list.getAdapter().getCount() == 3);

        // Rename through the row's Edit action.
        rowAction(list, indexOf(list, "Savings"), EDIT);
        d = dialogView(screen, "dlgAccount");
        CommonText name = d.findViewById(R.id.d_account_name);
        // The rename dialog opens filled in with the current name.
        assertEquals("Savings", name.getText());
        name.setText("Holiday");
        d.findViewById(R.id.d_account_btn_save).performClick();
        TestSupport.waitFor(() -> serverAccount("Holiday") != null);
        // Renaming keeps the id: Savings' id 102 now carries the new name.
        assertEquals("102", serverAccount("Holiday").get("id").getAsString());

        // An account with money is refused before anything is sent.
        rowAction(list, indexOf(list, "Main account"), DELETE);
        // The refusal is a message shown by the host, and the server record is still there.
        assertTrue(host.shown.contains(screen.getString(R.string.f_account_cannot_delete_with_money)));
        assertTrue(serverAccount("Main account") != null);

        // The empty one goes after the confirmation.
        Account travel = row(list, indexOf(list, "Travel"));
        rowAction(list, indexOf(list, "Travel"), DELETE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> serverAccount("Travel") == null && list.getAdapter().getCount() == 2);
        // The local BoxStore also drops to two accounts, matching the server.
        assertEquals(2, App.getBoxStore().boxFor(Account.class).count());
        // An edit that comes back after its account left the list changes nothing.
        screen.onAccountChanged(travel);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void leavingTheScreenAtOnceDoesNotCrash() {
        ScreenHost host = ScreenHost.showing(new Fragment());
        Fragment screen = AccountsFragment.newInstance();
        // The screen is added and then removed in back-to-back commits. The main looper then runs
        // for 300 ms so that any delayed work the screen started runs after it is gone. The test
        // passes if nothing throws.
        host.getChildFragmentManager().beginTransaction().add(ScreenHost.CONTAINER, screen).commitNow();
        host.getChildFragmentManager().beginTransaction().remove(screen).commitNow();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void transferMovesMoneyAfterConfirmationAndTooLargeAnAmountIsRefused() throws Exception {
        ScreenHost host = ScreenHost.showing(AccountsFragment.newInstance());
        AccountsFragment screen = (AccountsFragment) host.getChildFragmentManager().getFragments().get(0);
        ListView list = host.requireView().findViewById(R.id.f_accounts_list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);

        rowAction(list, indexOf(list, "Savings"), TRANSFER);
        View d = dialogView(screen, TransferDialog.class.getSimpleName());
        ((SpinnerAccount) d.findViewById(R.id.d_transfer_target)).selectItem(row(list, indexOf(list, "Main account")));
        ((CommonText) d.findViewById(R.id.d_transfer_amount)).setText("10");
        d.findViewById(R.id.d_transfer_btn_submit).performClick();
        // Submitting alone moves nothing: 101 stays at 2500 until the confirmation.
        assertEquals(2500, balance("101"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> host.shown.contains("10.00 SAR moved to Main account"));
        // 10 entered in the dialog is 1000 on the server, so 101 goes from 2500 to 3500 and 102
        // from 50000 to 49000.
        assertEquals(3500, balance("101"));
        assertEquals(49000, balance("102"));
        // The list refreshes asynchronously, and 3500 on the server shows as 35.0 in the row.
        TestSupport.waitFor(() -> row(list, indexOf(list, "Main account")).getBalance() == 35.0);

        // Main account now holds 35.00: 99999 is refused with the code's message and no money moves.
        rowAction(list, indexOf(list, "Main account"), TRANSFER);
        View d2 = dialogView(screen, TransferDialog.class.getSimpleName());
        ((SpinnerAccount) d2.findViewById(R.id.d_transfer_target)).selectItem(row(list, indexOf(list, "Savings")));
        ((CommonText) d2.findViewById(R.id.d_transfer_amount)).setText("99999");
        // 99999 is more than the 35.00 on Main account, so the dialog refuses it.
        d2.findViewById(R.id.d_transfer_btn_submit).performClick();
        MessageBar message = d2.findViewById(R.id.common_msg_error);
        assertEquals("Not enough money on the account", message.getText().toString());
        // Gives any pending request 500 ms to run before checking that no money moved.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(3500, balance("101"));
        assertEquals(49000, balance("102"));
    }

    private static Account row(ListView list, int position) {
        // Adapter items are Account objects, and position must be below getCount.
        return (Account) list.getAdapter().getItem(position);
    }

    /**
     * Linear search by display name. A missing name fails the test with AssertionError rather than
     * returning -1.
     */
    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(row(list, i).getName())) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the row and picks an action from its popup menu, as a person does. */
    private static void rowAction(ListView list, int position, int action) {
        // A new row view is taken from the adapter instead of the one on screen. Its click opens
        // the row's popup menu, which is then fetched as the latest one.
        View rowView = list.getAdapter().getView(position, null, list);
        rowView.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly with the item whose id is action, as a tap on it
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
        // Lets any dialog or request the action started settle for 100 ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static View dialogView(Fragment screen, String tag) {
        // Idles first so a pending dialog transaction is committed. If no fragment has the tag,
        // the dialog is null and the next line throws.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Fragment dialog = screen.getChildFragmentManager().findFragmentByTag(tag);
        return dialog.requireView();
    }

    private JsonObject serverAccount(String name) {
        // Scans the server's accounts by name and returns null when none matches, which the tests
        // use to check deletion.
        for (JsonElement e : server.state.list("accounts")) {
            if (name.equals(e.getAsJsonObject().get("name").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private long balance(String id) {
        // TestSupport.row finds the record with this id in the named server list, and its balance
        // is in hundredths.
        return TestSupport.row(server, "accounts", id).get("balance").getAsLong();
    }
}
