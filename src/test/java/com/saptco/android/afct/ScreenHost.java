/*
 * A test fragment that stands in for the app's TicketScreenView so that a screen can run on its
 * own. showing builds a HostActivity, adds the host, then adds the screen as its child in the
 * host's frame, and runs the looper for the screen's delayed posts. Most show methods record their
 * text in shown, with resource ids resolved to strings. Load requests are dropped and
 * confirmations are accepted at once. Of the delayed calls, only the busy one runs its work.
 */
package com.saptco.android.afct;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.core.util.Consumer;
import androidx.core.util.Predicate;
import androidx.fragment.app.Fragment;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.HostActivity;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import java.util.ArrayList;
import java.util.List;
import app.accounts.AccountStore;
import app.trip.TicketScreenView;
import hints.FragmentNavigator;

/** Hosts a screen the way the app does: as the child of a fragment that is its TicketScreenView; keeps what it is asked to show and confirms what it is asked to. */
public class ScreenHost extends Fragment implements TicketScreenView {
    /**
     * A fixed id for the host's frame; the screen is added into the view with this id.
     */
    public static final int CONTAINER = 0x7f5e0001;

    /**
     * The texts shown, in call order, for the tests to assert on.
     */
    public final List<String> shown = new ArrayList<>();

    public static ScreenHost showing(Fragment screen) {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ScreenHost host = new ScreenHost();
        // commitNow runs the host's onCreateView, so the frame with CONTAINER exists before the
        // screen is added into it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, host).commitNow();
        host.getChildFragmentManager().beginTransaction().add(CONTAINER, screen).commitNow();
        // The screen shows its cache and asks the server after short posted delays.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        return host;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // Without this id, the child transaction would find no container for the screen.
        frame.setId(CONTAINER);
        return frame;
    }

    /**
     * No navigator: screens run here get null.
     */
    @Override public FragmentNavigator getNavigator() { return null; }
    /**
     * A new AccountStore on each call, over the host's context.
     */
    @Override public AccountStore getAccountStore() { return new AccountStore(requireContext()); }
    @Override public void navigateToItem(ItemType itemNext, boolean removeCurrent) { }
    @Override public void selectItem(int itemIndex, int backgroundColor) { }
    @Override public void setItemVisible(ItemType item, boolean isVisible) { }
    /**
     * Every navigation item counts as enabled.
     */
    @Override public boolean isItemEnabled(ItemType item) { return true; }
    /**
     * Titles are resolved to text, so tests compare strings rather than ids.
     */
    @Override public void showTitle(int titleRes) { shown.add(getString(titleRes)); }
    /**
     * Load requests do nothing, so their consumers are never called.
     */
    @Override public void loadEvents(String a, String b, String c, boolean d, boolean e, boolean f, boolean g, boolean h) { }
    @Override public void loadFares(String a, String b, String c, boolean d, Predicate<Fare> e, Consumer<List<Fare>> f) { }
    @Override public void loadEventsPage(String a, boolean b, String c, List<String> d, List<Long> e, int f, Predicate<EventEntry> g, Consumer<List<EventEntry>> h) { }
    @Override public void onHomeRequested() { }
    @Override public void loadAccounts(String a, boolean b, Predicate<Account> c, Consumer<List<Account>> d) { }
    @Override public void loadNfcTags(String a, boolean b, Predicate<NfcTag> c, Consumer<List<NfcTag>> d) { }
    @Override public void showFavoriteId(Long id) { }
    @Override public void showProgress() { }
    @Override public void showBanner(String text) { shown.add(text); }
    /**
     * Always reports not busy.
     */
    @Override public boolean isBusy() { return false; }
    @Override public void setRefreshing(boolean refreshing) { }
    @Override public void showNotice(String title) { shown.add(title); }
    @Override public void requestLogout(boolean confirmed) { }
    @Override public void goBack() { }
    @Override public void refreshList() { }
    @Override public void showInfo(String message) { shown.add(message); }
    @Override public void showInfoRes(int messageRes) { shown.add(getString(messageRes)); }
    @Override public void showHint(String message) { shown.add(message); }
    @Override public void showError(String message) { shown.add(message); }
    @Override public void showErrorResource(int messageRes) { shown.add(getString(messageRes)); }
    @Override public void showWarning(String message) { shown.add(message); }
    @Override public void showMessage(String message) { shown.add(message); }
    @Override public void showMessage(int messageRes) { shown.add(getString(messageRes)); }
    @Override public void showMessageResource(int messageRes) { shown.add(getString(messageRes)); }
    @Override public void showStatus(int statusRes) { shown.add(getString(statusRes)); }
    @Override public void showPrompt(int actionTypeRes) { }
    @Override public void showDialog(String message) { shown.add(message); }
    /**
     * Records the message and runs the action at once, as if the user had confirmed.
     */
    @Override public void showConfirm(String message, Runnable actionOnConfirm) { shown.add(message); actionOnConfirm.run(); }
    @Override public void showDelayedError(int timeoutMs, Runnable retryAction) { }
    @Override public void showTicketsDelayed(int timeoutMs, Runnable returnAction) { }
    @Override public void showErrorTitle(int titleRes) { shown.add(getString(titleRes)); }
    /**
     * Runs the work at once, without the delay; the other delayed calls never run their actions.
     */
    @Override public void showDelayedBusy(int timeoutMs, Runnable workAction) { workAction.run(); }
    @Override public void showDelayedAction(int timeoutMs, Runnable confirmAction) { }
    @Override public void showDelayedStep(int timeoutMs, Runnable stepAction) { }
}
