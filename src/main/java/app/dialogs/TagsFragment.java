/*
 * Shows the user's stored tags (transport, virtual and bank cards) as a horizontal list, with the
 * selected tag's recent events below, and routes every tag action, add-menu entry and dialog
 * result through this one fragment. When the view state is restored it fetches accounts and then
 * tags, replaces both local ObjectBox boxes, and rebuilds the list from the local store. Selecting
 * a tag shows its cached events at once and then refreshes them from the server. Payment flows
 * (NFC token, QR code, pay code, QR scan) ask the server for data and show it in payment panels
 * that are inflated lazily. Server callbacks check that the fragment still has a context, or is at
 * least started, before touching views, and reach the hosting screen only through the host set in
 * onAttach.
 */
package app.dialogs;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.util.Consumer;
import androidx.core.util.Predicate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.accounts.AccountStore;
import app.dashboard.CardEditDialog;
import app.dashboard.EventQrDialog;
import app.dashboard.FareMarketDialog;
import app.dashboard.NfcCardDialog;
import app.dashboard.QrScanDialog;
import app.dashboard.TopUpCardDialog;
import app.dashboard.VictoriaWebDialog;
import app.network.ResultCallback;
import app.network.ServerApi;
import app.network.UserError;
import app.nfc.TopUpHelper;
import app.payment.PayCodeDialog;
import app.payment.PayQrDialog;
import app.trip.HostCallback;
import app.trip.NfcReadCallback;
import app.trip.NfcTagDialog;
import app.trip.TicketScreenView;
import app.ui.adapter.EventAdapter;
import app.ui.adapter.NfcTagAdapter;
import app.ui.adapter.SpacingDecoration;

import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.clientv2.control.NfcTokenView;
import com.garratro.billet.clientv2.control.QrCodeView;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.AlertDialogFragment;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.ChoiceDialogFragment;
import com.garratro.billet.commonlib.InputDialogFragment;
import com.garratro.billet.commonlib.InputDialogFragment2;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.common.AccountRaw;
import com.garratro.billet.commonlib.data.common.QrResponse;
import com.garratro.billet.commonlib.data.common.SubscriptionRaw;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.common.TicketRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.EventEntryEntityInfo;
import com.garratro.billet.commonlib.data.dto.EventEntryRaw;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.LinkFareTag;
import com.garratro.billet.commonlib.data.dto.LinkFareTagEntityInfo;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;
import com.garratro.billet.commonlib.data.dto.Ticket;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.Pair;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.saptco.android.afct.R;

import debt.DebtDialogFragment;

import hints.FragmentNavigator;
import hints.TutorialHints;

import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

import currency.CurrencyFormat;
import prefs.Prefs;

import qr.QrPayload;

import app.topup.TopUpListener;

import topup.TopupDialog;

import trips.EventDetailsDialog;

/**
 * Implements many dialog listener interfaces so that child dialogs shown through
 * getChildFragmentManager can report back here. Several of these callbacks have empty bodies and
 * ignore the event.
 */
public class TagsFragment extends Fragment implements NfcTagAdapter.NfcTagListener, NfcReadCallback, NfcTagEditDialog.OnTagSavedListener, AddTagDialog.AddTagListener, CardEditDialog.OnCardSavedListener, NfcCardDialog.CardDialogListener, AddVirtualCardDialog.CardListener, EventAdapter.EventListener, HostCallback, InputDialogFragment2.InputDialogListener, QrScanDialog.QrScanListener, PayCodeDialog.PayCodeListener, PayQrDialog.PayQrListener, ChoiceDialogFragment.ChoiceListener, InputDialogFragment.InputListener, VictoriaWebDialog.PaymentResultListener, TopupDialog.TopupDialogListener, FareMarketDialog.FareMarketListener, DebtDialogFragment.DebtListener, EventDetailsDialog.FromDialogEventDetails, TopUpCardDialog.TopUpListener, TopUpListener.Callback, AlertDialogFragment.AlertListener, EventQrDialog.ScreenStateListener {
    /**
     * Item ids of the add menu, used by showAddMenu and onAddMenuAction.
     */
    private final int MENU_ID_ADD_BANK = 5;
    private final int MENU_ID_ADD_SCAN_QR = 6;
    private final int MENU_ID_ADD_TRANSPORT = 2;
    private final int MENU_ID_ADD_TRANSPORT_OLD = 3;
    private final int MENU_ID_ADD_VIRTUAL = 1;
    private final int MENU_ID_ADD_VIRTUAL_CARD = 7;
    private final int MENU_ID_CHECK_BALANCE = 4;
    private final int MENU_ID_MOJA_TOPUP = 9;
    private final int MENU_ID_PAY_CODE = 8;
    /**
     * Add dialog opened by menu entries 2, 3 or 4. It is kept so that onTagRead can forward NFC
     * reads to it while it is visible. It is reset to null in onCreate.
     */
    private AddTagDialog activeFragment;
    /**
     * Either the activity or the parent fragment, whichever implements HostCallbacks. It is null
     * after onDetach, so late callbacks must check it before use.
     */
    private HostCallbacks host;
    private HeaderBar header;
    private SwipeRefreshLayout swipeRefresh;
    private View rootView;
    private ListView eventsList;
    private RecyclerView tagsRecycler;
    private NfcTagAdapter tagsAdapter;
    /**
     * Card dialog opened by addBankCard. While it is visible, onTagRead also forwards NFC reads to
     * it.
     */
    private NfcTagDialog secondaryFragment;
    private FloatingActionButton addFab;
    /**
     * Both payment panels stay null until inflatePaymentContainer inflates the payment stub, which
     * creates the two together. Callers queue that inflation before they hand data to either
     * panel.
     */
    private NfcTokenView nfcProgress = null;
    private QrCodeView qrProgress = null;
    /**
     * Id of the tag whose events are shown; 0 means nothing is selected. The refresh listener and
     * the server callbacks read it when they run, so their results apply to whatever is selected
     * at that moment.
     */
    private long selectedTagId = 0;
    /**
     * Prevents a second popup from opening while one is shown. The menu's dismiss listener clears
     * it.
     */
    private boolean menuOpen = false;
    /**
     * Chooses which dialog showQrFareSheet opens: TYPE_CODE gives PayCodeDialog and TYPE_SCAN
     * gives QrScanDialog. Menu entries 8 and 6 set it just before they call requestQrLocation.
     */
    private PaymentType paymentType = PaymentType.TYPE_CODE;

