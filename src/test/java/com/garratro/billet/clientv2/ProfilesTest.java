package com.garratro.billet.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;
import androidx.core.util.Predicate;
import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.HostActivity;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.google.gson.JsonElement;
import com.saptco.android.afct.R;
import com.saptco.android.afct.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.accounts.AccountStore;
import app.trip.TicketScreenView;
import hints.FragmentNavigator;
import stub.server.StubServer;

/** Passenger profiles (ProfilesFragment, PersonProfileDialog): list, add with id checks, delete. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        App.setAccessToken(server.state.issueTokens(TestSupport.USER)[0]);
    }

    @Test
    public void addingPassengersChecksTheNationalIdThenSavesThemAndDeletingRemovesOne() throws Exception {
        Host host = Host.show(ProfilesFragment.newInstance());
        ListView list = host.requireView().findViewById(R.id.f_profile_list);
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("Sara", ((TrainPerson) list.getAdapter().getItem(0)).firstName);

        View d = openNewPassenger(host, "Omar");
        CommonText idField = d.findViewById(R.id.d_profile_main_doc_number);
        idField.setText("1000000001");
        d.findViewById(R.id.d_profile_btn_save).performClick();
        MessageBar error = d.findViewById(R.id.common_msg_error);
        assertEquals(host.getString(R.string.err_invalid_national_id_number), error.getText().toString());

        idField.setText("1000000008");
        d.findViewById(R.id.d_profile_btn_save).performClick();
        Host.waitFor(() -> host.messages.contains(R.string.msg_person_saved));
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(personNames().contains("Omar"));

        // A second local passenger with another id is saved too (both carry the app's nationality entry).
        host.messages.clear();
        View second = openNewPassenger(host, "Lina");
        ((CommonText) second.findViewById(R.id.d_profile_main_doc_number)).setText("1000000016");
        second.findViewById(R.id.d_profile_btn_save).performClick();
        Host.waitFor(() -> host.messages.contains(R.string.msg_person_saved));
        assertEquals(3, list.getAdapter().getCount());

        ProfilesFragment screen = (ProfilesFragment) host.getChildFragmentManager().getFragments().get(0);
        TrainPerson sara = (TrainPerson) list.getAdapter().getItem(0);
        screen.onDelete(sara);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> host.messages.contains(R.string.msg_person_deleted));
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(personNames().contains("Sara"));
        assertEquals(2, App.getBoxStore().boxFor(TrainPerson.class).count());
    }

    /** The add button's dialog, with the passenger's names and gender filled in. */
    private static View openNewPassenger(Host host, String firstName) {
        host.requireView().findViewById(R.id.f_accounts_fab).performClick();
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        PersonProfileDialog dialog = (PersonProfileDialog) host.getChildFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentByTag(PersonProfileDialog.class.getSimpleName());
        View d = dialog.requireView();
        ((CommonText) d.findViewById(R.id.d_profile_first_name)).setText(firstName);
        ((CommonText) d.findViewById(R.id.d_profile_middle_name)).setText("Ali");
        ((CommonText) d.findViewById(R.id.d_profile_last_name)).setText("Nasser");
        ((SpinnerString) d.findViewById(R.id.d_profile_gender)).selectItem(dialog.getString(R.string.gender_male));
        return d;
    }

    private List<String> personNames() {
        List<String> names = new ArrayList<>();
        for (JsonElement e : server.state.list("trainPersons")) {
            names.add(e.getAsJsonObject().get("firstName").getAsString());
        }
        return names;
    }

    /** A ticket screen host that keeps the message resources it was asked to show. */
    public static class Host extends Fragment implements TicketScreenView {
        public final List<Integer> messages = new ArrayList<>();
        public final List<String> texts = new ArrayList<>();

        /** Like TestSupport.waitFor, but lets the main looper's clock run, for the screens' delayed posts. */
        public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
            long end = System.currentTimeMillis() + 20_000;
            while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
            assertTrue("timed out", condition.getAsBoolean());
        }

        public static Host show(Fragment screen) {
            HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
            Host host = new Host();
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
            host.getChildFragmentManager().beginTransaction().add(1234, screen).commitNow();
            // The screen shows its cache and asks the server after short posted delays.
            ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            return host;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            FrameLayout frame = new FrameLayout(inflater.getContext());
            frame.setId(1234);
            return frame;
        }

        public FragmentNavigator getNavigator() { return null; }
        public AccountStore getAccountStore() { return new AccountStore(requireContext()); }
        public void navigateToItem(ItemType itemNext, boolean removeCurrent) { }
        public void selectItem(int itemIndex, int backgroundColor) { }
        public void setItemVisible(ItemType item, boolean isVisible) { }
        public boolean isItemEnabled(ItemType item) { return true; }
        public void showTitle(int titleRes) { }
        public void loadEvents(String a, String b, String c, boolean d, boolean e, boolean f, boolean g, boolean h) { }
        public void loadFares(String a, String b, String c, boolean d, Predicate<Fare> e, Consumer<List<Fare>> f) { }
        public void loadEventsPage(String a, boolean b, String c, List<String> d, List<Long> e, int f,
                                   Predicate<EventEntry> g, Consumer<List<EventEntry>> h) { }
        public void onHomeRequested() { }
        public void loadAccounts(String a, boolean b, Predicate<Account> c, Consumer<List<Account>> d) { }
        public void loadNfcTags(String a, boolean b, Predicate<NfcTag> c, Consumer<List<NfcTag>> d) { }
        public void showFavoriteId(Long id) { }
        public void showProgress() { }
        public void showBanner(String text) { }
        public boolean isBusy() { return false; }
        public void setRefreshing(boolean refreshing) { }
        public void showNotice(String title) { texts.add(title); }
        public void setBackEnabled(boolean isEnabled) { }
        public void goBack() { }
        public void refreshList() { }
        public void showInfo(String message) { texts.add(message); }
        public void showInfoRes(int messageRes) { messages.add(messageRes); }
        public void showHint(String message) { texts.add(message); }
        public void showError(String message) { texts.add(message); }
        public void showErrorResource(int messageRes) { messages.add(messageRes); }
        public void showWarning(String message) { texts.add(message); }
        public void showMessage(String message) { texts.add(message); }
        public void showMessage(int messageRes) { messages.add(messageRes); }
        public void showMessageResource(int messageRes) { messages.add(messageRes); }
        public void showStatus(int statusRes) { messages.add(statusRes); }
        public void showPrompt(int actionTypeRes) { }
        public void showDialog(String message) { texts.add(message); }
        public void showConfirm(String message, Runnable actionOnConfirm) { texts.add(message); actionOnConfirm.run(); }
        public void showDelayedError(int timeoutMs, Runnable retryAction) { }
        public void showTicketsDelayed(int timeoutMs, Runnable returnAction) { }
        public void showErrorTitle(int titleRes) { messages.add(titleRes); }
        public void showDelayedBusy(int timeoutMs, Runnable workAction) { workAction.run(); }
        public void showDelayedAction(int timeoutMs, Runnable confirmAction) { }
        public void showDelayedStep(int timeoutMs, Runnable stepAction) { }
    }
}
