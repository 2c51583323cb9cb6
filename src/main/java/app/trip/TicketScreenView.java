/*
 * Declares what a ticket screen offers the code that drives it: moving between items, loading
 * events, fares, accounts and NFC tags, and showing progress, messages, confirmations and timed
 * prompts. It holds no state or logic; all behavior comes from the implementing class.
 */
package app.trip;

import androidx.core.util.Consumer;
import androidx.core.util.Predicate;

import app.accounts.AccountStore;
import hints.FragmentNavigator;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.NfcTag;

import java.util.List;

public interface TicketScreenView
{
    public FragmentNavigator getNavigator();
    public AccountStore getAccountStore();

    public void navigateToItem(ItemType itemNext, boolean removeCurrent);

    public void selectItem(int itemIndex, int backgroundColor);

    public void setItemVisible(ItemType item, boolean isVisible);

    public boolean isItemEnabled(ItemType item);

    public void showTitle(int titleRes);

    /**
     * Unlike the other loaders, it takes only server, session and account values plus flags, and
     * returns results through no callback.
     */
    public void loadEvents(String serverUrl, String session, String accountId, boolean isAccountLocal,
                           boolean isFeedback, boolean paymentsOnly, boolean showOpenTapGroup, boolean showUnpaidTaps);

    /**
     * Results come back through two callbacks, one typed on a single `Fare` and one on
     * `List<Fare>`; `loadEventsPage`, `loadAccounts` and `loadNfcTags` follow the same pair.
     */
    public void loadFares(String serverUrl, String session, String accountId, boolean showBought,
                          Predicate<Fare> selectFareCallback,
                          Consumer<List<Fare>> returnFaresCallback);

    /**
     * Takes a page number together with lists of app names and favorite ids, so callers can
     * request one page at a time.
     */
    public void loadEventsPage(String sessionId, boolean requestOpenTapGroups, String accountId, List<String> etmApps,
                               List<Long> favoriteIds, int pageNumber,
                               Predicate<EventEntry> selectEventCallback, Consumer<List<EventEntry>> returnEventsCallback);

    public void onHomeRequested();

    public void loadAccounts(String serverUrl, boolean savePrivate,
                             Predicate<Account> selectAccountCallback, Consumer<List<Account>> returnAccountsCallback);

    public void loadNfcTags(String serverUrl, boolean includeTickets,
                            Predicate<NfcTag> selectTagCallback, Consumer<List<NfcTag>> returnTagsCallback);

    public void showFavoriteId(Long id);

    public void showProgress();

    /** A banner with the text over the screen while work runs; null takes it away. */
    public void showBanner(String text);

    public boolean isBusy();

    public void setRefreshing(boolean refreshing);

    public void showNotice(String title);

    public void setBackEnabled(boolean isEnabled);

    public void goBack();

    public void refreshList();

    public void showInfo(String message);
    public void showInfoRes(int messageRes);

    public void showHint(String message);

    public void showError(String message);
    public void showErrorResource(int messageRes);

    public void showWarning(String message);

    public void showMessage(String message);
    public void showMessage(int messageRes);
    public void showMessageResource(int messageRes);

    public void showStatus(int statusRes);

    public void showPrompt(int actionTypeRes);

    public void showDialog(String message);

    /**
     * Each of the confirm and delayed methods hands the implementation a `Runnable` to run later.
     * The delayed ones also take an int timeout.
     */
    public void showConfirm(String message, Runnable actionOnConfirm);

    public void showDelayedError(int timeoutMs, Runnable retryAction);

    public void showTicketsDelayed(int timeoutMs, Runnable returnAction);

    public void showErrorTitle(int titleRes);

    public  void showDelayedBusy(int timeoutMs, Runnable workAction);

    public void showDelayedAction(int timeoutMs, Runnable confirmAction);

    public void showDelayedStep(int timeoutMs, Runnable stepAction);

    /*
     * The members below are what the ticket purchase screens (TripSearchFragment, HistoryFragment)
     * call. Each defaults to the matching member above, so a host only overrides those it shows
     * differently.
     */

    /**
     * Progress with a banner text; null ends the progress.
     */
    public default void showProgress(String bannerText) {
        if (bannerText != null) {
            showProgress();
        }
    }

    public default void showProgress(int bannerRes) {
        showProgress();
    }

    public default void showErrorMessage(int messageRes) {
        showErrorResource(messageRes);
    }

    public default void showWarning(int messageRes) {
        showMessageResource(messageRes);
    }

    /**
     * Shows the message; a host that can tell when the user dismisses it runs the action then.
     */
    public default void showMessage(int messageRes, Runnable onDismiss) {
        showMessage(messageRes);
    }

    public default void showAlert(String message) {
        showError(message);
    }

    public default void showSuccess(int messageRes) {
        showMessageResource(messageRes);
    }

    /**
     * Reloads the user's profile (after the first passenger profile was created); a host that
     * shows the profile overrides it.
     */
    public default void refreshProfile() {
    }
}