    /**
     * The arguments bundle is empty, because the fragment takes no parameters.
     */
    public static TagsFragment newInstance() {
        TagsFragment fragment = new TagsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns every stored tag whose isBankCard is true, in box order. The list is empty when
     * there are none and is never null.
     */
    public static List<NfcTag> getPaymentReadyTags() {
        List<NfcTag> tagsWithCards = new ArrayList<>();
        for (NfcTag tag : App.getBoxStore().boxFor(NfcTag.class).getAll()) {
            if (tag.isBankCard()) {
                tagsWithCards.add(tag);
            }
        }
        return tagsWithCards;
    }

    /**
     * Filters the stored tags using the QR-pay settings. Transport cards need
     * isAllowQrPayTransport, virtual cards need isAllowQrPayVirtual, and blocked tags pass only
     * when includeBlocked is true. It returns null rather than an empty list when both settings
     * are off, so callers must handle null. Example: transport allowed, virtual not,
     * includeBlocked false gives only the unblocked transport cards.
     */
    public static List<NfcTag> getQrPayTags(boolean includeBlocked) {
        List<NfcTag> availableTags = null;
        boolean allowTransport = SettingsManager.getInstance().isAllowQrPayTransport();
        boolean allowVirtual = SettingsManager.getInstance().isAllowQrPayVirtual();
        if (!allowTransport && !allowVirtual) {
            return null;
        }
        if (allowTransport || allowVirtual) {
            availableTags = new ArrayList<>();
            for (NfcTag tag : App.getBoxStore().boxFor(NfcTag.class).getAll()) {
                if ((tag.isTransportCard() && allowTransport && (includeBlocked || !tag.isBlocked())) || (tag.isVirtualCard() && allowVirtual && (includeBlocked || !tag.isBlocked()))) {
                    availableTags.add(tag);
                }
            }
        }
        return availableTags;
    }

    /**
     * Uses the same filter as getQrPayTags but checks the NFC-pay settings instead. It
     * first requires the stored "s7" preference to equal 2. If that fails, or both NFC settings
     * are off, it returns null.
     */
    public static List<NfcTag> getNfcPayTags(boolean includeBlocked) {
        List<NfcTag> availableTags = null;
        if (Prefs.getInt("s7") != 2) {
            return null;
        }
        boolean allowTransport = SettingsManager.getInstance().isAllowNfcPayTransport();
        boolean allowVirtual = SettingsManager.getInstance().isAllowNfcPayVirtual();
        if (!allowTransport && !allowVirtual) {
            return null;
        }
        if (allowTransport || allowVirtual) {
            availableTags = new ArrayList<>();
            for (NfcTag tag : App.getBoxStore().boxFor(NfcTag.class).getAll()) {
                if ((tag.isTransportCard() && allowTransport && (includeBlocked || !tag.isBlocked())) || (tag.isVirtualCard() && allowVirtual && (includeBlocked || !tag.isBlocked()))) {
                    availableTags.add(tag);
                }
            }
        }
        return availableTags;
    }

    /**
     * Returns a new list holding only the stored tags whose isVirtualCard is true.
     */
    public static List<NfcTag> getTagsWithCards() {
        return App.getBoxStore().boxFor(NfcTag.class).getAll().stream().filter(NfcTag::isVirtualCard).collect(Collectors.toList());
    }

    public enum PaymentType {
        TYPE_CODE,
        TYPE_SCAN
    }

    /**
     * The host contract: everything in TicketScreenView, plus the banner setter that
     * onPaymentConfirmed uses.
     */
    public interface HostCallbacks extends TicketScreenView {
        void setBannerMessage(String str);
    }

    /**
     * Unchecked cast. It throws ClassCastException if the fragment is attached to any other
     * activity type.
     */
    @Override
    public ActivityMain getActivity2() {
        return (ActivityMain) getActivity();
    }

    @Override
    public void onAttach(Context context) {
        Object parent;
        super.onAttach(context);
        if (context instanceof HostCallbacks) {
            parent = context;
        } else if (getParentFragment() instanceof HostCallbacks) {
            parent = getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + HostCallbacks.class.getSimpleName() + " implementation.");
        }
        this.host = (HostCallbacks) parent;
        AppUtils.debugPrint("----- ON ATTACH");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.debugPrint("----- ON CREATE");
        // Starts with no add dialog open, so onTagRead forwards nothing until a menu entry sets
        // one.
        this.activeFragment = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.debugPrint("----- ON CREATE VIEW");
        this.rootView = inflater.inflate(R.layout.fragment_tags, container, false);
        // The header's menu button opens the navigation drawer through the host.
        this.header = new HeaderBar(this.rootView.findViewById(R.id.header_inner), getString(R.string.drawer_menu_mytags_title), new Runnable() {
            public final void run() {
                TagsFragment.this.host.openDrawer();
            }
        });
        this.tagsRecycler = this.rootView.findViewById(R.id.ac_main_tags_list);
        this.tagsRecycler.setItemViewCacheSize(20);
        // Tags scroll horizontally. Events are shown in a separate ListView below them.
        LinearLayoutManager mgr = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        this.tagsRecycler.setLayoutManager(mgr);
        this.tagsRecycler.addItemDecoration(new SpacingDecoration(getContext()));
        PagerSnapHelper dragHelper = new PagerSnapHelper();
        dragHelper.attachToRecyclerView(this.tagsRecycler);
        this.eventsList = this.rootView.findViewById(R.id.ac_main_tag_events);
        this.swipeRefresh = this.rootView.findViewById(R.id.f_tags_swipe_holder);
        this.swipeRefresh.setColorSchemeColors(SettingsManager.getInstance().getAccentColor());
        // Pull-to-refresh calls reloadTagEvents through refreshListener. That reloads only the
        // selected tag's events and account, not the tag list.
        this.swipeRefresh.setOnRefreshListener(this.refreshListener);
        // The spinner starts on. It is turned off by the event or account callbacks, by
        // reloadTagEvents when nothing is selected, by a selection change, or by onDetach.
        this.swipeRefresh.setRefreshing(true);
        return this.rootView;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public void onDetach() {
        // Clears host so that callbacks arriving later skip their guarded host calls. It also
        // stops the spinner and destroys the NFC panel if it was inflated.
        super.onDetach();
        AppUtils.debugPrint("----- ON DETACH");
        this.host = null;
        if (this.swipeRefresh != null && this.swipeRefresh.isRefreshing()) {
            this.swipeRefresh.setRefreshing(false);
        }
        if (this.nfcProgress != null) {
            this.nfcProgress.destroy();
        }
    }

    @Override
    public void onPause() {
        AppUtils.debugPrint("----- ON PAUSE");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the one hasLocationPermission uses. A denial (first result not
        // PERMISSION_GRANTED) shows an error. A grant continues the QR flow with the
        // last known coordinates. An empty results array, delivered when the request is cancelled,
        // does nothing.
        if (requestCode == 1) {
            if (grantResults.length != 0) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showError(getString(R.string.err_location_not_granted_qr));
                    return;
                }
                Pair<Double, Double> coordinates = getLastKnownCoordinates();
                showQrFareSheet(coordinates.first.doubleValue(), coordinates.second.doubleValue());
            }
        }
    }

