package com.garratro.billet.clientv2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.accounts.AccountStore;
import base.BaseHost;
import bpc.billet.transport.bpclibrary.nfclibrary.NfcController;
import bus.BusSearchFragment;
import app.dialogs.TagsFragment;
import app.dashboard.DashboardFragment;
import app.feedback.FeedbackFragment;
import app.events.ui.LipaPaymentFragment;
import navigation.FragmentNavigator;
import app.news.NewsFragment;
import app.news.ReadStore;
import tags.NfcTagHolder;
import app.payment.ShowQrFragment;
import app.payment.TagsListFragment;
import app.payment.UserProfileFragment;
import app.payment.WalletFragment;
import app.dashboard.AboutFragment;
import app.dashboard.ActiveTicketsFragment;
import app.dashboard.AssetImageFragment;
import screens.DebugFragment;
import app.dashboard.DirectoryFragment;
import app.dashboard.FavoritesFragment;
import app.dashboard.HistoryFragment;
import app.dashboard.ScheduleFragment;
import app.dashboard.TripsFragment;
import app.search.TripSearchFragment;
import currency.CurrencyFormat;
import prefs.Prefs;
import app.trip.Dismissable;
import app.trip.NfcReadCallback;
import app.trip.NfcSupportChecker;
import app.trip.NfcWriteCallback;
import app.trip.Selectable;
import app.trip.TicketScreenView;

import com.garratro.billet.clientv2.control.navigation.BottomNavigationPanel;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.clientv2.control.navigation.NavigationPanel;
import com.garratro.billet.clientv2.events.ShopFragment;
import com.garratro.billet.clientv2.events.TicketsFragment;
import com.garratro.billet.clientv2.events.UpcomingEventsFragment;
import com.garratro.billet.clientv2.maps.MapFragment;
import com.garratro.billet.clientv2.maps.TrackMapFragment;
import com.garratro.billet.clientv2.tiles.TilesFragment;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.AlertDialogFragment;
import com.garratro.billet.commonlib.control.CustomFragmentContainerRelative;
import com.garratro.billet.commonlib.control.ImageButtonColor;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.common.AccountRaw;
import com.garratro.billet.commonlib.data.common.SubscriptionRaw;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.common.TicketRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.EventEntryRaw;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.NewsItemRaw;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.SubscriptionStub;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.IntParcelable;
import com.garratro.billet.commonlib.transport.retrofit.LandbankBalanceResponse;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.firebase.messaging.FirebaseMessaging;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements many callback interfaces so that child screens, dialogs and both navigation panels
 * all call back into this one object. Most of the interface methods below simply forward to host.
 */
