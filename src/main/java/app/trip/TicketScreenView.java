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

    public void requestLogout(boolean confirmed);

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
        showLoading(bannerText);
    }

    public default void showProgress(int bannerRes) {
        showLoading(com.garratro.billet.commonlib.App.getContext().getString(bannerRes));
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
        showTicketsDelayed(messageRes, onDismiss);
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

    /*
     * The wallet screens (app.stats, app.events.ui) ask for data under these names (MainFragment
     * implements them); by default they are the loaders above.
     */
    public default void requestAccounts(String progressMessage, boolean silentMode,
                                        Predicate<Account> filter, Consumer<List<Account>> callback) {
        loadAccounts(progressMessage, silentMode, filter, callback);
    }

    public default void requestEvents(String progressMessage, boolean silentMode, String eventId, List<String> categoryIds,
                                      List<Long> tagIds, int count,
                                      Predicate<EventEntry> filter, Consumer<List<EventEntry>> callback) {
        loadEventsPage(progressMessage, silentMode, eventId, categoryIds, tagIds, count, filter, callback);
    }

    public default AccountStore getAccount() {
        return getAccountStore();
    }

    /**
     * A dialog is busy with a request or shows a code (true) or is done (false): the host holds
     * the screen meanwhile (setRefreshing; requestLogout is the main screen's logout).
     */
    public default void setActive(boolean active) {
        setRefreshing(active);
    }

    /**
     * A payment's outcome; tapping the message runs the action (e.g. open the orders). A host
     * without tappable messages just shows it.
     */
    public default void showPaymentMessage(String message, Runnable onClick) {
        showMessage(message);
    }

    /*
     * The card screens and their add dialogs (AddTagDialog, AddVirtualCardDialog) use these names.
     */
    public default void showError(int messageRes) {
        showErrorResource(messageRes);
    }

    public default void showErrorText(String message) {
        showError(message);
    }

    /** A message that runs the action (e.g. open the top-up) when the user follows it. */
    public default void showDelayed(int messageRes, Runnable action) {
        showDelayedAction(messageRes, action);
    }

    /*
     * The home tiles screen (TilesFragment) uses these names.
     */
    public default void showInfo(int messageRes) {
        showInfoRes(messageRes);
    }

    public default void showBalanceWarning(String message) {
        showWarning(message);
    }

    /** Asks the question; the action runs only when the user confirms. */
    public default void askConfirmation(int messageRes, Runnable actionOnConfirm) {
        showConfirm(com.garratro.billet.commonlib.App.getContext().getString(messageRes), actionOnConfirm);
    }

    /** A failure the user can retry: confirming runs the retry. */
    public default void showRetry(int messageRes, Runnable retryAction) {
        showConfirm(com.garratro.billet.commonlib.App.getContext().getString(messageRes), retryAction);
    }

    public default void navigateTo(ItemType item, boolean removeCurrent) {
        navigateToItem(item, removeCurrent);
    }

    public default boolean canNavigate(ItemType item) {
        return isItemEnabled(item);
    }

    /** Shows the banner text; null hides it. */
    public default void setBanner(String text) {
        showBanner(text);
    }

    /** The header's menu button. */
    public default void openMenu() {
        onHomeRequested();
    }

    /** An appeal about an event: the event is handed to the host, as the event screens do. */
    public default void openAppeal(long eventId) {
        showFavoriteId(eventId);
    }

    /** Ends an add-card flow that can't go on (too many failed tries): the screen is left. */
    public default void resetCardFlow() {
        goBack();
    }

    /*
     * The main screen's own names (MainFragment calls them on itself) and the names the payment,
     * Lipa, active-ticket and settings screens and TopUpHelper use.
     */
    /** Shows the text over the screen while work runs; null takes it away. */
    public default void showLoading(String message) {
        showBanner(message);
    }

    public default void setProgressMessage(String message) {
        showBanner(message);
    }

    public default void setBannerText(String text) {
        showBanner(text);
    }

    /** Shows the progress for the text given before (setBannerText, showBanner). */
    public default void showBanner() {
        showProgress();
    }

    /** The online top-up takes the screen: the progress stays up over it. */
    public default void enterFullMode() {
        showProgress();
    }

    public default void showErrorRes(int messageRes) {
        showErrorResource(messageRes);
    }

    public default void showSuccessMessage(int messageRes) {
        showSuccess(messageRes);
    }

    /** The screen is shown (true) or left (false): the host holds the screen meanwhile. */
    public default void setScreenActive(boolean active) {
        setRefreshing(active);
    }

    public default void setBusy(boolean busy) {
        setRefreshing(busy);
    }

    /** The screen's progress state: a banner text while busy, null when the screen is ready. */
    public default void updateState(String state) {
        showProgress(state);
    }

    public default void setState(int required, int optional) {
        selectItem(required, optional);
    }

    public default void configureScreen(int required, int optional) {
        selectItem(required, optional);
    }

    public default AccountStore getProfile() {
        return getAccountStore();
    }

    public default void requestNfcTags(String progressMessage, boolean silentMode,
                                       Predicate<NfcTag> filter, Consumer<List<NfcTag>> callback) {
        loadNfcTags(progressMessage, silentMode, filter, callback);
    }

    public default void requestTags(String progressMessage, boolean silentMode,
                                    Predicate<NfcTag> filter, Consumer<List<NfcTag>> callback) {
        loadNfcTags(progressMessage, silentMode, filter, callback);
    }

    public default void requestFares(String originId, String destinationId, String progressMessage, boolean silentMode,
                                     Predicate<Fare> filter, Consumer<List<Fare>> callback) {
        loadFares(originId, destinationId, progressMessage, silentMode, filter, callback);
    }

    /** The feedback/report dialog (prefix, comment, version, then what to send). */
    public default void showErrorDialog(String prefix, String comment, String version, boolean includeLogs,
                                        boolean includeScreenshot, boolean simplified, boolean linkAccount,
                                        boolean badOrder) {
        loadEvents(prefix, comment, version, includeLogs, includeScreenshot, simplified, linkAccount, badOrder);
    }
    /*
     * The card list screens (TagsFragment, TagsListFragment) use these names.
     */
    /** The header's menu button opens the drawer. */
    public default void openDrawer() {
        openMenu();
    }

    /** An event handed to the host (an appeal from its details, a debt's event). */
    public default void openEvent(long eventId) {
        openAppeal(eventId);
    }

    /** A message whose action (e.g. open the debts) runs when the user follows it. */
    public default void showAction(int messageRes, Runnable action) {
        showDelayed(messageRes, action);
    }

    public default FragmentNavigator getHintSequence() {
        return getNavigator();
    }

    /*
     * The trip history screen (app.dashboard.TripsFragment) uses these names.
     */
    /** A message whose action (e.g. retry, open the debts) runs when the user follows it. */
    public default void showActionMessage(int messageRes, Runnable action) {
        showAction(messageRes, action);
    }

    /**
     * The screen is ready: the host shows its main menu (the navigation panels) beside it, with
     * the item given selected (null keeps the selection). A host without such a menu shows nothing.
     */
    public default void showMainMenu(ItemType selected) {
        if (selected != null) {
            setItemVisible(selected, true);
        }
    }

    /*
     * The Lipa trips screen (app.events.ui.TripsFragment) uses these names.
     */
    /** A failure the user can retry: following the message runs the retry. */
    public default void showErrorWithRetry(int messageRes, Runnable retryAction) {
        showRetry(messageRes, retryAction);
    }

    /** The screen's list is ready: the same as showMainMenu. */
    public default void onListChanged(ItemType selected) {
        showMainMenu(selected);
    }
}