    @Override
    public void onResume() {
        AppUtils.debugPrint("----- ON RESUME");
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        AppUtils.debugPrint("----- ON STOP");
        // When the screen stops, a running QR panel is stopped. The NFC panel is only switched
        // back to looping mode.
        if (this.nfcProgress != null) {
            this.nfcProgress.setLooping(true);
        }
        if (this.qrProgress != null && this.qrProgress.isRunning()) {
            this.qrProgress.stop();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Start-up work is staggered on the main thread: the keyboard is hidden now, the server
        // load starts after 350 ms, and the add button is set up after 400 ms.
        super.onViewStateRestored(savedInstanceState);
        AppUtils.debugPrint("----- ON VIEW STATE RESTORED");
        AppUtils.runOnMainThread(new Runnable() {
            public final void run() {
                TagsFragment.this.setupInitialLayout();
            }
        });
        AppUtils.postDelayedOnMain(new Runnable() {
            public final void run() {
                TagsFragment.this.loadTagsFromServer();
            }
        }, 350);
        AppUtils.postDelayedOnMain(new Runnable() {
            public final void run() {
                TagsFragment.this.updateAddFab();
            }
        }, 400);
    }

    private void setupInitialLayout() {
        AppUtils.hideKeyboard(this.rootView);
    }

    // Accounts are loaded first, tags afterwards.
    private void loadTagsFromServer() {
        // The tags callback is built first and handed to the accounts callback. This is what
        // chains the two requests, because getTags is only issued from onAccountsListLoaded.
        RetrofitClient.ApiCallback<List<TagRaw>> tagsCallback = (res, ae) -> onTagsLoaded(res, ae);
        RetrofitClient.ApiCallback<List<AccountRaw>> accountsCallback = (res, ae) -> onAccountsListLoaded(tagsCallback, res, ae);
        RetrofitClient.getInstance().getAccounts(accountsCallback);
    }

    /**
     * On success, accounts are converted, sorted, and replace the whole Account box in one
     * transaction, and then tags are requested. A null result without an exception counts as a
     * failure. On failure, if accounts are required, an error is shown and only the cached tags
     * are displayed, without asking the server for tags. If accounts are optional, the tag request
     * goes ahead anyway.
     */
    private void onAccountsListLoaded(RetrofitClient.ApiCallback<List<TagRaw>> tagsCallback, List<AccountRaw> res, AuthException ae) {
        // Returns silently if the fragment was detached while the request was running.
        if (getContext() == null) {
            return;
        }
        if (ae == null && res != null) {
            List<Account> accounts = new ArrayList<>();
            for (AccountRaw raw : res) {
                accounts.add(Account.fromRaw(raw));
            }
            Collections.sort(accounts);
            App.getBoxStore().runInTx(() -> storeAccounts(accounts));
            RetrofitClient.getInstance().getTags(tagsCallback);
            return;
        }
        if (!SettingsManager.getInstance().isAccountsOptional()) {
            showError(ae != null ? ae.toUserMessage(getContext()) : getString(R.string.err_server_neutral));
            AppUtils.postDelayedOnMain(() -> showLocalTagsLog(), 100);
        } else {
            RetrofitClient.getInstance().getTags(tagsCallback);
        }
    }

    /**
     * A replace-all: removeAll followed by put. Callers run it inside runInTx so that both steps
     * commit together, and accounts deleted on the server disappear locally.
     */
    private static void storeAccounts(List<Account> accounts) {
        App.getBoxStore().boxFor(Account.class).removeAll();
        App.getBoxStore().boxFor(Account.class).put(accounts);
    }

    private void hideNoTagsLabels() {
        // Acts only once an adapter exists, that is, after loadLocalTags has run.
        if (this.tagsAdapter != null && getContext() != null) {
            setNoTagsVisible(false);
        }
    }

    /**
     * Pull-to-refresh handler. With no selection (id 0), or a tag missing from the local box, it
     * just stops the spinner. Otherwise it requests up to 50 events of all known types for the tag
     * and, if the tag has an account id above 0, that account's detail. Those callbacks stop the
     * spinner.
     */
    private void reloadTagEvents() {
        if (this.swipeRefresh == null) {
            return;
        }
        if (this.selectedTagId == 0) {
            this.swipeRefresh.setRefreshing(false);
            return;
        }
        NfcTag tag = App.getBoxStore().boxFor(NfcTag.class).get(this.selectedTagId);
        if (tag != null) {
            RetrofitClient.getInstance().getEventsPaged(null, Arrays.asList(EventEntry.getEventTypes()), Collections.singletonList(tag.getId()), 50, this.eventsCallback);
            if (tag.getAccountId() > 0) {
                RetrofitClient.getInstance().getAccountDetail(tag.getAccountId(), this.accountCallback);
            }
        } else {
            this.swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Whatever the outcome, the banner is cleared after 50 ms and the cached tags are shown after
     * 100 ms, so the list is rebuilt from the local box even when the server fails. On success the
     * parsed tags replace the whole NfcTag box here, synchronously inside runInTx, while the
     * rebuild waits for its delay. Tags that NfcTag.fromRaw cannot convert (null) are dropped.
     */
    private void onTagsLoaded(List<TagRaw> res, AuthException ae) {
        if (getContext() != null) {
            AppUtils.postDelayedOnMain(new Runnable() {
                public final void run() {
                    TagsFragment.this.clearBanner();
                }
            }, 50);
            AppUtils.postDelayedOnMain(new Runnable() {
                public final void run() {
                    TagsFragment.this.showLocalTagsLog();
                }
            }, 100);
            String message = null;
            if (ae != null) {
                message = ae.toUserMessage(getContext());
            } else if (res != null) {
                List<NfcTag> tags = new ArrayList<>();
                for (TagRaw raw : res) {
                    NfcTag tag = NfcTag.fromRaw(raw);
                    if (tag != null) {
                        tags.add(tag);
                    }
                }
                Collections.sort(tags);
                App.getBoxStore().runInTx(() -> storeTags(tags));
            } else {
                message = getString(R.string.err_server_neutral);
            }
            if (message != null) {
                showError(message);
            }
        }
    }

    /**
     * The same replace-all as storeAccounts, applied to tags. Tags that are no longer on the
     * server are removed locally.
     */
    private static void storeTags(List<NfcTag> tags) {
        App.getBoxStore().boxFor(NfcTag.class).removeAll();
        App.getBoxStore().boxFor(NfcTag.class).put(tags);
    }

    private void showLocalTagsLog() {
        AppUtils.debugPrint("----- SHOW LOCAL TAGS");
        // Rebuilds the list through runOnMainThread, so this method can be reached from a network
        // callback.
        AppUtils.runOnMainThread(new Runnable() {
            public final void run() {
                TagsFragment.this.loadLocalTags();
            }
        });
    }

    /**
     * Builds a new adapter from all stored tags ordered by name rather than updating the old one.
     * Adapter scrolling is turned on only when NFC pay for transport or virtual cards is allowed
     * and "s7" equals 2, the same gate as getNfcPayTags. It then updates the swipe and
     * empty-state views, checks for open authorizations after 100 ms, and starts the tutorial
     * hints after 500 ms.
     */
    private void loadLocalTags() {
        if (getContext() != null) {
            List<NfcTag> localTags = App.getBoxStore().boxFor(NfcTag.class).query().order(NfcTagEntityInfo.nameProperty).build().find();
            this.tagsAdapter = new NfcTagAdapter(this, new ArrayList<>(localTags));
            this.tagsAdapter.setHasStableIds(true);
            this.tagsRecycler.setAdapter(this.tagsAdapter);
            boolean scroll = false;
            if ((SettingsManager.getInstance().isAllowNfcPayTransport() || SettingsManager.getInstance().isAllowNfcPayVirtual()) && Prefs.getInt("s7") == 2) {
                scroll = true;
            }
            if (scroll && this.tagsAdapter != null && this.tagsRecycler != null) {
                this.tagsAdapter.setScrolling(true, this.tagsRecycler);
            }
            AppUtils.runOnMainThread(new Runnable() {
                public final void run() {
                    TagsFragment.this.updateSwipeEnabled(localTags);
                }
            });
            // The empty-state labels appear only when the local box holds no tags.
            setNoTagsVisible(localTags.size() == 0);
            this.eventsList.postDelayed(new Runnable() {
                public final void run() {
                    TagsFragment.this.loadOpenAuthorizations();
                }
            }, 100);
            this.eventsList.postDelayed(new Runnable() {
                public final void run() {
                    TagsFragment.this.showTutorial();
                }
            }, 500);
        }
    }

    /**
     * With no tags there is no selection for reloadTagEvents to reload, so pull-to-refresh is
     * disabled.
     */
    private void updateSwipeEnabled(List<NfcTag> tags) {
        this.swipeRefresh.setEnabled(tags.size() > 0);
    }

    private void stopSwipeRefresh() {
        this.swipeRefresh.setRefreshing(false);
    }

    /**
     * Hides with INVISIBLE rather than GONE, so the labels keep their space in the layout. Both
     * labels must exist, or nothing changes.
     */
    private void setNoTagsVisible(boolean isVisible) {
        View view = this.rootView;
        if (view != null) {
            TextView upper = view.findViewById(R.id.f_tags_label_no_tags_upper);
            TextView lower = this.rootView.findViewById(R.id.f_tags_label_no_tags_lower);
            if (upper != null && lower != null) {
                int visibility = View.INVISIBLE;
                if (isVisible) {
                    visibility = View.VISIBLE;
                }
                AppUtils.fadeToVisibility(upper, visibility);
                AppUtils.fadeToVisibility(lower, visibility);
            }
        }
    }

    private void clearSelectedTag() {
        onSelectionChanged(null);
    }

    private void clearBanner() {
        if (this.host != null) {
            this.host.showBanner(null);
        }
    }

    /**
     * Kept in a field so that every account-detail request from reloadTagEvents shares the same
     * handler.
     */
    private final RetrofitClient.ApiCallback<AccountRaw> accountCallback = (raw, ae) -> onAccountsLoaded(raw, ae);

    /**
     * Handles one account's detail and is ignored unless the fragment is at least STARTED and
     * attached. It stops the spinner, stores the account, and asks the adapter to redraw the
     * selected tag so the tag picks up the new account data. Errors and a null body are shown to
     * the user.
     */
    private void onAccountsLoaded(AccountRaw raw, AuthException ae) {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && getContext() != null) {
            if (this.swipeRefresh != null && this.swipeRefresh.isRefreshing()) {
                AppUtils.runOnMainThread(new Runnable() {
                    public final void run() {
                        TagsFragment.this.stopSwipeRefresh();
                    }
                });
            }
            String message = null;
            if (ae != null) {
                message = ae.toUserMessage(getContext());
            } else if (raw != null) {
                Account account = Account.fromRaw(raw);
                App.getBoxStore().boxFor(Account.class).put(account);
                // Uses the selection at the time the response arrives, which may differ from the
                // tag the request was made for.
                NfcTag selected = App.getBoxStore().boxFor(NfcTag.class).get(this.selectedTagId);
                if (selected != null && this.tagsAdapter != null) {
                    this.tagsAdapter.replaceTagAsync(selected);
                    return;
                }
                return;
            } else {
                message = getString(R.string.err_server_neutral);
            }
            if (message != null) {
                showError(message);
            }
        }
    }

    /**
     * Shared handler for the paged event requests from reloadTagEvents and onSelectionChanged.
     */
    private final RetrofitClient.ApiCallback<Paged<EventEntryRaw>> eventsCallback = (res, ae) -> onEventsLoaded(res, ae);

    /**
     * Uses the same lifecycle gate as onAccountsLoaded. Fetched events are added to the EventEntry
     * box without removing older ones. The list is then rebuilt from the box for the tag selected
     * now, so the view always comes from local data, not straight from the response. A null page
     * or null content counts as a server error.
     */
    private void onEventsLoaded(Paged<EventEntryRaw> res, AuthException ae) {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && getContext() != null) {
            if (!(this.swipeRefresh == null || !this.swipeRefresh.isRefreshing())) {
                AppUtils.runOnMainThread(new Runnable() {
                    public final void run() {
                        TagsFragment.this.stopSwipeRefreshEvents();
                    }
                });
            }
            String message = null;
            if (ae != null) {
                message = ae.toUserMessage(getContext());
            } else if (res == null || res.content == null) {
                message = getString(R.string.err_server_neutral);
            } else {
                List<EventEntry> items = new ArrayList<>();
                for (EventEntryRaw entry : res.content) {
                    items.add(EventEntry.fromRaw(entry));
                }
                App.getBoxStore().boxFor(EventEntry.class).put(items);
                NfcTag selectedTag = null;
                if (this.selectedTagId > 0) {
                    selectedTag = App.getBoxStore().boxFor(NfcTag.class).get(this.selectedTagId);
                }
                if (selectedTag != null && this.tagsAdapter != null) {
                    loadTagEvents(selectedTag.getId());
                    return;
                }
                return;
            }
            if (message != null) {
                showError(message);
            }
        }
    }

    private void stopSwipeRefreshEvents() {
        this.swipeRefresh.setRefreshing(false);
    }

    /**
     * Kept as a field so that onPaymentResult and onTopUpSucceeded can call onRefresh directly.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> reloadTagEvents();

    @Override
    public void onMaxRetriesReached() {
        if (getContext() != null && this.host != null) {
            this.host.showErrorMessage(R.string.err_add_transport_card_blocked);
            if (this.host != null) {
                this.host.goBack();
            }
        }
    }

    private void addTagToAdapter(NfcTag tag) {
        if (this.tagsAdapter != null) {
            this.tagsAdapter.addTagAsync(tag);
        }
    }

    /**
     * The callbacks from here to onDebtsUnpaid ignore their events. validateInput returns
     * null for every value.
     */
    @Override
    public void onNoopAction() {
    }

    @Override
    public void onDialogDismissed() {
    }

    @Override
    public void onDialogReady(int type, AlertDialogFragment fragment) {
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onDialogDismissed(int type, boolean cancelled, boolean confirmed, Bundle data) {
    }

    @Override
    public String validateInput(int type, String value) {
        return null;
    }

    @Override
    public void onDebtsUnpaid() {
    }

    /**
     * Result of the NFC-tap request made in onTagNfcClick. It clears the loading banner first,
     * then either shows an error or passes the QR string to showQrMessage, which ends in the NFC
     * panel's setSource. An empty or missing qr counts as a server error.
     */
    private void onNfcQrResult(QrResponse res, AuthException ae) {
        String message;
        if (getContext() != null) {
            this.host.showBanner(null);
            if (ae != null) {
                message = ae.toUserMessage(getContext());
            } else if (res == null || TextUtils.isEmpty(res.qr)) {
                message = getString(R.string.err_server_neutral);
            } else {
                showQrMessage(res.qr);
                return;
            }
            showError(message);
        }
    }

    /**
     * Result of the QR-button request made in onTagQrClick. On success it reveals the
     * payment banner, queues inflation of the panels if they do not exist yet, and then queues
     * showQrCode. Both go through runOnMainThread in that order, so inflation is queued before the
     * QR panel is used.
     */
    private void onQrBannerResult(QrResponse res, AuthException ae) {
        String err = null;
        if (getContext() != null) {
            this.host.showBanner(null);
            if (ae != null) {
                err = ae.toUserMessage(getContext());
            } else if (res == null || TextUtils.isEmpty(res.qr)) {
                err = getString(R.string.err_server_neutral);
            } else {
                AppUtils.fadeToVisibility(this.rootView.findViewById(R.id.ac_main_tags_list_banner), View.VISIBLE);
                if (this.nfcProgress == null) {
                    AppUtils.runOnMainThread(new Runnable() {
                        public final void run() {
                            TagsFragment.this.inflatePaymentContainer();
                        }
                    });
                }
                AppUtils.runOnMainThread(new Runnable() {
                    public final void run() {
                        TagsFragment.this.showQrCode(res);
                    }
                });
                return;
            }
            if (err != null) {
                showError(err);
            }
        }
    }

    /**
     * Requires qrProgress to have been created by inflatePaymentContainer.
     */
    private void showQrCode(QrResponse res) {
        this.qrProgress.setSource(res.qr);
    }

    /**
     * Follows the same sequence as the success path of onQrBannerResult, but the text goes to the
     * NFC panel instead.
     */
    private void showQrErrorBanner(String message) {
        AppUtils.fadeToVisibility(this.rootView.findViewById(R.id.ac_main_tags_list_banner), View.VISIBLE);
        if (this.nfcProgress == null) {
            AppUtils.runOnMainThread(new Runnable() {
                public final void run() {
                    TagsFragment.this.inflatePaymentContainer();
                }
            });
        }
        AppUtils.runOnMainThread(new Runnable() {
            public final void run() {
                TagsFragment.this.showPaymentMessage(message);
            }
        });
    }

    private void showPaymentMessage(String message) {
        this.nfcProgress.setSource(message);
    }

    // The payment panels live in a view stub that is inflated on first use.
    private void inflatePaymentContainer() {
        // Returns when the fragment has no view. After the first inflation the id no longer finds
        // a ViewStub, so later calls create nothing and the existing panels stay in place.
        if (getView() == null) {
            return;
        }
        View container = getView().findViewById(R.id.f_tags_payment_container);
        if (container instanceof ViewStub) {
            // The QR panel is created with looping turned off.
            View inflated = ((ViewStub) container).inflate();
            this.nfcProgress = new NfcTokenView(inflated.findViewById(R.id.f_tags_nfc_container), this);
            (this.qrProgress = new QrCodeView(inflated.findViewById(R.id.f_tags_qr_container), this)).setLooping(false);
        }
    }

    @SuppressLint("MissingPermission")
    private Pair<Double, Double> getLastKnownCoordinates() {
        LocationManager lm = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        double lat = 0.0d;
        double lon = 0.0d;
        if (location != null) {
            lat = location.getLatitude();
        }
        if (location != null) {
            lon = location.getLongitude();
        }
        return Pair.of(Double.valueOf(lat), Double.valueOf(lon));
    }

    /**
     * Returns true when fine location is already granted. Otherwise it starts the system
     * permission request with code 1 and returns false, and the flow continues in
     * onRequestPermissionsResult.
     */
    private boolean hasLocationPermission() {
        if (ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        return false;
    }

    /**
     * Returns false when detached. When location services are off, it shows a dialog offering to
     * open the location settings and returns false. The QR flow then stops, and the user must
     * start it again after turning location on.
     */
    private boolean isLocationEnabled() {
        if (getContext() == null) {
            return false;
        }
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (LocationManagerCompat.isLocationEnabled(locationManager)) {
            return true;
        }
        String title = getString(R.string.dlg_enable_location_title);
        String message = getString(R.string.dlg_enable_location_message);
        String buttonText = getString(R.string.dlg_enable_location_btn);
        AppUtils.showConfirmDialog(getContext(), title, message, buttonText, android.R.drawable.ic_dialog_alert, new Runnable() {
            public final void run() {
                TagsFragment.this.openLocationSettings();
            }
        }, null);
        return false;
    }

    private void openLocationSettings() {
        getContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @SuppressLint("MissingPermission")
    private void showQrFareSheet(final double latitude, final double longitude) {
        DialogFragment dialog;
        Class<?> cls;
        FragmentManager manager;
        if (this.paymentType == PaymentType.TYPE_CODE) {
            dialog = PayCodeDialog.newInstance(null, latitude, longitude);
            manager = getChildFragmentManager();
            cls = PayCodeDialog.class;
        } else {
            dialog = QrScanDialog.newInstance(latitude, longitude);
            manager = getChildFragmentManager();
            cls = QrScanDialog.class;
        }
        dialog.show(manager, cls.getSimpleName());
    }

    /**
     * onNfcQrResult uses this for a successful QR string, not only for errors, and the text ends
     * up in the NFC panel.
     */
    private void showQrMessage(String message) {
        AppUtils.runOnMainThread(new Runnable() {
            public final void run() {
                TagsFragment.this.showQrErrorBanner(message);
            }
        });
    }

    // Stored choice: 0 = ask, 1 = without location, otherwise use the device location.
    private void requestQrLocation() {
        // Example: a stored 0 opens the three-button choice dialog with id 1 and the checkbox
        // unticked, and the answer arrives in onChoiceMade. A stored 1 opens the sheet at (0, 0).
        // Any other value tries the device location, which may stop at the enable-location dialog
        // or the permission request.
        int position = Prefs.getInt("qrPaymentLocationIndex");
        if (position == 0) {
            // The buttons are indexed 0 Cancel, 1 No, 2 Yes, which are the positions onChoiceMade
            // checks.
            ChoiceDialogFragment.newInstance(1, getString(R.string.f_tags_qr_location_header), getString(R.string.f_tags_qr_location_message), getString(R.string.f_tags_qr_location_checkbox), false, new String[]{getString(R.string.btn_cancel), getString(R.string.btn_no), getString(R.string.btn_yes)}, 2).show(getChildFragmentManager(), ChoiceDialogFragment.class.getSimpleName());
        } else if (position == 1) {
            showQrFareSheet(0.0d, 0.0d);
        } else if (isLocationEnabled() && hasLocationPermission()) {
            Pair<Double, Double> coordinates = getLastKnownCoordinates();
            showQrFareSheet(coordinates.first.doubleValue(), coordinates.second.doubleValue());
        }
    }

    @Override
    public void onInputSkipped(int type, NfcTag tag) {
        // Skipping the block-comment dialog (type 5, opened by onTagBlock) still blocks the tag,
        // just without a comment.
        if (type == 5) {
            onInputConfirmed(type, tag, null);
        }
    }

    @Override
    public void onInputConfirmed(int type, final NfcTag tag, String value) {
        // Type 5 is the block-comment dialog from onTagBlock. It asks the server to block the tag
        // by its key hash with the entered comment, and onBlockResult marks the tag as
        // user-blocked locally on success. Other types are ignored.
        if (type == 5) {
            RetrofitClient.ApiCallback<Void> callback = (res, ae) -> onBlockResult(tag, res, ae);
            RetrofitClient.getInstance().setTagBlocked(tag.getKeyHash(), true, value, callback);
        }
    }

    @Override
    public void setLoading(boolean isLoading) {
        // Hides the payment banner: instantly when loading starts, with a fade when loading ends.
        // Both cases use INVISIBLE.
        if (getView() != null) {
            View loading = getView().findViewById(R.id.ac_main_tags_list_banner);
            if (loading != null) {
                if (isLoading) {
                    loading.setVisibility(View.INVISIBLE);
                } else {
                    AppUtils.fadeToVisibility(loading, View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onTagSaved2(NfcTag tag) {
        // Redraws an edited tag in place. Unlike onTagSaved, it shows no message.
        if (getContext() != null && this.tagsAdapter != null) {
            this.tagsAdapter.replaceTagAsync(tag);
        }
    }

    @Override
    public void onTagSaved(NfcTag tag) {
        // Adds a newly saved tag to the adapter and shows success, but only while attached and
        // with a host.
        if (getContext() != null) {
            if (this.host != null) {
                this.host.showSuccess(R.string.f_tags_save_success);
                if (this.tagsAdapter != null) {
                    this.tagsAdapter.addTagAsync(tag);
                }
            }
        }
    }

    @Override
    public void onTagInfoClick(long tagId) {
        // Shows an informational alert (id 1) and changes no data. Tag deletion itself starts in
        // onTagDelete.
        AlertDialogFragment.newInstance(1, getString(R.string.txt_header_tag_info), getString(R.string.txt_header_tag_text), getString(R.string.btn_close), true, false, null).show(getChildFragmentManager(), AlertDialogFragment.class.getCanonicalName());
    }

    @Override
    public void onKhalesOpened(int amount, final String khalesId, final long paymentId) {
        // Shows a banner and a progress indicator through the host before starting the online
        // top-up with the given id, amount and payment id.
        this.host.showBanner(getString(R.string.d_webview_khales_banner));
        this.host.showProgress();
        TopUpHelper.startOnlineTopUp(getActivity2(), khalesId, amount, paymentId, this.host);
    }

    @Override
    public void onTagPurchaseSubscription(long tagId) {
        // Opens the fare market dialog for the tag.
        FareMarketDialog.newInstance(tagId).show(getChildFragmentManager(), FareMarketDialog.class.getSimpleName());
    }

    @Override
    public void onCardSaved(NfcTag tag) {
        // Both steps are posted to the main thread, with the adapter update queued first. If no
        // adapter exists yet, the tag is not added and hideNoTagsLabels does nothing.
        AppUtils.runOnMainThread(new Runnable() {
            public final void run() {
                TagsFragment.this.addTagToAdapter(tag);
            }
        });
        AppUtils.runOnMainThread(new Runnable() {
            public final void run() {
                TagsFragment.this.hideNoTagsLabels();
            }
        });
    }

    @Override
    public void onEntrySelected(EventEntry entry) {
        // Formats the amount with the currency's unit and precision, announces the successful
        // payment, stores the entry locally and opens its QR dialog. onEntryPicked also leads
        // here.
        if (getContext() == null) {
            return;
        }
        CurrencyFormat format = CurrencyFormat.of(entry.getCurrencyCode());
        String amount = DateFormatter.formatDecimalWithUnit(entry.getAmount(), format.getUnit(), format.getPrecision());
        this.host.showMessage(getString(R.string.msg_payment_qr_success, amount));
        App.getBoxStore().boxFor(EventEntry.class).put(entry);
        EventQrDialog.newInstanceFromEntry(getContext(), entry.getEventId(), entry.parametersQr, getString(R.string.d_event_qr_show)).show(getChildFragmentManager(), EventQrDialog.class.getSimpleName());
    }

    @Override
    public void onDismissed(long tagId) {
    }

    @Override
    public void onCancelled(int code) {
    }

    @Override
    public void onPaymentResult(String error) {
        // A non-empty error is shown and nothing else happens. On success the spinner is turned on
        // and the refresh handler is called directly, because setRefreshing does not fire the
        // listener itself. The host then shows success.
        if (!TextUtils.isEmpty(error)) {
            showError(error);
            return;
        }
        this.swipeRefresh.setRefreshing(true);
        this.refreshListener.onRefresh();
        this.host.showSuccess(R.string.f_tags_tag_topped_msg);
    }

    @Override
    public void onDialogDismissed3() {
    }

    @Override
    public void onEntryPicked(EventEntry entry) {
        onEntrySelected(entry);
    }

    @Override
    public void onDismissed(boolean unpaid) {
    }

    @Override
    public void onTopUpSucceeded() {
        // Runs the same manual refresh as onPaymentResult, after the success message.
        this.host.showSuccess(R.string.msg_stt_topup_success);
        this.swipeRefresh.setRefreshing(true);
        this.refreshListener.onRefresh();
    }

    @Override
    public void onCancelled(int id, boolean checked) {
    }

    @Override
    public void onDialogDismissed2() {
    }

    @Override
    public void onCardSaved2(NfcTag tag) {
        // Redraws the saved card and hides the empty-state labels.
        if (getContext() != null && this.tagsAdapter != null) {
            this.tagsAdapter.replaceTagAsync(tag);
            setNoTagsVisible(false);
        }
    }

    @Override
    public void onEventCode(String scanResult) {
        // Shows the scanned value unchanged as an error message.
        showError(scanResult);
    }

    @Override
    public AccountStore getAccount() {
        return this.host.getAccount();
    }

    @Override
    public void onPaymentConfirmed(Account account, double amount) {
        // Stores the updated account and shows its balance both in the banner and in a message.
        App.getBoxStore().boxFor(Account.class).put(account);
        this.host.setBannerMessage(account.getBalanceString());
        this.host.showMessage("Current balance: " + account.getBalanceString());
    }

    @Override
    public void onTicketChosen(TicketRaw raw) {
        // The purchase date is set locally to the current time before the ticket is stored.
        Ticket ticket = Ticket.fromRaw(raw);
        ticket.setPurchaseDate(new Date());
        App.getBoxStore().boxFor(Ticket.class).put(ticket);
        this.host.showSuccess(R.string.msg_purchase_success);
    }

    @Override
    public void onCardSelected(NfcTag tag) {
        // When 3DS is required, the card is only stored locally and shown; it is not posted to the
        // server here. Otherwise it is posted, and onSaveTagResult handles the reply. The callback
        // is created in both cases but used only in the second.
        ResultCallback<String> tagCallback = (json, error) -> onSaveTagResult(json, error);
        if (SettingsManager.getInstance().isRequire3DS()) {
            App.getBoxStore().boxFor(NfcTag.class).put(tag);
            if (this.tagsAdapter != null) {
                this.tagsAdapter.addTagAsync(tag);
                setNoTagsVisible(false);
            }
        } else {
            ServerApi.postTag(tag, tagCallback);
        }
    }

    private void onSaveTagResult(String json, UserError error) {
        int message;
        // Error codes 4 and 9 get card-specific messages; other codes use the error's own message
        // resource. A non-empty JSON reply is parsed into a tag that is stored, added to the
        // adapter and announced. A parse failure or null tag is audit-logged and shown as a
        // network error, and so is an empty or null reply.
        if (getContext() != null) {
            if (error != null) {
                switch (error.getErrorCode()) {
                    case 4:
                        message = R.string.err_saving_card_4;
                        break;
                    case 9:
                        message = R.string.err_saving_card_9;
                        break;
                    default:
                        message = error.getMessageResId();
                        break;
                }
                showError(getString(message));
            } else if (!"".equals(json) && json != null) {
                try {
                    NfcTag tag = NfcTag.fromJson(new JSONObject(json));
                    if (tag != null) {
                        App.getBoxStore().boxFor(NfcTag.class).put(tag);
                        if (this.tagsAdapter != null) {
                            this.tagsAdapter.addTagAsync(tag);
                            setNoTagsVisible(false);
                        }
                        if (this.host != null) {
                            this.host.showSuccess(R.string.f_tags_save_success_card);
                            return;
                        }
                        return;
                    }
                    // Thrown so that a null parse result takes the same logging path as malformed
                    // JSON.
                    throw new JSONException("Cannot parse to NfcTag");
                } catch (JSONException e) {
                    AuditEvent.logError(e);
                    AppUtils.logException(e);
                    showError(getString(R.string.err_network));
                }
            } else {
                AuditEvent.logEvent("net", "EMPTY RESPONSE RECEIVED!");
                showError(getString(R.string.err_network));
            }
        }
    }

    @Override
    public void onQrScanned(String value, double latitude, double longitude) {
        Consumer<List<Fare>> onFaresReady;
        Predicate<Fare> predicate;
        // Parses the scanned text; text that cannot be parsed shows an "invalid QR" error. If the
        // QR has a service id, only QR fares for that service are kept, and the result goes to
        // PayQrDialog with the QR's account number. Otherwise every QR fare is kept, no account
        // number is sent, and the result goes to PayCodeDialog.
        QrPayload info = QrPayload.parse(value);
        if (info == null) {
            showError(getString(R.string.error_unexpected_server_response, "invalid QR"));
            return;
        }
        String accountNumber = null;
        if (info.fareId != null) {
            predicate = fare -> fareMatchesQr(info, fare);
            onFaresReady = fares -> onQrFareListResult(info, latitude, longitude, fares);
            accountNumber = info.alias;
        } else {
            predicate = Fare::isQrFare;
            onFaresReady = fares -> onQrFareListResultNoCard(info, latitude, longitude, fares);
        }
        requestFares(predicate, onFaresReady, accountNumber, info.qrId);
    }

    private static boolean fareMatchesQr(QrPayload payment, Fare fare) {
        // Needs a non-null fareId (the QR's service part), so it is used only on the branch that checked it. Example:
        // fareId 12 accepts a QR fare whose getServiceId() is 12 and rejects a non-QR fare with
        // the same id.
        return fare.isQrFare() && fare.getServiceId() == payment.fareId.longValue();
    }

    private void onQrFareListResult(QrPayload payment, double latitude, double longitude, List<Fare> fares) {
        // No fares gives the no-fare error. Fares that no funded tag can pay give insufficient
        // funds. Otherwise the fares are copied into PayQrDialog together with the QR's account
        // and QR numbers and the coordinates.
        if (fares != null) {
            String error = null;
            if (fares.size() == 0) {
                error = getString(R.string.error_no_qr_fare);
            } else if (!anyFareHasTags(fares)) {
                error = getString(R.string.err_insufficient_funds);
            } else {
                PayQrDialog.newInstance(new ArrayList<>(fares), payment.alias, payment.qrId, latitude, longitude).show(getChildFragmentManager(), PayQrDialog.class.getSimpleName());
                return;
            }
            showError(error);
        }
    }

    public static boolean anyFareHasTags(List<Fare> fares) {
        // Returns true as soon as one fare has at least one payable tag according to
        // findMatchingTags with forBankCard false, so bank cards also need a funded account here.
        // Example: fares of 5 and 50, with one account for which hasFunds accepts 5, return true
        // on the first fare.
        for (Fare fare : fares) {
            if (findMatchingTags(fare.getPrice(), fare.getCurrency(), false).size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the same checks as onQrFareListResult, but opens PayCodeDialog with the fares and the
     * QR number.
     */
    private void onQrFareListResultNoCard(QrPayload payment, double latitude, double longitude, List<Fare> fares) {
        if (fares != null) {
            String error = null;
            if (fares.size() == 0) {
                error = getString(R.string.error_no_qr_fare);
            } else if (!anyFareHasTags(fares)) {
                error = getString(R.string.err_insufficient_funds);
            } else {
                PayCodeDialog.newInstance(new PayCodeDialog.FareArgs(new ArrayList<>(fares), payment.qrId), latitude, longitude).show(getChildFragmentManager(), PayCodeDialog.class.getSimpleName());
                return;
            }
            showError(error);
        }
    }

    public void showError(String message) {
        // Drops the message silently when detached.
        if (this.host != null) {
            this.host.showError(message);
        }
    }

    @Override
    public void onEventSelected(long eventId) {
        // Opens the event screen through the host. The EventEntry overload below opens a details
        // dialog instead.
        this.host.openEvent(eventId);
    }

    @Override
    public void onTagTopUp(NfcTag tag) {
        // Passes the top-up request for this tag to TopUpHelper, together with this fragment and
        // the host.
        TopUpHelper.onTopUpRequested(this, this.host, tag);
    }

    @Override
    public void onEventSelected(EventEntry event) {
        EventDetailsDialog.newInstance(event.getEventId(), true).show(getChildFragmentManager(), EventDetailsDialog.class.getSimpleName());
    }

    @Override
    public void onScanDialogClosed(boolean cancelled) {
    }

    @Override
    public void setActive(boolean active) {
        this.host.setActive(active);
    }

    @Override
    public void onChoiceMade(int id, int position, boolean checked) {
        // Only the location choice dialog (id 1) is handled. A ticked checkbox stores the chosen
        // position, so requestQrLocation skips the dialog next time; unticked stores 0, so the
        // dialog is asked again. Position 1 opens the sheet without location, position 2 applies
        // the same location checks as requestQrLocation, and 0 (Cancel) opens nothing. Example:
        // Yes with the box ticked stores 2.
        if (id == 1) {
            if (checked) {
                Prefs.putInt("qrPaymentLocationIndex", position);
            } else {
                Prefs.putInt("qrPaymentLocationIndex", 0);
            }
            if (position == 1) {
                showQrFareSheet(0.0d, 0.0d);
            } else if (position == 2 && isLocationEnabled() && hasLocationPermission()) {
                Pair<Double, Double> coordinates = getLastKnownCoordinates();
                showQrFareSheet(coordinates.first.doubleValue(), coordinates.second.doubleValue());
            }
        }
    }

    @Override
    public void onValueConfirmed(int type, double value) {
        // Dispatches the amount by dialog type: 2, 5 and 3 go to their TopUpHelper starters. Type
        // 4 starts the online top-up with the amount rounded to a whole number and the stored "s1"
        // value; for example, 12.5 rounds to 13. Other types are ignored.
        if (type == 2) {
            TopUpHelper.startVictoriaTopUp(this, this.host, value);
        } else if (type == 5) {
            TopUpHelper.startCardTopUp(this, this.host, value);
        } else if (type == 3) {
            TopUpHelper.startMpesaTopUp(this, this.host, value);
        } else if (type == 4) {
            TopUpHelper.startOnlineTopUp(getActivity2(), null, (int) Math.round(value), Prefs.getLong("s1"), this.host);
        }
    }

    @Override
    public String validateValue(int type, double value) {
        // Returns an error message, or null for a valid amount. Zero and negative amounts are
        // rejected, and so is any amount above getMaxTopupAmount, whose formatted value appears in
        // the message. Example: with a limit of 500, 500 passes and 500.01 fails.
        if (value <= 0.0d) {
            return getString(R.string.ac_addcard_err_sum);
        }
        if (value > SettingsManager.getInstance().getMaxTopupAmount()) {
            CurrencyFormat format = CurrencyFormat.of(SettingsManager.getInstance().getCurrencyCode());
            return getString(R.string.err_topup_amount_over_limit, DateFormatter.formatDecimalWithUnit(SettingsManager.getInstance().getMaxTopupAmount(), format.getUnit(), format.getPrecision()));
        }
        return null;
    }

    @Override
    public void onTagSystemUnblock(final long tagId) {
        // Before anything else, checks the tag for debts by requesting up to 10 open AUTHORIZATION
        // events for it. onDebtCheckResult then picks the next dialog.
        RetrofitClient.ApiCallback<Paged<EventEntryRaw>> callback = (res, ae) -> onDebtCheckResult(tagId, res, ae);
        RetrofitClient.getInstance().getEventsPaged("OPEN", Collections.singletonList("AUTHORIZATION"), Collections.singletonList(Long.valueOf(tagId)), 10, callback);
    }

    // Open authorizations mean a debt; otherwise the tag can be removed from the stop list.
    private void onDebtCheckResult(final long tagId, Paged<EventEntryRaw> res, AuthException ae) {
        // Ignored unless the fragment is at least STARTED and attached. With one or more open
        // authorizations, the confirm button opens the debt dialog for this tag. With none, it
        // offers removal from the stop list. A null page or null content is shown as a server
        // error.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && getContext() != null) {
            if (ae != null) {
                showError(ae.toUserMessage(getContext()));
                return;
            }
            if (res != null && res.content != null) {
                final NfcTag tag = App.getBoxStore().boxFor(NfcTag.class).get(tagId);
                if (tag == null) {
                    return;
                }
                String title;
                String message;
                String buttonText;
                Runnable action;
                if (res.content.size() > 0) {
                    title = getString(R.string.f_tags_debt_card_title);
                    message = getString(R.string.f_tags_debt_card_msg, tag.getName());
                    buttonText = getString(R.string.btn_open);
                    action = () -> showDebtDialog(tagId);
                } else {
                    title = getString(R.string.f_tags_stoplist_remove_title);
                    message = getString(R.string.f_tags_stoplist_remove_msg, tag.getName());
                    buttonText = getString(R.string.btn_continue);
                    action = () -> onRemoveFromStoplist(tag);
                }
                AppUtils.showConfirmDialog(getContext(), title, message, buttonText, R.drawable.ic_help_thin_white_24, action, null);
                return;
            }
            showError(getString(R.string.err_server_neutral));
        }
    }

    private void showDebtDialog(long tagId) {
        DebtDialogFragment.newInstance(Long.valueOf(tagId)).show(getChildFragmentManager(), DebtDialogFragment.class.getSimpleName());
    }

    private void onRemoveFromStoplist(NfcTag tag) {
        removeTagFromStoplist(tag);
    }

    private void removeTagFromStoplist(final NfcTag tag) {
        // Removal goes through payDebt with the tag's key hash, and onStoplistRemoved reports the
        // outcome.
        RetrofitClient.ApiCallback<Void> callback = (res, ae) -> onStoplistRemoved(res, ae);
        RetrofitClient.getInstance().payDebt(tag.getKeyHash(), callback);
    }

    private void onStoplistRemoved(Void res, AuthException ae) {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && getContext() != null) {
            if (ae != null) {
                showError(ae.toUserMessage(getContext()));
            } else {
                this.host.showSuccess(R.string.f_tags_stoplist_remove_success);
            }
        }
    }

    /**
     * Common result handler for requestFares; it first clears the banner. An error with subCode 4
     * gets the code-not-found message with an empty argument; other errors use their own message.
     * Raw subscriptions that convert to null, or that the filter rejects, are dropped. A null
     * filter keeps every converted fare. The remaining list, possibly empty, goes to onFaresReady.
     */
    private void onTransportFaresLoaded(Predicate<Fare> filter, Consumer<List<Fare>> onFaresReady, List<SubscriptionRaw> res, AuthException ae) {
        if (getContext() != null) {
            this.host.showBanner(null);
            if (ae != null) {
                showError(ae.subCode == 4 ? getString(R.string.err_transport_code_not_found, "") : ae.toUserMessage(getContext()));
            } else if (res == null) {
                showError(getString(R.string.err_server_neutral));
            } else {
                List<Fare> fares = new ArrayList<>();
                for (int i = 0; i < res.size(); i++) {
                    Fare fare = Fare.fromRaw(getContext(), res.get(i));
                    if (fare != null && (filter == null || filter.test(fare))) {
                        fares.add(fare);
                    }
                }
                onFaresReady.accept(fares);
            }
        }
    }

    private void onUnblockResult(NfcTag tag, Void res, AuthException ae) {
        // On success, marks the tag as not user-blocked, stores it and redraws it.
        if (getContext() != null) {
            if (ae != null) {
                showError(ae.toUserMessage(getContext()));
            } else {
                tag.setUserBlocked(false);
                App.getBoxStore().boxFor(NfcTag.class).put(tag);
                this.tagsAdapter.replaceTagAsync(tag);
            }
        }
    }

    @Override
    public void onTagUnblock(final NfcTag tag) {
        // Asks for confirmation first. The confirm action sends the unblock request, and
        // onUnblockResult updates the tag locally.
        RetrofitClient.ApiCallback<Void> callback = (res, ae) -> onUnblockResult(tag, res, ae);
        if (getContext() != null) {
            AppUtils.showConfirmDialog(getContext(), getString(R.string.dlg_title_warning), getString(R.string.warning_unblock_tag, tag.getName()), getString(R.string.btn_unblock), R.drawable.ic_warning_red_48dp, new Runnable() {
                public final void run() {
                    TagsFragment.unblockTagRequest(tag, callback);
                }
            }, null);
        }
    }

    private static void unblockTagRequest(NfcTag tag, RetrofitClient.ApiCallback<Void> callback) {
        RetrofitClient.getInstance().setTagBlocked(tag.getKeyHash(), false, null, callback);
    }

    private void onBlockResult(NfcTag tag, Void res, AuthException ae) {
        // The mirror of onUnblockResult: on success the tag is marked user-blocked, stored and
        // redrawn.
        if (getContext() != null) {
            if (ae != null) {
                showError(ae.toUserMessage(getContext()));
            } else {
                tag.setUserBlocked(true);
                App.getBoxStore().boxFor(NfcTag.class).put(tag);
                this.tagsAdapter.replaceTagAsync(tag);
            }
        }
    }

    @Override
    public void onTagNfcClick(NfcTag tag, ImageButtonAccent imageButtonAccent) {
        // Handles a tap on a tag's action button and requires checkNfcReady to pass. Paying is
        // refused with a warning only when the tag's account is empty and paying from empty
        // accounts is disabled; otherwise a QR is requested for the NFC panel. Example: a tag with
        // account id 0 is never empty, so it proceeds.
        if (NfcTokenView.checkNfcReady(getContext(), getActivity2())) {
            if (!isTagAccountEmpty(tag) || !SettingsManager.getInstance().isDisablePayFromEmpty()) {
                RetrofitClient.ApiCallback<QrResponse> callback = (res, ae) -> onNfcQrResult(res, ae);
                this.host.showBanner(getString(R.string.banner_load_bfc_payment));
                RetrofitClient.getInstance().getQr(tag, callback);
                return;
            }
            this.host.showWarning(R.string.wrn_qr_nfc_pay_empty_account);
        }
    }

    @Override
    public void onTagQrClick(NfcTag tag, ImageButtonAccent imageButtonAccent) {
        // Applies the same empty-account check as a tap, without the NFC readiness test. The
        // result goes to onQrBannerResult and the QR panel.
        if (getContext() != null) {
            if (!isTagAccountEmpty(tag) || !SettingsManager.getInstance().isDisablePayFromEmpty()) {
                RetrofitClient.ApiCallback<QrResponse> callback = (res, ae) -> onQrBannerResult(res, ae);
                this.host.showBanner(getString(R.string.banner_load_qr));
                RetrofitClient.getInstance().getQr(tag, callback);
                return;
            }
            this.host.showWarning(R.string.wrn_qr_nfc_pay_empty_account);
        }
    }

    @Override
    public void onTagBlock(NfcTag tag) {
        // Opens a type 5 text input dialog prefilled with the tag's data. Confirming or skipping
        // it blocks the tag through onInputConfirmed or onInputSkipped.
        InputDialogFragment2.newTextInstance(5, tag, getString(R.string.f_tags_block_dlg_title), getString(R.string.f_tags_block_dlg_msg), getString(R.string.f_tags_block_dlg_label), tag.getData(), false).show(getChildFragmentManager(), "dlgBlockComment");
    }

    @Override
    public void onTagEditClick(NfcTag tag) {
        // Editing needs at least one stored account unless the tag is a bank card.
        if (countAccounts() < 1 && !tag.isBankCard()) {
            if (getContext() != null) {
                showError(getString(R.string.f_tags_error_no_accounts));
            }
            return;
        }
        // Virtual cards, and tags that are neither bank cards nor QR codes, open NfcTagEditDialog
        // with a flag taken from the host's ACCOUNTS item. Other bank cards and QR codes open
        // CardEditDialog. Both are shown under CardEditDialog's simple name.
        boolean addMojaAllowed = this.host.isItemEnabled(ItemType.ACCOUNTS);
        (tag.isVirtualCard() || !tag.isBankCard() && !tag.isQrCode() ? NfcTagEditDialog.newInstance(tag, addMojaAllowed) : CardEditDialog.newInstance(tag)).show(getChildFragmentManager(), CardEditDialog.class.getSimpleName());
    }

    @Override
    public void onTagSetDefaultQr(long tagId) {
        NfcTag tag;
        // Shows a message naming the tag. It ignores ids of 0 or below, tags missing from the
        // local box, and calls made while detached.
        if (tagId > 0 && (tag = App.getBoxStore().boxFor(NfcTag.class).get(tagId)) != null && getContext() != null && this.host != null) {
            this.host.showMessage(getString(R.string.msg_set_as_default_qr, tag.getName()));
        }
    }

    @Override
    public void onTagDelete(final NfcTag tag) {
        // Asks for confirmation and then deletes the tag on the server. Local data is removed only
        // in onDeleteTagResult, after the server succeeds.
        RetrofitClient.ApiCallback<Void> callback = (res, ae) -> onDeleteTagResult(tag, res, ae);
        AppUtils.showConfirmDialog(getActivity(), getString(R.string.dlg_title_warning), getString(R.string.warning_delete_tag, tag.getName()), getString(R.string.btn_delete), android.R.drawable.ic_dialog_alert, new Runnable() {
            public final void run() {
                TagsFragment.deleteTagRequest(tag, callback);
            }
        }, null);
    }

    private void onDeleteTagResult(NfcTag tag, Void res, AuthException ae) {
        // On success, deletes the tag's local data in one transaction and then updates the list.
        // The getItemCount() check runs before removeTagAsync. When it returns 1, the empty labels are shown
        // and the selection is cleared, which empties the events list if a tag was selected.
        // updateAddFab runs either way.
        if (getContext() != null) {
            if (ae != null) {
                showError(ae.toUserMessage(getContext()));
                return;
            }
            App.getBoxStore().runInTx(() -> deleteTagData(tag));
            if (this.tagsAdapter != null) {
                if (this.tagsAdapter.getItemCount() == 1) {
                    setNoTagsVisible(true);
                    AppUtils.runOnMainThread(new Runnable() {
                        public final void run() {
                            TagsFragment.this.clearSelectedTag();
                        }
                    });
                }
                this.tagsAdapter.removeTagAsync(tag);
            }
            updateAddFab();
        }
    }

    private static void deleteTagData(NfcTag tag) {
        // Removes the tag's fare links and events before the tag itself, all matched by the tag's
        // id.
        App.getBoxStore().boxFor(LinkFareTag.class).query().equal(LinkFareTagEntityInfo.tagIdProperty, tag.getId()).build().remove();
        App.getBoxStore().boxFor(EventEntry.class).query().equal(EventEntryEntityInfo.idTagIdProperty, tag.getId()).build().remove();
        App.getBoxStore().boxFor(NfcTag.class).remove(tag.getId());
    }

    private static void deleteTagRequest(NfcTag tag, RetrofitClient.ApiCallback<Void> callback) {
        RetrofitClient.getInstance().deleteTag(tag, callback);
    }

    // Stops a running payment display; returns true when one was stopped.
    @Override
    public boolean isReadingEnabled() {
        // The NFC panel is checked first and only has its looping turned off; the QR panel is
        // stopped. At most one panel is affected per call.
        if (this.nfcProgress != null && this.nfcProgress.isRunning()) {
            this.nfcProgress.setLooping(false);
            return true;
        } else if (this.qrProgress == null || !this.qrProgress.isRunning()) {
            return false;
        } else {
            this.qrProgress.stop();
            return true;
        }
    }

    @Override
    public void onTagRead(NfcTag tag) {
        // NFC reads go to the add dialog and to the card dialog, each only while it is visible.
        // Both can receive the same tag.
        if (this.activeFragment != null && this.activeFragment.isVisible()) {
            this.activeFragment.fillFromTag(tag);
        }
        if (this.secondaryFragment != null && this.secondaryFragment.isVisible()) {
            this.secondaryFragment.onNfcTagSelected(tag);
        }
    }

    private void updateAddFab() {
        // Looks the button up once and caches it. Each call makes it visible and sets the shared
        // click listener again, so repeating the call changes nothing.
        if (this.addFab == null) {
            this.addFab = this.rootView.findViewById(R.id.f_tags_fab);
        }
        if (this.addFab != null) {
            this.addFab.setVisibility(View.VISIBLE);
            this.addFab.setOnClickListener(this.fabClickListener);
        }
    }

    private final View.OnClickListener fabClickListener = v -> showAddMenu(v);

    private void showAddMenu(View anchor) {
        // Builds the menu from the current settings on every open. Items are added in code order
        // but displayed by their order values: 10 for top-up and pay code, 20 for QR scan, 30 for
        // virtual, 40 for the transport entries and balance check, 50 for bank card.
        if (!this.menuOpen) {
            this.menuOpen = true;
            PopupMenu menu = new PopupMenu(getContext(), anchor);
            if (TopUpHelper.isTopUpAllowed()) {
                menu.getMenu().add(0, MENU_ID_MOJA_TOPUP, 10, R.string.d_topup_moja_header);
            }
            if (SettingsManager.getInstance().hasQrPrefixes()) {
                menu.getMenu().add(0, MENU_ID_ADD_SCAN_QR, 20, R.string.menu_item_add_scan_qr);
            }
            if (SettingsManager.getInstance().isAllowPayCode()) {
                menu.getMenu().add(0, MENU_ID_PAY_CODE, 10, R.string.menu_item_pay_code);
            }
            if (SettingsManager.getInstance().isVirtualPayAllowed()) {
                menu.getMenu().add(0, MENU_ID_ADD_VIRTUAL, 30, getString(R.string.menu_item_add_vurtual));
            }
            if (!SettingsManager.getInstance().isHideAddTransport()) {
                menu.getMenu().add(0, MENU_ID_ADD_TRANSPORT, 40, getString(R.string.menu_item_add_transport));
            }
            if (2 == SettingsManager.getInstance().getTagNumberScanMode()) {
                menu.getMenu().add(0, MENU_ID_ADD_TRANSPORT_OLD, 40, getString(R.string.menu_item_add_transport_saptco_old));
            }
            if (SettingsManager.getInstance().isAllowTransportCheckBalance()) {
                menu.getMenu().add(0, MENU_ID_CHECK_BALANCE, 40, getString(R.string.menu_item_transport_card_check_balance));
            }
            if (!SettingsManager.getInstance().isHideAddBank()) {
                menu.getMenu().add(0, MENU_ID_ADD_BANK, 50, getString(R.string.menu_item_add_bank));
            }
            // A single entry is run directly instead of showing the menu.
            if (menu.getMenu().size() == 1) {
                this.menuOpen = false;
                onAddMenuAction(menu.getMenu().getItem(0).getItemId());
                return;
            }
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public final boolean onMenuItemClick(MenuItem menuItem) {
                    return TagsFragment.this.onMenuItemSelected(menuItem);
                }
            });
            menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                public final void onDismiss(PopupMenu popupMenu) {
                    TagsFragment.this.onMenuDismissed(popupMenu);
                }
            });
            menu.show();
        }
    }

    private boolean onMenuItemSelected(MenuItem menuItem) {
        return onAddMenuAction(menuItem.getItemId());
    }

    private void onMenuDismissed(PopupMenu menu) {
        this.menuOpen = false;
    }

    /**
     * Maps item ids to actions and reports every id as handled, including unknown ones. Entries 6
     * and 8 both go through requestQrLocation and differ only in paymentType. Entries 2 and 3 open
     * the same add dialog, and 4 opens it for a new card. Entries 5 and 7 open the bank card
     * dialog as non-virtual or virtual.
     */
    private boolean onAddMenuAction(int id) {
        switch (id) {
            case MENU_ID_ADD_VIRTUAL:
                // The extra runnable starts a top-up and is passed only when top-ups are allowed.
                AddVirtualCardDialog.show3(this.host, this, TopUpHelper.isTopUpAllowed() ? new Runnable() {
                    public final void run() {
                        TagsFragment.this.showHelpOverlay();
                    }
                } : null);
                return true;
            case MENU_ID_ADD_TRANSPORT:
            case MENU_ID_ADD_TRANSPORT_OLD:
                this.activeFragment = AddTagDialog.showIfCardAllowed(this.host, this);
                return true;
            case MENU_ID_CHECK_BALANCE:
                this.activeFragment = AddTagDialog.showForNewCard(this.host, this);
                return true;
            case MENU_ID_ADD_BANK:
                addBankCard(false);
                return true;
            case MENU_ID_ADD_SCAN_QR:
                this.paymentType = PaymentType.TYPE_SCAN;
                requestQrLocation();
                return true;
            case MENU_ID_ADD_VIRTUAL_CARD:
                addBankCard(true);
                return true;
            case MENU_ID_PAY_CODE:
                this.paymentType = PaymentType.TYPE_CODE;
                requestQrLocation();
                return true;
            case MENU_ID_MOJA_TOPUP:
                TopUpHelper.startTopUp(this, this.host);
                return true;
            default:
                return true;
        }
    }

    private void showHelpOverlay() {
        TopUpHelper.startTopUp(this, this.host);
    }

    private void addBankCard(boolean isVirtual) {
        if (getContext() != null) {
            // The default name uses the count of stored transport cards plus one; with two
            // transport cards, the template receives 3. The dialog is kept in secondaryFragment so
            // it receives NFC reads.
            this.secondaryFragment = NfcCardDialog.newInstance(getString(R.string.bank_card_name_template, countTransportCards() + 1), isVirtual);
            this.secondaryFragment.show(getChildFragmentManager(), "dlgCardNew");
        }
    }

    @Override
    public void onAppeal(long id) {
        this.host.openEvent(id);
    }

    private void loadOpenAuthorizations() {
        RetrofitClient.ApiCallback<Paged<EventEntryRaw>> callback = (res, ae) -> onDebtFound(res, ae);
        // Requests at most one open AUTHORIZATION event across all tags (null tag list), because
        // only whether one exists matters.
        RetrofitClient.getInstance().getEventsPaged("OPEN", Collections.singletonList("AUTHORIZATION"), null, 1, callback);
    }

    private void onDebtFound(Paged<EventEntryRaw> res, AuthException ae) {
        List<EventEntryRaw> content;
        // Any open authorization makes the host show an action that opens the debt dialog with no
        // tag id. Errors and empty results are ignored silently.
        if (getContext() != null && ae == null && res != null && (content = res.content) != null) {
            if (content.size() > 0 && this.host != null) {
                this.host.showAction(R.string.msg_debt_found, new Runnable() {
                    public void run() {
                        TagsFragment.this.showGenericDebtDialog();
                    }
                });
            }
        }
    }

    private void showGenericDebtDialog() {
        if (getContext() != null) {
            DebtDialogFragment.newInstance(null).show(getChildFragmentManager(), DebtDialogFragment.class.getSimpleName());
        }
    }

    private void showTutorial() {
        if (getContext() == null) {
            return;
        }
        // The add button is a hint target only when adding bank or transport cards is enabled.
        View addView = this.rootView != null && (!SettingsManager.getInstance().isHideAddBank() || !SettingsManager.getInstance().isHideAddTransport()) ? this.rootView.findViewById(R.id.f_tags_fab) : null;
        LinearLayoutManager lm;
        View itemView;
        View actionView;
        // The item hint targets come from the layout manager's findFirstCompletelyVisibleItemPosition() when it is not -1;
        // otherwise both targets are null.
        if (this.tagsRecycler != null && (lm = (LinearLayoutManager) this.tagsRecycler.getLayoutManager()) != null && lm.findFirstCompletelyVisibleItemPosition() != -1) {
            itemView = lm.findViewByPosition(lm.findFirstCompletelyVisibleItemPosition());
            actionView = itemView == null ? null : itemView.findViewById(R.id.item_tag_action_icon);
        } else {
            itemView = null;
            actionView = null;
        }
        FragmentNavigator sequence = this.host.getHintSequence();
        TutorialHints.Builder drawerHint = TutorialHints.builder();
        HeaderBar headerBar = this.header;
        // Chains four hints in a fixed order: drawer button, add button, tag item, then its action
        // icon. Each hint has its own key, and any target may be null.
        sequence.add(drawerHint.setTarget(headerBar != null ? headerBar.getActionButton() : null).setCircular(true).setPadding(0).setText(R.string.hint_drawer_text).setShowAbove(false).setKey("hsDrawer").build())
                .add(TutorialHints.builder().setTarget(addView).setCircular(true).setPadding(8).setText(R.string.hint_tag_add_text).setShowAbove(true).setKey("hsTagAdd").build())
                .add(TutorialHints.builder().setTarget(itemView).setCircular(false).setPadding(8).setText(R.string.hint_tag_item_text).setShowAbove(false).setKey("hsTagItem").build())
                .add(TutorialHints.builder().setTarget(actionView).setCircular(true).setPadding(8).setText(R.string.hint_tag_action_text).setShowAbove(false).setKey("hsTagAction").build()).start();
    }

    private void requestFares(Predicate<Fare> filter, Consumer<List<Fare>> onFaresReady, final String accountNumber, final String qrNumber) {
        // Requests subscriptions for the account and QR numbers, either of which may be null. The
        // reply goes to onTransportFaresLoaded with the given filter and consumer.
        RetrofitClient.ApiCallback<List<SubscriptionRaw>> callback = (res, ae) -> onTransportFaresLoaded(filter, onFaresReady, res, ae);
        RetrofitClient.getInstance().getSubscriptions(accountNumber, qrNumber, callback);
    }

    public static boolean isTagAccountEmpty(NfcTag tag) {
        Account acc;
        // True only for a tag linked to a stored account (id above 0) whose balance is below
        // 0.00001, a threshold rather than an exact zero. Example: a balance of 0.000001 counts as
        // empty. A tag with account id 0, or whose account is missing locally, never counts.
        return tag.getAccountId() > 0 && (acc = App.getBoxStore().boxFor(Account.class).get(tag.getAccountId())) != null && acc.getBalance() < 1.0E-5d;
    }

    public static List<NfcTag> findMatchingTags(double amount, String currency, boolean forBankCard) {
        // Collects the ids of accounts whose hasFunds accepts the amount and currency. It then
        // walks all tags by name, skipping those with payments disabled or unavailable. With
        // forBankCard true, bank cards are added without any funds check. Every other tag, and
        // bank cards when forBankCard is false, must belong to one of the collected accounts.
        List<NfcTag> tags = new LinkedList<>();
        List<Long> availableAccountIds = new LinkedList<>();
        for (Account account : App.getBoxStore().boxFor(Account.class).getAll()) {
            if (account.hasFunds(amount, currency)) {
                availableAccountIds.add(Long.valueOf(account.getId()));
            }
        }
        for (NfcTag tag : App.getBoxStore().boxFor(NfcTag.class).query().order(NfcTagEntityInfo.nameProperty).build().find()) {
            if (!tag.isUserBlocked() && !tag.isSystemBlocked()) {
                if (!tag.isBankCard() || !forBankCard) {
                    if (availableAccountIds.contains(tag.getAccountId())) {
                        tags.add(tag);
                    }
                } else {
                    tags.add(tag);
                }
            }
        }
        return tags;
    }

    public static long countAccounts() {
        return App.getBoxStore().boxFor(Account.class).count();
    }

    private void setEventsAdapter(List<EventEntry> events) {
        // Replaces the events adapter with a new one. It does nothing before the view exists.
        if (this.eventsList != null) {
            EventAdapter eventAdapter = new EventAdapter(this.eventsList.getContext(), this, new ArrayList<>(events));
            this.eventsList.setAdapter(eventAdapter);
        }
    }

    private void loadTagEvents(long tagId) {
        // Reads only from the local box: up to 15 of the tag's events, newest sort date first and
        // nulls last. Tag id 0 gives an empty list,
        // which clears the shown events. The adapter is set on the main thread.
        List<EventEntry> events = new ArrayList<>();
        if (tagId != 0) {
            events.addAll(App.getBoxStore().boxFor(EventEntry.class).query().equal(EventEntryEntityInfo.idTagIdProperty, tagId).order(EventEntryEntityInfo.sortDateProperty, QueryBuilder.DESCENDING | QueryBuilder.NULLS_LAST).build().find(0, 15));
        }
        AppUtils.debugPrint("tag id:" + tagId + " events found: " + events.size());
        AppUtils.runOnMainThread(new Runnable() {
            public final void run() {
                TagsFragment.this.setEventsAdapter(events);
            }
        });
    }

    public static long countTransportCards() {
        // Counts tags by type string, ignoring case. addBankCard uses this count to build its
        // default card name.
        return App.getBoxStore().boxFor(NfcTag.class).query().equal(NfcTagEntityInfo.typeProperty, "transport_card", QueryBuilder.StringOrder.CASE_INSENSITIVE).build().count();
    }

    public static long countVirtualCards() {
        return App.getBoxStore().boxFor(NfcTag.class).query().equal(NfcTagEntityInfo.typeProperty, "virtual_card", QueryBuilder.StringOrder.CASE_INSENSITIVE).build().count();
    }

    public static long countBankCards() {
        return App.getBoxStore().boxFor(NfcTag.class).query().equal(NfcTagEntityInfo.typeProperty, "bank_card", QueryBuilder.StringOrder.CASE_INSENSITIVE).build().count();
    }

    @Override
    public void onSelectionChanged(NfcTag tag) {
        long tagId;
        // Acts only on a real change of selection; a null tag counts as id 0.
        if (getContext() != null) {
            if (tag == null) {
                tagId = 0;
            } else {
                tagId = tag.getId();
            }
            // Cached events appear at once, and any running spinner stops. Pull-to-refresh is
            // enabled only for a real tag, and a fresh page of up to 50 events is requested for
            // it. selectedTagId is updated after the request is sent, and the callback reads it
            // when the response arrives.
            if (tagId != this.selectedTagId) {
                loadTagEvents(tagId);
                if (this.swipeRefresh != null) {
                    if (this.swipeRefresh.isRefreshing()) {
                        this.swipeRefresh.setRefreshing(false);
                    }
                    this.swipeRefresh.setEnabled(tagId > 0);
                }
                if (tagId != 0) {
                    RetrofitClient.getInstance().getEventsPaged(null, Arrays.asList(EventEntry.getEventTypes()), Collections.singletonList(Long.valueOf(tagId)), 50, this.eventsCallback);
                }
                this.selectedTagId = tagId;
            }
        }
    }
}
