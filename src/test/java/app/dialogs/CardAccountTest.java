/*
 * Robolectric tests for the card edit dialog NfcTagEditDialog. Each test starts a stub server,
 * selects a city and signs in with a token the server issued. It then loads cards through
 * RetrofitClient into the local box store; the first test also loads accounts. NfcTagEditDialog is
 * shown under a Host fragment that collects the cards the dialog reports as saved. The first test
 * passes true, moves the card to another account through the account spinner and also checks the
 * server's idtags row. The second passes false, stores no accounts and changes only the name.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.control.SpinnerAccount;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.HostActivity;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.data.common.AccountRaw;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stub.server.StubServer;

/** A transport card's name and the account it pays from (NfcTagEditDialog). */
@RunWith(RobolectricTestRunner.class)
public class CardAccountTest {

    @Test
    public void cardIsRenamedAndMovedToAnotherAccount() throws Exception {
        // The seeded data must include accounts named "Main account" and "Savings" and card 201
        // "Transport card" on account 101; the assertions below depend on them.
        StubServer server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        // issueTokens returns an array, and its first element becomes the access token the
        // Retrofit calls send.
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
        // await returns an Object array whose first element holds the account list, hence the
        // unchecked cast in the loop.
        Object[] accounts = TestSupport.<List<AccountRaw>>await(RetrofitClient.getInstance()::getAccounts);
        Account savings = null;
        for (AccountRaw raw : (List<AccountRaw>) accounts[0]) {
            Account account = Account.fromRaw(raw);
            // Each account is put in the local box store before the dialog opens, and the spinner
            // assertions below depend on these stored accounts.
            App.getBoxStore().boxFor(Account.class).put(account);
            if ("Savings".equals(account.getName())) {
                savings = account;
            }
        }
        NfcTag card = null;
        for (TagRaw raw : (List<TagRaw>) TestSupport.<List<TagRaw>>await(RetrofitClient.getInstance()::getTags)[0]) {
            NfcTag tag = NfcTag.fromRaw(raw);
            App.getBoxStore().boxFor(NfcTag.class).put(tag);
            if ("Transport card".equals(tag.getName())) {
                card = tag;
            }
        }
        // Precondition: the card starts on account 101, so the later move to Savings (102) is a
        // real change.
        assertEquals(101, card.getAccountId());

        Host host = Host.show();
        NfcTagEditDialog dialog = NfcTagEditDialog.newInstance(card, true);
        dialog.show(host.getChildFragmentManager(), "edit");
        // Idles the main looper for 100 ms so the dialog's view and its spinner are filled in
        // before they are read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View d = dialog.requireView();
        SpinnerAccount spinner = d.findViewById(R.id.d_edittag_account);
        assertEquals("Main account", ((Account) spinner.getItem()).getName());
        // selectItem returns true only when Savings is among the spinner's items.
        assertTrue(spinner.selectItem(savings));
        ((CommonText) d.findViewById(R.id.ac_addtag_tag_name)).setText("Work card");
        d.findViewById(R.id.ac_addtag_btn_save).performClick();

        // Saving is asynchronous, so waitFor polls until the Host listener has received the saved
        // card.
        TestSupport.waitFor(() -> !host.saved.isEmpty());
        assertEquals("Work card", host.saved.get(0).getName());
        assertEquals(102, host.saved.get(0).getAccountId());
        JsonObject stored = null;
        // Looks for the row whose id is "201". If it is missing, stored stays null and the next
        // line throws NullPointerException.
        for (JsonElement e : server.state.list("idtags")) {
            if ("201".equals(e.getAsJsonObject().get("id").getAsString())) {
                stored = e.getAsJsonObject();
            }
        }
        assertEquals("Work card", stored.get("name").getAsString());
        // The server keeps the account as a nested object with a string id, hence "102" here
        // against the numeric 102 above.
        assertEquals("102", stored.getAsJsonObject("account").get("id").getAsString());
    }

    @Test
    public void cardIsRenamedWhenNoAccountIsStored() throws Exception {
        StubServer server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
        NfcTag card = null;
        for (TagRaw raw : (List<TagRaw>) TestSupport.<List<TagRaw>>await(RetrofitClient.getInstance()::getTags)[0]) {
            NfcTag tag = NfcTag.fromRaw(raw);
            App.getBoxStore().boxFor(NfcTag.class).put(tag);
            if ("Transport card".equals(tag.getName())) {
                card = tag;
            }
        }

        Host host = Host.show();
        // The dialog is given false and no accounts are stored, so only the name is edited.
        NfcTagEditDialog dialog = NfcTagEditDialog.newInstance(card, false);
        dialog.show(host.getChildFragmentManager(), "edit");
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ((CommonText) dialog.requireView().findViewById(R.id.ac_addtag_tag_name)).setText("Work card");
        dialog.requireView().findViewById(R.id.ac_addtag_btn_save).performClick();

        TestSupport.waitFor(() -> !host.saved.isEmpty());
        assertEquals("Work card", host.saved.get(0).getName());
        // With no account chosen, the saved card keeps the account it was loaded with: 101.
        assertEquals(101, host.saved.get(0).getAccountId());
    }

    /** The card list screen's part: it receives the saved card. */
    public static class Host extends Fragment implements NfcTagEditDialog.OnTagSavedListener {
        /**
         * Cards passed to onTagSaved2, in arrival order; the tests read the first one.
         */
        final List<NfcTag> saved = new ArrayList<>();

        /**
         * Builds a HostActivity, adds the Host to its content view with commitNow and idles the
         * looper, so the returned fragment is attached and can show child dialogs.
         */
        static Host show() {
            HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
            Host host = new Host();
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
            ShadowLooper.idleMainLooper();
            return host;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            // An empty FrameLayout is enough, because the fragment only serves as the dialog's
            // parent and listener.
            return new FrameLayout(inflater.getContext());
        }

        public void onTagSaved2(NfcTag tag) { saved.add(tag); }
    }
}