public class MainFragment extends Fragment
    implements NfcWriteCallback, TagsFragment.HostCallbacks, StartFragment.Listener, NavigationPanel.NavigationListener,
        TicketScreenView, UserProfileDialog.ProfileListener, PersonProfileDialog.PersonProfileListener,
        AlertDialogFragment.AlertListener {

    /**
     * Contract that the enclosing activity or parent fragment must implement; onAttach rejects any
     * other container. Beyond BaseHost, it adds the loading control and dialog dismissal that this
     * fragment forwards to.
     */
    public interface MainHost extends BaseHost {

        void dismissDialogs();

        FragmentNavigator getLoadingHelper();

        void hideLoading();

        void showLoading(String message);

        boolean isLoading();
    }

    /**
     * The child fragment currently shown in the container. It is set in showPrimary on every
     * switch and recovered from the child fragment manager after recreation. Navigation, back
     * handling, NFC delivery and top-up refresh all dispatch on its runtime type. It is null until
     * the first switch has run.
     */
    protected
    @Nullable
    Fragment currentFragment;

    /**
     * Resolved in onAttach and cleared in onDetach. Nearly every forwarding method dereferences it
     * without a check, so those methods may only be called while the fragment is attached.
     */
    private MainHost host;
    private DrawerLayout drawerLayout;
    private NavigationPanel navigationPanel;
    private BottomNavigationPanel bottomNavigationPanel;
    /**
     * Keeps the session-expired dialog from being shown more than once. This class only ever sets
     * it to true, so once set it stays set for the lifetime of this instance.
     */
    private boolean sessionExpired;
    /** The tutorial hints the shown screens queue (getNavigator); null until first asked for. */
    private hints.FragmentNavigator hintSequence;

    /**
     * A public no-argument constructor is required so the framework can recreate the fragment from
     * saved state.
     */
    public MainFragment() {
        super();
        this.sessionExpired = false;
        ViewUtils.debugPrint("INIT");
    }

    /**
     * Attaches an empty argument bundle, so getArguments() is non-null for instances made here.
     */
    public static MainFragment newInstance() {
        final Bundle args = new Bundle();
        final MainFragment fragment = new MainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        this.drawerLayout = rootView.findViewById(R.id.ac_main_drawer_layout);
        navigationPanel = rootView.findViewById(R.id.nav_header_panel);
        navigationPanel.setListener(this);
        // Menu entries come from SettingsManager, so which ItemType values exist is decided by
        // configuration. isItemEnabled, defaultItemType and switchToPreviousItem all query this
        // same panel.
        navigationPanel.setItems(SettingsManager.getInstance().getMenuContent());
        navigationPanel.setUserProfile(UserProfile.getStored());
        String version = "v5.15711.transit.release-24184\n"
                + SettingsManager.getInstance().getHostUrl().replace("https://", "").replace("http://", "");
        navigationPanel.setVersion(version);

        bottomNavigationPanel = rootView.findViewById(R.id.tab_layout);
        // An empty bottom bar is collapsed to zero height rather than removed, and it gets no
        // listener, so it never reports selections. navigateToItem still calls setSelectedItem on
        // it.
        if (bottomNavigationPanel.getItemCount() == 0) {
            final RelativeLayout.LayoutParams lp =
                    (RelativeLayout.LayoutParams) bottomNavigationPanel.getLayoutParams();
            lp.height = 0;
            bottomNavigationPanel.setLayoutParams(lp);
        } else {
            bottomNavigationPanel.setNavigateListener(this);
        }

        // After recreation, the child fragment manager has already restored the child. The first
        // non-null fragment is therefore adopted as current instead of creating a new start
        // screen, which assumes the container holds a single primary child.
        if (savedInstanceState != null) {
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                if (fragment != null) {
                    currentFragment = fragment;
                    break;
                }
            }
        } else {
            // First creation: the start screen is shown without a back-stack entry.
            replaceFragment(StartFragment.newInstance(), false);
        }

        // The localized template is rewritten to Prefs on every view creation, so the stored copy
        // always matches the current resources.
        Prefs.putString("tagBlockNotifyText", getString(R.string.notification_card_blocked_template));

        // When this stored value is below 2, the NFC tag holder is switched off entirely.
        // Otherwise it starts only if instant NFC is allowed, using credentials reloaded from the
        // host's AccountStore. getProfile is safe here because onAttach always runs before
        // onCreateView.
        final int nfcSupport = Prefs.getInt("s7");
        if (nfcSupport < 2) {
            NfcTagHolder.setEnabled(false);
        } else if (SettingsManager.getInstance().isAllowInstantNfc()) {
            NfcTagHolder.start(navigationPanel.getContext(), getProfile().reloadCredentials());
        }

        return rootView;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        ViewUtils.debugPrint("ON ATTACH " + getClass().getSimpleName());
        // The activity is preferred as host, with a parent fragment as the fallback, so this
        // fragment can be placed directly in an activity or nested. Any other container fails fast
        // with a RuntimeException at attach time.
        if (context instanceof MainHost) {
            this.host = (MainHost) context;
        } else if (getParentFragment() instanceof MainHost) {
            this.host = (MainHost) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + MainHost.class.getSimpleName()
                    + " implementation.");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.debugPrint("FragmentMain onCreate");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, any forwarding method that dereferences host would throw until the fragment
        // is attached again.
        this.host = null;
    }

    @Override
    public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Mirrors the branch in onCreateView. With saved state, the restored child is adopted
        // again. Without it, this is a first start, and the background loads begin here.
        if (savedInstanceState != null) {
            // restore the current fragment from the child fragment manager
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                if (fragment != null) {
                    currentFragment = fragment;
                    break;
                }
            }
        } else {
            loadUserProfile();
            // These three list loads run silently, with no progress message and no filter, and
            // their results go straight to the static save helpers. A failed or inactive load
            // hands them null instead of a list.
            requestNfcTags(null, true, null, MainFragment::saveNfcTags);
            requestAccounts(null, true, null, MainFragment::saveAccounts);
            loadSubscriptions(null, true, null, MainFragment::saveSubscriptions);
            loadNews();

            replaceFragment(StartFragment.newInstance(), false);
        }

        // Runs on every restore, fresh or not. With a null button there is no control to disable
        // and re-enable while the request is in flight.
        onBalanceRefresh(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        ViewUtils.debugPrint("----- ON START");
        // NFC suspension follows visibility: it is resumed in onStart and suspended in onStop.
        // Both happen only under the same instant-NFC setting that gates NfcTagHolder.start.
        if (SettingsManager.getInstance().isAllowInstantNfc()) {
            NfcController.getInstance(getContext()).setSuspended(false);
        }
        // Paired with unregister in onStop so the subscriber is live only while started. EventBus
        // rejects registering the same object twice, so the pairing must stay balanced.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ViewUtils.debugPrint("----- ON STOP");
        if (SettingsManager.getInstance().isAllowInstantNfc()) {
            NfcController.getInstance(getContext()).setSuspended(true);
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any IntParcelable posted on the default bus is treated as a session-expiry signal; its value
     * is never inspected. Delivery is on the main thread because the handler shows a dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceive(final IntParcelable httpCode) {
        if (!sessionExpired) {
            // Dialog id 1 is the key that onDialogDismissed matches to log out when the user
            // confirms. The dialog is shown in the child fragment manager, tagged with its class
            // name.
            final AlertDialogFragment dlg = AlertDialogFragment.newInstance(1,
                    getString(R.string.title_session_expired), getString(R.string.msg_session_expired),
                    getString(R.string.btn_continue), false, false, null);
            dlg.show(getChildFragmentManager(), AlertDialogFragment.class.getCanonicalName());
            sessionExpired = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewUtils.debugPrint("----- ON RESUME");

        // Runs on every resume, so the push token is uploaded again each time the screen returns
        // to the foreground.
        registerFcmToken();
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewUtils.debugPrint("----- ON PAUSE");
    }

    @Override
    public boolean isBusy() {
        // A pure forward. Like most methods below, it assumes host is attached.
        return host.isLoading();
    }

    @Override
    public void showDelayedAction(final int resId, final Runnable callback) {
        host.showDelayed(resId, callback);
    }

    @Override
    public void showTitle(final int resId) {
        host.showTitle(resId);
    }

    @Override
    public void showMessage(final String message) {
        host.showMessage(message);
    }

    @Override
    public void requestLogout(boolean confirmed) {
        // Forwards the flag straight to host.logout. The LOGOUT menu case calls it with false.
        host.logout(confirmed);
    }

    @Override
    public void onDialogDismissed(int dialogId, boolean cancelled, boolean confirmed, Bundle extras) {
        // Only the session-expired dialog (id 1) is acted on, and only when it is confirmed. Other
        // dialogs and cancellations are ignored.
        if (dialogId == 1 && confirmed) {
            host.logout(true);
        }
    }

    @Override
    public void onDialogReady(int dialogId, AlertDialogFragment dlg) {
    }

    @Override
    public void selectItem(final int required, final int optional) {
        // Unlike the other forwards, this one tolerates the detached state and drops the request
        // silently.
        if (host != null) {
            host.checkPermissions(required, optional);
        }
    }

    @Override
    public void showConfirm(String msg, Runnable onConfirm) {
        host.showConfirmation(msg, onConfirm);
    }

    @Override
    public void showNotice(String msg) {
        host.showNotice(msg);
    }

    @Override
    public void setRefreshing(boolean value) {
        host.setBusy(value);
    }

    @Override
    public void showMessage(int resId) {
        host.showNotice(resId);
    }

    @Override
    public void showWarning(String msg) {
        host.showWarning(msg);
    }

    @Override
    public void showWarning(int resId) {
        host.showWarning(resId);
    }

    @Override
    public void showInfoRes(int resId) {
        host.showInfo(resId);
    }

    @Override
    public void showTicketsDelayed(int resId, Runnable callback) {
        host.showNotice(resId, callback);
    }

    @Override
    public void showPaymentMessage(String message, Runnable onClick) {
        // The paying screen's action needs that screen: once it has gone, the tickets open from here.
        Fragment paying = currentFragment;
        host.showNotice(message, () -> {
            if (paying != null && paying.isAdded()) {
                onClick.run();
            } else {
                navigateToItem(ItemType.EVENT_TICKETS, false);
            }
        });
    }

    @Override
    public void showDelayedStep(int resId, Runnable callback) {
        // Maps this interface method onto the host's showDelayed, the same call that
        // showDelayedAction above makes.
        host.showDelayed(resId, callback);
    }

    @Override
    public void showDelayedError(int resId, Runnable callback) {
        host.showWarning(resId, callback);
    }

    @Override
    public void showDelayedBusy(int resId, Runnable callback) {
        host.showInfo(resId, callback);
    }

    @Override
    public void showError(String s) {
        host.showError(s);
    }

    public void hideLoading() {
        host.hideLoading();
    }

    @Override
    public void showBanner(String message) {
        host.showLoading(message);
    }

    @Override
    public void showFavoriteId(Long id) {
        // Sends feedback rather than showing anything. An id of 0 sends no comment; any other id
        // becomes a line appended to the comment, so 42 gives a newline followed by eventId: 42.
        // Nothing is sent while detached.
        if (getContext() != null) {
            host.sendFeedback(null, id == 0 ? null : "\neventId: "+id,
                    "v5.15711.transit.release", true, false, false, true, true);
        }
    }

    @Override
    public void showErrorResource(int resId) {
        host.showError(resId);
    }

    @Override
    public void showInfo(String value) {
        host.showInfo(value);
    }

    @Override
    public void showHint(String value) {
        host.showHint(value);
    }

    @Override
    public void loadEvents(String prefix, String comment, String version, boolean includeLogs, boolean includeScreenshot,
            final boolean simplified, final boolean linkAccount, final boolean badOrder) {
        host.sendFeedback(prefix, comment, version, includeLogs, includeScreenshot, simplified, linkAccount, badOrder);
    }

    @Override
    public void setBannerMessage(final String msg) {
        // Writes into the panel's balance slot, the same slot the balance loaders fill, so
        // whichever call runs last is what the user sees.
        navigationPanel.setBalance(msg);
    }

    @Override
    public void loadAccounts(final String progressMessage, final boolean silentMode,
            final androidx.core.util.Predicate<com.garratro.billet.commonlib.data.dto.Account> filter,
            final Consumer<List<Account>> callback) {

        // The lambda captures every argument, so loadAccounts can later clear loading, report
        // errors and apply the caller's filter and callback once the response arrives.
        final com.garratro.billet.commonlib.transport.retrofit.RetrofitClient.ApiCallback<List<AccountRaw>> listCallback =
                (list, error) -> loadAccounts(progressMessage, silentMode, callback, filter, list, error);

        // A non-null progress message shows a loading indicator here, and checkResponse clears it
        // when the response arrives. A null message means no indicator at all.
        if (progressMessage != null) {
            showLoading(progressMessage);
        }

        com.garratro.billet.commonlib.transport.retrofit.RetrofitClient.getInstance().getAccounts(listCallback);
    }

    @Override
    public void loadFares(final String originId, final String destinationId, final String progressMessage,
            final boolean silentMode,
            final androidx.core.util.Predicate<com.garratro.billet.commonlib.data.dto.Fare> filter,
            final Consumer<List<Fare>> callback) {

        // Fares are fetched from the subscriptions endpoint for the given origin and destination
        // pair, then converted one by one in loadFares.
        final com.garratro.billet.commonlib.transport.retrofit.RetrofitClient.ApiCallback<List<SubscriptionRaw>> listCallback =
                (list, error) -> loadFares(progressMessage, silentMode, callback, filter, list, error);

        if (progressMessage != null) {
            showLoading(progressMessage);
        }

        com.garratro.billet.commonlib.transport.retrofit.RetrofitClient.getInstance()
                .getSubscriptions(originId, destinationId, listCallback);
    }

    @Override
    public void loadEventsPage(final String progressMessage, final boolean silentMode, final String eventId,
               final List<String> categoryIds, final List<Long> tagIds, int cityId,
               final androidx.core.util.Predicate<com.garratro.billet.commonlib.data.dto.EventEntry> filter,
               final Consumer<List<EventEntry>> callback) {

        // Only the paged events call is made, and loadEvents reads just that page's content list.
        final com.garratro.billet.commonlib.transport.retrofit.RetrofitClient.ApiCallback<Paged<EventEntryRaw>> listCallback =
                (list, error) -> loadEvents(progressMessage, silentMode, callback, filter, list, error);

        if (progressMessage != null) {
            showLoading(progressMessage);
        }

        com.garratro.billet.commonlib.transport.retrofit.RetrofitClient.getInstance()
                .getEventsPaged(eventId, categoryIds, tagIds, cityId, listCallback);
    }

    /**
     * Not an interface override. On a fresh start it is called with saveSubscriptions as the
     * callback, and the raw tickets are converted to SubscriptionStub entries.
     */
    public void loadSubscriptions(final String progressMessage, final boolean silentMode,
            final androidx.core.util.Predicate<SubscriptionStub> filter, final Consumer<List<SubscriptionStub>> callback) {

        final com.garratro.billet.commonlib.transport.retrofit.RetrofitClient.ApiCallback<List<TicketRaw>> listCallback =
                (list, error) -> loadTickets(progressMessage, silentMode, callback, filter, list, error);

        if (progressMessage != null) {
            showLoading(progressMessage);
        }

        com.garratro.billet.commonlib.transport.retrofit.RetrofitClient.getInstance().getTickets(listCallback);
    }

    @Override
    public void loadNfcTags(String progressMessage, boolean silentMode, final androidx.core.util.Predicate<NfcTag> filter,
            final Consumer<List<NfcTag>> callback) {

        final com.garratro.billet.commonlib.transport.retrofit.RetrofitClient.ApiCallback<List<TagRaw>> listCallback =
                (list, error) -> loadNfcTags(progressMessage, silentMode, callback, filter, list, error);

        if (progressMessage != null) {
            showLoading(progressMessage);
        }

        com.garratro.billet.commonlib.transport.retrofit.RetrofitClient.getInstance().getTags(listCallback);
    }

    @Override
    public void navigateToDefault() {
        // Resolves the start item using the priority rules in defaultItemType and shows it without
        // a back-stack entry.
        navigateToItem(defaultItemType(), false);
    }

    public void dismissDialogs() {
        host.dismissDialogs();
    }

    @Override
    public void writeNfcTag(final NfcTag tag) {
        // Despite the method name, the tag is delivered to the current screen as though it had
        // just been read. If that screen does not implement NfcReadCallback, the tag is dropped.
        if (currentFragment instanceof NfcReadCallback) {
            ((NfcReadCallback) currentFragment).onTagRead(tag);
        }
    }

    @Override
    public AccountStore getProfile() {
        return host.getProfile();
    }

    public FragmentNavigator getLoadingHelper() {
        return host.getLoadingHelper();
    }

    /*
     * The rest of TicketScreenView, which the main screen has under no other name.
     */
    @Override
    public hints.FragmentNavigator getNavigator() {
        // One hint sequence for the screens shown here, made on first use.
        if (hintSequence == null) {
            hintSequence = new hints.FragmentNavigator();
        }
        return hintSequence;
    }

    @Override
    public AccountStore getAccountStore() {
        return getProfile();
    }

    @Override
    public void showProgress() {
        // The progress is the banner: the text a screen gave (showBanner) stays up until
        // showBanner(null) takes it away.
    }

    @Override
    public void goBack() {
        // Leaves the current screen for the item shown before it, as back does when no screen
        // claims it.
        navigationPanel.switchToPreviousItem();
    }

    @Override
    public void showDialog(String message) {
        host.showMessage(message);
    }

    @Override
    public void showMessageResource(int resId) {
        showMessage(resId);
    }

    @Override
    public void showStatus(int resId) {
        host.showInfo(resId);
    }

    @Override
    public void showPrompt(int resId) {
        host.showWarning(resId);
    }

    @Override
    public void showErrorTitle(int resId) {
        host.showError(resId);
    }

    @Override
    public void onHomeRequested() {
        // The drawer opens from the start edge, which is the left or right side depending on
        // layout direction.
        drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public void onProfileClick() {
        // Tapping the profile while its screen is already shown does nothing. Otherwise the
        // profile screen opens with a back-stack entry.
        if (!(currentFragment instanceof UserProfileFragment)) {
            replaceFragment(UserProfileFragment.newInstance(), true);
        }
    }

    @Override
    public void refreshList() {
        navigationPanel.setUserProfile(UserProfile.getStored());
    }

    @Override
    public void openTelegram(String userProfile) {
        // Each open* method first targets the service's own app with a package-restricted intent.
        // If launching it throws, it falls back to a plain view intent for the web address, which
        // any browser can handle. Here the app link uses the resolve-by-domain scheme with the
        // given name.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("org.telegram.messenger");
            intent.setData(Uri.parse("tg://resolve?domain=" + userProfile));
            startActivity(intent);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.telegram.me/" + userProfile)));
        }
    }

    @Override
    public void openFacebook(String username) {
        try {
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
            facebookIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            facebookIntent.setPackage("com.facebook.katana");
            facebookIntent.setData(Uri.parse("fb://page/" + username));
            startActivity(facebookIntent);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + username)));
        }
    }

    @Override
    public void openInstagram(String username) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.instagram.android");
            intent.setData(Uri.parse("http://instagram.com/_u/" + username));
            startActivity(intent);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/" + username)));
        }
    }

    @Override
    public void openWhatsApp(String mobileNumber) {
        // Both attempts use the same web address. The first only restricts it to the messaging
        // app's package, so without that app the same link opens in whatever handles it.
        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.setPackage("com.whatsapp");
            sendIntent.setData(Uri.parse("https://wa.me/" + mobileNumber));
            startActivity(sendIntent);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + mobileNumber)));
        }
    }

    @Override
    public void openYoutube(String id) {
        // The intent is built outside the try. A failed launch is recorded through
        // AuditEvent.addError before falling back to the web page.
        Intent vInt = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
        vInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(vInt);
        } catch (Exception e) {
            AuditEvent.addError(e);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/" + id)));
        }
    }

    @Override
    public void openTwitter(String username) {
        // Only ActivityNotFoundException is caught here, whereas the other open* methods catch any
        // Exception.
        try {
            // get the Twitter app if possible
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + username));
            intent.setPackage("com.twitter");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no Twitter app, revert to browser
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + username)));
        }
    }

    @Override
    public void onNavigationChanged() {
        // Called after a navigation choice so the drawer no longer covers the newly shown screen.
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public void navigateToItem(final ItemType type, final boolean addToBackstack) {
        // Every case follows one pattern: a new screen is built and shown only when the current
        // one is not already of that type. Reselecting an item therefore keeps the existing
        // instance and its state.
        Fragment fragment;
        switch (type) {
            // Top-level items pass false and never create back-stack entries, whatever the caller
            // asked. Only the secondary screens further down honour addToBackstack.
            case ACCOUNTS:
                if (!(currentFragment instanceof AccountsFragment)) {
                    fragment = AccountsFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case CARDS_ALL:
                if (!(currentFragment instanceof TagsFragment)) {
                    fragment = TagsFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case ROUTES_MAP:
                if (!(currentFragment instanceof app.map.MapFragment)) {
                    fragment = app.map.MapFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case STORE_FARE:
                if (!(currentFragment instanceof app.dashboard.TicketsFragment)) {
                    fragment = app.dashboard.TicketsFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case EVENTS:
                if (!(currentFragment instanceof TripsFragment)) {
                    fragment = TripsFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case TICKET_SEARCH:
                if (!(currentFragment instanceof TripSearchFragment)) {
                    fragment = TripSearchFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case TICKETS_ACTIVE:
                if (!(currentFragment instanceof ActiveTicketsFragment)) {
                    fragment = ActiveTicketsFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case SAVED_SEARCHES:
                if (!(currentFragment instanceof FavoritesFragment)) {
                    fragment = FavoritesFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case FEEDBACK:
                // FEEDBACK opens no screen. When a support e-mail is configured and the fragment
                // is attached, it asks the host to compose feedback with logs and a screenshot
                // included.
                String email = SettingsManager.getInstance().getSupportEmail();
                if (!TextUtils.isEmpty(email) && getContext() != null) {
                    host.sendFeedback(null, null, "v5.15711.transit.release", true, true, false, true, true);
                }
                break;
            case TICKETS_HISTORY:
                if (!(currentFragment instanceof HistoryFragment)) {
                    fragment = HistoryFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case PASSENGER_PROFILES:
                if (!(currentFragment instanceof ProfilesFragment)) {
                    fragment = ProfilesFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case REPORTS:
                if (!(currentFragment instanceof app.draterel.dash.DraterelDashFragment)) {
                    fragment = app.draterel.dash.DraterelDashFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case DASHBOARD:
                if (!(currentFragment instanceof DashboardFragment)) {
                    fragment = DashboardFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case DIRECTORIES:
                if (!(currentFragment instanceof DirectoryFragment)) {
                    fragment = DirectoryFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case LOGOUT:
                // Goes through requestLogout, which ends in host.logout(false).
                requestLogout(false);
                break;
            case SETTINGS:
                if (!(currentFragment instanceof SettingsFragment)) {
                    fragment = SettingsFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case TILES:
                if (!(currentFragment instanceof TilesFragment)) {
                    fragment = TilesFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case TICKET_SEARCH_BUS:
                if (!(currentFragment instanceof BusSearchFragment)) {
                    fragment = BusSearchFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case DEBUG:
                if (!(currentFragment instanceof DebugFragment)) {
                    fragment = DebugFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case UPCOMING_EVENTS:
                if (!(currentFragment instanceof UpcomingEventsFragment)) {
                    fragment = UpcomingEventsFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case EVENT_TICKETS:
                if (!(currentFragment instanceof TicketsFragment)) {
                    fragment = TicketsFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case SHOP:
                if (!(currentFragment instanceof ShopFragment)) {
                    fragment = ShopFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case ROUTES_MAP_TRACK:
                if (!(currentFragment instanceof TrackMapFragment)) {
                    fragment = TrackMapFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case SHOW_QR:
                if (!(currentFragment instanceof ShowQrFragment)) {
                    fragment = ShowQrFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case WALLET:
                if (!(currentFragment instanceof WalletFragment)) {
                    fragment = WalletFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case CARDS_LIST:
                if (!(currentFragment instanceof TagsListFragment)) {
                    fragment = TagsListFragment.newInstance();
                    // From this case on, most screens respect the caller's flag, so opening them
                    // from another screen can be undone with back.
                    replaceFragment(fragment, addToBackstack);
                }
                break;
            case USER_PROFILE:
                if (!(currentFragment instanceof UserProfileFragment)) {
                    fragment = UserProfileFragment.newInstance();
                    replaceFragment(fragment, addToBackstack);
                }
                break;
            case SETTINGS_SHORT:
                if (!(currentFragment instanceof SettingsFragment)) {
                    fragment = SettingsFragment.newInstance();
                    replaceFragment(fragment, addToBackstack);
                }
                break;
            case TRIP_PLAN:
                if (!(currentFragment instanceof MapFragment)) {
                    fragment = MapFragment.newInstance();
                    replaceFragment(fragment, addToBackstack);
                } else {
                    ((MapFragment) currentFragment).openTripPlanner();
                }
                break;
            case ABOUT:
                if (!(currentFragment instanceof AboutFragment)) {
                    fragment = AboutFragment.newInstance();
                    replaceFragment(fragment, addToBackstack);
                }
                break;
            case SCHEDULE:
                if (!(currentFragment instanceof ScheduleFragment)) {
                    fragment = ScheduleFragment.newInstance();
                    replaceFragment(fragment, addToBackstack);
                }
                break;
            case SHOW_NFC:
                if (!(currentFragment instanceof app.payment.TicketsFragment)) {
                    fragment = app.payment.TicketsFragment.newInstance();
                    replaceFragment(fragment, addToBackstack);
                }
                break;
            case LIPA_MAIN:
                if (!(currentFragment instanceof LipaPaymentFragment)) {
                    fragment = LipaPaymentFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case LIPA_WALLET:
                if (!(currentFragment instanceof app.events.ui.WalletFragment)) {
                    fragment = app.events.ui.WalletFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case LIPA_EVENTS:
                if (!(currentFragment instanceof app.events.ui.TripsFragment)) {
                    fragment = app.events.ui.TripsFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case NEWS_LIST:
                if (!(currentFragment instanceof NewsFragment)) {
                    fragment = NewsFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case SHARE_OPINION:
                if (!(currentFragment instanceof FeedbackFragment)) {
                    fragment = FeedbackFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case VIEW_ASSETS_IMAGE:
                if (!(currentFragment instanceof AssetImageFragment)
                        || !((AssetImageFragment) currentFragment).isAsset(type.fragmentParameter)) {
                    fragment = AssetImageFragment.newInstance(type.fragmentParameter);
                    replaceFragment(fragment, addToBackstack);
                }
                break;
            case MAPS_EX:
                if (!(currentFragment instanceof MapFragment)) {
                    fragment = MapFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case DRIVER_YEMEN:
                if (!(currentFragment instanceof app.stats.WalletFragment)) {
                    fragment = app.stats.WalletFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            case DRIVER_YEMEN_STATS:
                if (!(currentFragment instanceof app.stats.EventStatsFragment)) {
                    fragment = app.stats.EventStatsFragment.newInstance();
                    replaceFragment(fragment, false);
                }
                break;
            default:
                // Any ItemType not handled above throws, so every new menu type needs its own case
                // here.
                throw new IllegalArgumentException("Unknown ItemType: " + type.name());
        }

        // Both panels mark the item as selected even when no screen changed, which includes the
        // FEEDBACK and LOGOUT actions.
        navigationPanel.setSelectedItem(type);
        bottomNavigationPanel.setSelectedItem(type);
    }

    /**
     * Reason 1 signals a completed top-up and is forwarded to whichever supported screen is
     * current. Other reasons and other screen types are ignored, and each supported screen exposes
     * its own differently named hook.
     */
    public void refreshCurrentFragment(int reason) {
        if (reason == 1) {
            if (currentFragment instanceof TagsFragment) {
                ((TagsFragment) currentFragment).onTopUpSucceeded();
            } else if (currentFragment instanceof TilesFragment) {
                ((TilesFragment) currentFragment).onTopUpSucceeded();
            } else if (currentFragment instanceof WalletFragment) {
                ((WalletFragment) currentFragment).onTopUpSuccess();
            } else if (currentFragment instanceof TagsListFragment) {
                ((TagsListFragment) currentFragment).onTopUpSucceeded();
            } else if (currentFragment instanceof ShowQrFragment) {
                ((ShowQrFragment) currentFragment).onTopUpSuccess();
            } else if (currentFragment instanceof app.payment.TicketsFragment) {
                ((app.payment.TicketsFragment) currentFragment).onTopUpSuccess();
            }
        }
    }

    @Override
    public boolean isItemEnabled(ItemType itemType) {
        // Enabled here means present in the configured drawer menu; the bottom bar is not
        // consulted.
        return navigationPanel.hasItem(itemType);
    }

    @Override
    public void setItemVisible(ItemType itemType, boolean enabled) {
        // Changes the drawer item's active state. onNewsLoaded uses this to reveal the news entry
        // when unread items exist.
        navigationPanel.setItemActive(itemType, enabled);
    }

    @Override
    public boolean handleBackPress() {
        // Back-style handling that returns true when the event was consumed. Checks run in
        // priority order and stop at the first match: an open drawer is closed first, then the
        // current screen may claim the event. Only when no screen claims it is the panel asked to
        // go back to its previous item.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        } else if (currentFragment instanceof TripSearchFragment) {
            // The trip search screen decides on its own. Its answer is returned even when false,
            // which skips all the later checks.
            return ((TripSearchFragment) currentFragment).isSelectionEnabled();
        } else if (currentFragment instanceof Dismissable && ((Dismissable) currentFragment).canDismiss()) {
            return true;
        } else if (currentFragment instanceof NfcReadCallback && ((NfcReadCallback) currentFragment).isReadingEnabled()) {
            return true;
        } else if (currentFragment instanceof NfcSupportChecker && ((NfcSupportChecker) currentFragment).consumeBackPress()) {
            return true;
        } else if (currentFragment instanceof Selectable && ((Selectable) currentFragment).isSelectable()) {
            return true;
        }
        // The panel's answer becomes the result, so false leaves the event for the caller to
        // handle.
        return navigationPanel.switchToPreviousItem();
    }

    @Override
    public void onProfileSaved(final UserProfile userProfile) {
        // Keeps the drawer header in step with a profile that was saved from the dialog.
        navigationPanel.setUserProfile(userProfile);
    }

    @Override
    public void onPersonConfirmed(TrainPerson person, boolean newPerson) {
        // The confirmed person is stored first. The stored user profile is then rebuilt from that
        // person and shown in the header.
        App.getBoxStore().boxFor(TrainPerson.class).put(person);
        final UserProfile profile = UserProfile.updateFromLinkedPerson(person);
        navigationPanel.setUserProfile(profile);
    }

    @Override
    public void onBalanceRefresh(final @Nullable ImageButtonColor button) {
        final com.garratro.billet.commonlib.transport.retrofit.RetrofitClient.ApiCallback<List<AccountRaw>> listCallback =
                (list, error) -> onAccountsBalanceLoaded(button, list, error);

        // The refresh runs only when this setting is on. The button stays disabled while the
        // accounts request is in flight and is re-enabled by onAccountsBalanceLoaded, provided the
        // fragment is still attached when the response arrives.
        if (SettingsManager.getInstance().isAllowMojaCard()) {
            if (button != null) {
                button.setEnabled(false);
            }

            com.garratro.billet.commonlib.transport.retrofit.RetrofitClient.getInstance().getAccounts(listCallback);
        }
    }

    private static void saveAccounts(final List<Account> accounts) {
        App.getBoxStore().boxFor(Account.class).put(accounts);
    }

    /**
     * Of the three save helpers, only this one guards against the null list that a failed or
     * inactive load delivers.
     */
    private static void saveNfcTags(final List<NfcTag> tags) {
        if (tags != null) {
            App.getBoxStore().boxFor(NfcTag.class).put(tags);
        }
    }

    private static void saveSubscriptions(final List<SubscriptionStub> tickets) {
        App.getBoxStore().boxFor(SubscriptionStub.class).put(tickets);
    }

    // INTERNAL

    private ItemType defaultItemType() {
        // Start screen priority: first news, when this preference holds a value and the menu
        // contains a news item. Then tiles, when the tiles-at-start flag is set and that item
        // exists. Then the configured first menu item, and finally the panel's own first entry.
        if (!TextUtils.isEmpty(Prefs.getString("s14")) && navigationPanel.hasItem(ItemType.NEWS_LIST)) {
            // navigate to "News", if available in menu
            return ItemType.NEWS_LIST;
        }
        if (Prefs.getBoolean("tilesUseStart") && navigationPanel.hasItem(ItemType.TILES)) {
            // navigate to "Tiles", if preference set and available in menu
            return ItemType.TILES;
        }
        try {
            // The configured name must match an ItemType constant exactly. Any other string makes
            // valueOf throw IllegalArgumentException, and the panel's first item is used instead.
            return ItemType.valueOf(SettingsManager.getInstance().getMenuFirstItem());
        } catch (IllegalArgumentException e) {
            return navigationPanel.getFirstItem();
        }
    }

    private void loadNews() {
        final com.garratro.billet.commonlib.transport.retrofit.RetrofitClient.ApiCallback<Paged<NewsItemRaw>> listCallback =
                (paged, error) -> onNewsLoaded(paged, error);

        // The city id from settings takes priority; the value stored under s11 is used only when
        // that id is empty.
        String cityId = TextUtils.isEmpty(SettingsManager.getInstance().getCityServerId())
                ? Prefs.getString("s11") : SettingsManager.getInstance().getCityServerId();
        Long tagId;
        try {
            // A null id is turned into a string before parsing, so every failure ends in the
            // catch. A missing or non-numeric id leaves tagId null, and news is then requested
            // without a tag; a value of "7" gives 7.
            tagId = Long.parseLong(cityId == null ? "" : cityId);
        } catch (Exception e) {
            tagId = null;
        }

        com.garratro.billet.commonlib.transport.retrofit.RetrofitClient.getInstance().getNewsPaged(tagId, listCallback);
    }

    private void loadUserProfile() {
        final com.garratro.billet.commonlib.transport.retrofit.RetrofitClient.ApiCallback<UserProfile> profileCallback =
                (resp, error) -> onProfileLoaded(resp, error);

        // onProfileLoaded merges the result into the stored profile. Failures are ignored without
        // any message.
        com.garratro.billet.commonlib.transport.retrofit.RetrofitClient.getInstance().getUserProfile(profileCallback);
    }

    private void loadAccounts(final String progressMessage, final boolean silentMode,
            final Consumer<List<Account>> callback, final androidx.core.util.Predicate<com.garratro.billet.commonlib.data.dto.Account> filter,
            List<AccountRaw> data, com.garratro.billet.commonlib.transport.retrofit.AuthException error) {

        List<Account> result = null;
        // Only a response that passes checkResponse is converted. Otherwise the callback receives
        // null rather than an empty list, so callers must handle null.
        if (checkResponse(error, data, progressMessage, silentMode)) {
            result = new ArrayList<>();
            for (AccountRaw raw : data) {
                Account account = Account.fromRaw(raw);
                if (filter == null || filter.test(account)) {
                    result.add(account);
                }
            }
            // Sorted by Account's natural ordering after filtering.
            Collections.sort(result);
        }
        callback.accept(result);
    }

    private void loadTickets(final String progressMessage, final boolean silentMode,
            final Consumer<List<SubscriptionStub>> callback, final androidx.core.util.Predicate<SubscriptionStub> filter,
            List<TicketRaw> data, com.garratro.billet.commonlib.transport.retrofit.AuthException error) {

        // Uses the same gate as the other loaders, but tickets are kept in server order and not
        // sorted.
        if (!checkResponse(error, data, progressMessage, silentMode)) {
            callback.accept(null);
        } else {
            ArrayList<SubscriptionStub> result = new ArrayList<>();
            for (TicketRaw raw : data) {
                SubscriptionStub sub = SubscriptionStub.fromTicket(raw);
                if (filter == null || filter.test(sub)) {
                    result.add(sub);
                }
            }
            callback.accept(result);
        }
    }

    private void loadFares(final String progressMessage, final boolean silentMode,
               final Consumer<List<Fare>> callback, final androidx.core.util.Predicate<Fare> filter,
               List<SubscriptionRaw> data, com.garratro.billet.commonlib.transport.retrofit.AuthException error) {

        if (!checkResponse(error, data, progressMessage, silentMode)) {
            // Reports the error text itself when started, an error exists, the call was not
            // cancelled and is not silent. Being started implies being attached, so
            // requireContext cannot throw here.
            if (getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)
                    && error != null && !error.isCanceled() && !silentMode) {
                showError(error.toUserMessage(requireContext()));
            }
            callback.accept(null);
        } else {
            ArrayList<Fare> result = new ArrayList<>();
            for (SubscriptionRaw raw : data) {
                // Reaching this branch means checkResponse saw a Context, so requireContext is
                // satisfied. Fare.fromRaw may return null; such entries are skipped before the
                // filter, and the list is not sorted.
                Fare ticket = Fare.fromRaw(requireContext(), raw);
                if (ticket != null && (filter == null || filter.test(ticket))) {
                    result.add(ticket);
                }
            }
            callback.accept(result);
        }
    }

    private void loadEvents(final String progressMessage, final boolean silentMode,
            final Consumer<List<EventEntry>> callback, final androidx.core.util.Predicate<EventEntry> filter,
            Paged<EventEntryRaw> data, com.garratro.billet.commonlib.transport.retrofit.AuthException error) {

        List<EventEntry> result = null;
        // Besides failing checkResponse, a page with no content list also produces a null result.
        if (checkResponse(error, data, progressMessage, silentMode) && data != null && data.content != null) {
            result = new ArrayList<>();
            for (EventEntryRaw raw : data.content) {
                EventEntry event = EventEntry.fromRaw(raw);
                if (filter == null || filter.test(event)) {
                    result.add(event);
                }
            }
            Collections.sort(result);
        }
        callback.accept(result);
    }

    private void loadNfcTags(final String progressMessage, final boolean silentMode,
            final Consumer<List<NfcTag>> callback, final androidx.core.util.Predicate<NfcTag> filter,
            List<TagRaw> data, com.garratro.billet.commonlib.transport.retrofit.AuthException error) {

        List<NfcTag> result = null;
        // Raw tags that NfcTag.fromRaw turns into null are dropped before filtering, and the
        // remaining tags are sorted.
        if (checkResponse(error, data, progressMessage, silentMode)) {
            result = new ArrayList<>();
            for (TagRaw raw : data) {
                NfcTag tag = NfcTag.fromRaw(raw);
                if (tag != null) {
                    if (filter == null || filter.test(tag)) {
                        result.add(tag);
                    }
                }
            }
            Collections.sort(result);
        }
        callback.accept(result);
    }

    private void onNewsLoaded(final Paged<NewsItemRaw> data, final com.garratro.billet.commonlib.transport.retrofit.AuthException error) {
        // Responses that arrive after detach are discarded.
        if (getContext() == null) {
            return;
        }
        if (error == null && data != null && data.content != null) {
            ReadStore readStore = new ReadStore(getContext());
            boolean has = false;
            for (NewsItemRaw itemRaw : data.content) {
                // The flag is reassigned for each item, but the loop stops at the first unread
                // one. It therefore ends true exactly when at least one item is unread, and an
                // empty page leaves it false.
                has = !readStore.isRead(itemRaw.id);
                if (has)
                    break;
            }
            if (has) {
                // Unread news reveals the news menu item and sets the red-dot preference. Nothing
                // here clears either of them when everything has been read.
                setItemVisible(ItemType.NEWS_LIST, true);
                Prefs.putBoolean("tmpNewsRedDot", true);
            }
        }
    }

    private void onProfileLoaded(final UserProfile data, final com.garratro.billet.commonlib.transport.retrofit.AuthException error) {
        // Requires both attachment and a created view, since navigationPanel is only set in
        // onCreateView.
        if (error == null && data != null && getContext() != null && navigationPanel != null) {
            UserProfile.mergeWithStored(data);
            navigationPanel.setUserProfile(data);
        }
    }

    private void onBalanceLoaded(final @Nullable ImageButtonColor button,
            final LandbankBalanceResponse response, final com.garratro.billet.commonlib.transport.retrofit.AuthException error) {
        if (getContext() == null) {
            return;
        }
        if (button != null) {
            button.setEnabled(true);
        }

        String currencyCode = SettingsManager.getInstance().getCurrencyCode();
        // The defaults are the configured currency and the last cached balance, so a failed
        // request shows the previous value again.
        int balance = Prefs.getInt("lastTotalBalance");
        // Success requires no error, an empty error message and a description of exactly Success.
        // Only then are the currency and balance taken from the response and the new balance
        // cached.
        if (error == null && response != null && TextUtils.isEmpty(response.errorMessage)
                && "Success".equals(response.responseCodeDescription)) {
            currencyCode = response.currency;
            balance = response.balance;

            Prefs.putInt("lastTotalBalance", balance);
        }

        // The integer balance is converted to major units through CurrencyFormat for the chosen
        // code, printed with that currency's fraction digits, and prefixed by the code and a
        // space.
        final CurrencyFormat currencyStyle = CurrencyFormat.of(currencyCode);
        if (navigationPanel != null) {
            navigationPanel.setBalance(currencyCode + " "
                    + DateFormatter.formatDecimal(currencyStyle.toMajorUnits(balance), currencyStyle.getFractionDigits()));
        }
    }

    private void onAccountsBalanceLoaded(final @Nullable ImageButtonColor button,
            final List<AccountRaw> balance, final com.garratro.billet.commonlib.transport.retrofit.AuthException error) {
        if (getContext() == null) {
            return;
        }
        if (button != null) {
            button.setEnabled(true);
        }

        // Only the first account in the list supplies the displayed text. An error or an empty
        // list leaves the previous balance text unchanged.
        if (error == null && balance != null && balance.size() > 0) {
            Account account = Account.fromRaw(balance.get(0));
            navigationPanel.setBalance(account.getBalanceText());
            // That same account is also stored in the box.
            App.getBoxStore().boxFor(Account.class).put(account);
        }
    }

    /**
     * Static, so the token listener captures only the resolved id and no fragment reference. Empty
     * tokens are logged and dropped before any request is made.
     */
    private static void uploadFcmToken(final Long defaultId, final String fcmToken) {
        if (TextUtils.isEmpty(fcmToken)) {
            ViewUtils.debugPrint("----- RECEIVED EMPTY FCM TOKEN");
            return;
        }

        final String deviceId = Prefs.getDeviceInfo().getDeviceId();
        ViewUtils.debugPrint("----- UPLOAD FCM TOKEN for device: " + deviceId);

        // The final argument is null, so the outcome of the registration is not observed here.
        com.garratro.billet.commonlib.transport.retrofit.RetrofitClient.getInstance()
                .registerFcmToken(fcmToken, deviceId, defaultId, null);
    }

    private void registerFcmToken() {
        // Resolves the city id in the same way as loadNews: the settings value first, then the
        // stored fallback.
        String cityId = TextUtils.isEmpty(SettingsManager.getInstance().getCityServerId())
                ? Prefs.getString("s11") : SettingsManager.getInstance().getCityServerId();
        Long tagId = null;
        try {
            tagId = Long.parseLong(cityId == null ? "" : cityId);
        } catch (Exception e) {
            // no valid city id: the token is uploaded without it
        }
        // A final copy is needed because tagId is reassigned, and lambdas can only capture
        // effectively final locals.
        final Long defaultId = tagId;

        // Token retrieval is asynchronous and only the success path is handled, so a failed
        // retrieval uploads nothing.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> uploadFcmToken(defaultId, token));
    }

    /**
     * The shared gate for every list load. It returns true only when the fragment is started and
     * attached, there is no error and the data is non-null. An inactive fragment gets false with
     * no message; canceled errors are never shown; silentMode suppresses both error text and the
     * generic server error for a null body.
     */
    private boolean checkResponse(final com.garratro.billet.commonlib.transport.retrofit.AuthException error,
            @Nullable final Object data, final String progressMessage,
            final boolean silentMode) {
        // finish loading started with a progress message
        if (progressMessage != null && getContext() != null) {
            showLoading(null);
        }

        // Checks STARTED rather than RESUMED, so responses that arrive while the screen is visible
        // but paused are still applied.
        final boolean active = getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)
                && getContext() != null;
        if (!active) {
            return false;
        }

        if (error != null) {
            // report error, if not canceled explicitly
            if ( !error.isCanceled() && !silentMode) {
                showError(error.toUserMessage(getContext()));
            }
        } else if (data == null) {
            if (!silentMode) {
                showError(R.string.err_server_neutral);
            }
        } else {
            return true;
        }

        return false;
    }

    protected void replaceFragment(final Fragment fragment, final boolean addBackstack) {
        // Every switch is recorded through AuditEvent with the fragment's full class name.
        AuditEvent.add("log", "FragmentMain.replaceCurrentFragment: " + fragment.getClass().getName());
        ViewUtils.debugPrint("REPLACE TO FRAGMENT: " + fragment.getClass().getSimpleName());
        // The actual switch is deferred through ViewUtils.runOnMainThread. currentFragment changes
        // only inside showPrimary, not in this method.
        ViewUtils.runOnMainThread(() -> showPrimary(fragment, addBackstack));
    }

    private void showPrimary(@NonNull final Fragment fragment, final boolean remember) {

        // currentFragment is assigned before the transaction is issued, so instanceof checks see
        // the new screen straight away.
        this.currentFragment = fragment;
        // The host's loading helper is reset on every screen switch, so loading state does not
        // carry over from the previous screen.
        if ( getLoadingHelper() != null ) {
            getLoadingHelper().reset();
        }

        final FragmentManager fm = getChildFragmentManager();
        // When remember is true, setFragment is used; otherwise replaceFragment is called with
        // true. Callers pass their addBackstack flag as remember.
        if (remember) {
            CustomFragmentContainerRelative.setFragment(R.id.fragment_container, fm, currentFragment);
        } else {
            CustomFragmentContainerRelative.replaceFragment(R.id.fragment_container, fm, currentFragment, true);
        }
    }

    @Override
    public String toString() {
        // Returns the simple class name, the same form used in the debug lines.
        return getClass().getSimpleName();
    }
}
