/*
 * Shows the user's action tiles in a three-column staggered grid and runs, edits, reorders and
 * deletes them, alongside a split button that shows the total balance and offers card actions. A
 * tile click marks the tile's view holder busy, opens a dialog or starts a request, and the many
 * listener methods of this class clear that busy flag and report results through the host's
 * TicketScreenView. Tickets are loaded from the server when the view is created, and
 * subscription-monitor tiles are matched to them by ticket id. Tiles are stored in the ObjectBox
 * store, and the host view can be replaced at any time, so most callbacks check that the fragment
 * is still attached or STARTED before touching views.
 */
package com.garratro.billet.clientv2.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.core.util.Predicate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.garratro.billet.clientv2.AccountsFragment;
import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.ChoiceDialogFragment;
import com.garratro.billet.commonlib.InputDialogFragment;
import com.garratro.billet.commonlib.InputDialogFragment2;
import com.garratro.billet.commonlib.control.CommonButtonImage;
import com.garratro.billet.commonlib.control.FabAccent;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.control.SplitButton;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.common.SubscriptionRaw;
import com.garratro.billet.commonlib.data.common.TicketRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.EventEntryRaw;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.MenuTile;
import com.garratro.billet.commonlib.data.dto.MenuTileEntityInfo;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.SubscriptionStub;
import com.garratro.billet.commonlib.data.dto.Ticket;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.accounts.AccountStore;
import adapters.AdapterUtils;
import anim.DragItemAnimator;
import app.trip.Selectable;
import app.trip.TicketScreenView;
import app.dashboard.FareMarketDialog;
import app.dashboard.NfcCardDialog;
import app.dashboard.QrScanDialog;
import app.dashboard.TopUpCardDialog;
import app.dashboard.VictoriaWebDialog;
import app.dialogs.AddTagDialog;
import app.dialogs.AddVirtualCardDialog;
import app.dialogs.TagsFragment;
import drag.DragDropManager;
import app.network.ResultCallback;
import app.network.ServerApi;
import app.network.UserError;
import app.nfc.TopUpHelper;
import app.payment.PayCodeDialog;
import app.payment.PayQrDialog;
import currency.CurrencyFormat;
import prefs.Prefs;
import qr.QrPayload;
import app.topup.TopUpListener;
import tour.TourOverlay;
import trips.EventDetailsDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class TilesFragment extends Fragment implements TileCreateDialog.TileSaveListener,
        TilePreview.TileListener, InputDialogFragment2.InputDialogListener, Selectable,
        TileDefaults.DefaultsListener, EventDetailsDialog.FromDialogEventDetails, NfcDialog.NfcDialogListener,
        ShowQrDialog.DismissListener, AddTagDialog.AddTagListener, QrScanDialog.QrScanListener,
        PayCodeDialog.PayCodeListener, PayQrDialog.PayQrListener, SubscriptionPickerDialog.PickerListener,
        TicketDialog.TicketDialogListener, FareMarketDialog.FareMarketListener,
        AddVirtualCardDialog.CardListener, NfcCardDialog.CardDialogListener,
        ChoiceDialogFragment.ChoiceListener, InputDialogFragment.InputListener,
        TopUpCardDialog.TopUpListener, VictoriaWebDialog.PaymentResultListener,
        TopUpListener.Callback {

    /**
     * Created in onViewCreated over the root RelativeLayout; showTutorial and isSelectable read
     * it, so they rely on the view having been created.
     */
    private TourOverlay helpOverlay;

    /**
     * Passes an empty arguments bundle: nothing is handed in, and the tiles, tickets and settings
     * are read from the store, the server and Prefs once the view exists.
     */
    public static TilesFragment newInstance() {
        TilesFragment fragment = new TilesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private HeaderBar header;
    private FabAccent fab;
    private View banner;
    private TextView bannerText;

    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private TilePreview adapter;
    private RecyclerView.Adapter wrapperAdapter;
    private DragDropManager dragHelper;
    private SplitButton mainButton;

    private CommonButtonImage btnEdit;
    private CommonButtonImage btnSettings;

    /**
     * Set in onAttach from the host activity or parent fragment and cleared in onDetach; user
     * messages, navigation, account loading and payment flows all go through it.
     */
    private TicketScreenView callback;
    // tile currently being edited/chosen/etc.
    private MenuTile selectedTile;
    /**
     * True while either popup (the add menu or a tile's edit/delete menu) is showing; both dismiss
     * listeners reset it, and it stops a second popup from opening on top of the first.
     */
    private boolean menuOpen = false;

    // last loaded tickets and the ticket waiting for a monitor tile
    private List<TicketRaw> tickets;
    private TicketRaw pendingTicket;

    private final CompoundButton.OnCheckedChangeListener editToggleListener = this::onEditToggled;

    private final View.OnClickListener helpClickListener = this::showTutorial;

    private final View.OnClickListener settingsClickListener = view -> {
        if (getContext() != null) {
            TileDefaults dialog = TileDefaults.newInstance();
            dialog.show(getChildFragmentManager(), TileDefaults.class.getSimpleName());
        }
    };

    private final View.OnClickListener fabClickListener = this::showAddMenu;

    // actions of the main split button
    private final int ID_REFRESH_BALANCE = 1;
    private final int ID_TOP_UP = 2;
    private final int ID_ADD_TAG = 3;
    private final int ID_ADD_BANK = 4;
    private final int ID_ADD_VIRTUAL = 5;
    /**
     * The split button reports whether the main part was clicked plus an item id; onCardAction
     * turns a main click into one of these ids, the same ids bindMainButton adds.
     */
    private final SplitButton.ChoiceListener splitButtonListener = this::onCardAction;

    /**
     * Long-press dragging (after 600 ms) is on whenever edit mode is on, or outside edit mode when
     * the tilesAllowDrag preference is set; drag-on-move stays off, so a plain swipe scrolls the
     * grid instead of moving a tile.
     */
    private void updateDragState(boolean longPressDrag, boolean btnEditSelected) {
        dragHelper.setLongPressTimeout(600);
        dragHelper.setDragOnMove(false);
        dragHelper.setDragOnLongPress(btnEditSelected || longPressDrag);
    }

    /**
     * The busy flag lives on the view holder of selectedTile, not on the fragment, and only a
     * TilePreview.TileHolder carries it; with no selected tile or another holder type this does
     * nothing. onTileClicked sets it, and the dialog callbacks further down clear it.
     */
    private void setHolderBusy(boolean busy) {
        if (selectedTile != null && selectedTile.holder instanceof TilePreview.TileHolder) {
            TilePreview.TileHolder holder = (TilePreview.TileHolder) selectedTile.holder;
            holder.setBusy(busy);
        }
    }

    /**
     * While this returns true, tile clicks, edit toggling and the tutorial are ignored, so one
     * tile's action cannot be started twice.
     */
    private boolean isHolderBusy() {
        if (selectedTile != null && selectedTile.holder instanceof TilePreview.TileHolder) {
            TilePreview.TileHolder holder = (TilePreview.TileHolder) selectedTile.holder;
            return holder.busy;
        }
        return false;
    }

    /**
     * Rebuilds the split button from scratch each time, so it can be called again after accounts
     * change. When hasCards holds, the label is the summed balance of all accounts, e.g. 10.5 and
     * 4.25 give 14.75, formatted with the configured currency's symbol and digits; otherwise it
     * shows the add-card text.
     */
    private void bindMainButton(SplitButton button) {
        button.setOnClickListener(splitButtonListener);
        button.clearItems();
        button.setEnabled(true);

        boolean hasCards = App.getBoxStore().boxFor(NfcTag.class).count() > 0;
        if (hasCards) {
            button.addItem(ID_REFRESH_BALANCE, R.string.f_tiles_refresh_balance);
            if (TopUpHelper.isTopUpAllowed()) {
                button.addItem(ID_TOP_UP, R.string.tag_menu_topup);
            }
            double balance = 0;
            for (Account acc : AccountsFragment.getAllAccounts()) {
                balance += acc.getBalance();
            }
            CurrencyFormat currFormat = CurrencyFormat.of(SettingsManager.getInstance().getCurrencyCode());
            button.setLabel(DateFormatter.formatAmount(
                    balance, currFormat.getSymbol(), currFormat.getDigits()));
        } else {
            button.setLabel(R.string.f_tiles_add_card);
        }
        // The add-tag item depends on its own settings flag, while the bank-card and virtual-card
        // items both follow isHideAddBank.
        if (!SettingsManager.getInstance().isHideAddTransport()) {
            button.addItem(ID_ADD_TAG, R.string.d_tag_new_header);
        }
        if (!SettingsManager.getInstance().isHideAddBank()) {
            button.addItem(ID_ADD_BANK, R.string.menu_item_add_bank);
        }
        if (!SettingsManager.getInstance().isHideAddBank()) {
            button.addItem(ID_ADD_VIRTUAL, R.string.menu_item_add_vurtual);
        }
    }

    /**
     * The button shows progress until onAccountsLoaded rebinds it with the new total.
     */
    private void reloadAccounts() {
        mainButton.showProgress();
        callback.loadAccounts(null, false, null,
                this::onAccountsLoaded);
    }

    /**
     * A null list returns at once and leaves the stored accounts alone. Otherwise the accounts go
     * to the Account box first and the button is rebuilt only when the fragment still has a
     * context and a button, because the reply can arrive after the view is gone.
     */
    private void onAccountsLoaded(List<Account> accounts) {
        if (accounts == null) {
            return;
        }
        App.getBoxStore().boxFor(Account.class).put(accounts);
        if (getContext() != null && mainButton != null) {
            bindMainButton(mainButton);
        }
    }

    /**
     * Called with the loaded tickets to refresh every subscription-monitor tile. It returns early
     * on a null list or when the fragment is not at least STARTED, so no tile is touched or stored
     * while the screen is hidden.
     */
    private void applySubscriptions(List<TicketRaw> raw) {
        if (raw == null) {
            return;
        }
        if (getContext() == null || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return; // fragment not attached
        }

        // The raw list is kept in the field for openSubscriptionDetail.
        tickets = raw;
        List<MenuTile> tiles = MenuTile.findSubscriptionMonitorTiles();
        List<SubscriptionStub> subscriptions = SubscriptionStub.fromTickets(raw, null);
        //cycle through subscriptions found and bind them to matching tiles
        for (SubscriptionStub subscription : subscriptions) {
            for (MenuTile tile : tiles) {
                if (tile.id3 != subscription.ticketId) {
                    continue;
                }
                boolean applied = false;
                // Automatic rebinding only happens when the matched subscription has no percent
                // value and bit 0 of the tile's id4 is set; every other match just shows its own
                // state below.
                if (subscription.percentValue == null && (tile.id4 & 1L) > 0) {
                    // similar = the same tag and the same fare but with later expiration date
                    List<SubscriptionStub> eligible = new ArrayList<>();
                    // A candidate must share the tag and fare, expire later than the matched
                    // subscription and still be in the future; e.g. matched expiry 100, candidates
                    // at 200 and 300 with now at 150 are both kept.
                    long now = new Date().getTime();
                    for (SubscriptionStub alt : subscriptions) {
                        if (alt.tagId == subscription.tagId && alt.fareId == subscription.fareId
                                && alt.expiryDateLong > subscription.expiryDateLong
                                && alt.expiryDateLong > now) {
                            eligible.add(alt);
                        }
                    }
                    if (eligible.size() > 0) {
                        SubscriptionStub application = eligible.get(0); //bind the one expiring first
                        // Keeps the candidate with the smallest expiry, so in the example above
                        // the one expiring at 200 is bound, not the one at 300.
                        for (SubscriptionStub alt : eligible) {
                            if (application.expiryDateLong > alt.expiryDateLong) {
                                application = alt;
                            }
                        }
                        SubscriptionPickerDialog.bindSubscription(getContext(), tile, application);
                        applied = true;
                    }
                }
                if (!applied) {// no alternate subscription bound, show this one's state
                    tile.percentDisplay = subscription.percentDisplay;
                    tile.setBitmap(createTileIcon(getContext(), subscription.percentValue));
                }
                // The tile is stored before the adapter refresh so that the store and the grid
                // show the same percent and icon.
                App.getBoxStore().boxFor(MenuTile.class).put(tile);
                if (adapter != null) {
                    adapter.updateTile(tile);
                }
            }
        }
    }

    /**
     * Asks for events with a one-element list holding AUTHORIZATION; onEventLoaded uses only the
     * first entry of the returned page.
     */
    private void loadLastTrip() {
        RetrofitClient.getInstance().getEventsPaged(null,
                Collections.singletonList("AUTHORIZATION"),
                null, 1, this::onEventLoaded);
    }

    /**
     * Once the fragment is attached, the busy flag is cleared whatever the outcome. An error, a
     * null page or null content shows the neutral server error, an empty page shows an info
     * message, and otherwise the first event is opened in details.
     */
    private void onEventLoaded(Paged paged, AuthException error) {
        if (getContext() == null) {
            return; // activity is gone
        }
        setHolderBusy(false);
        if (error != null || paged == null || paged.content == null) {
            callback.showMessage(R.string.err_server_neutral);
        } else if (paged.content.size() == 0) {
            callback.showInfo(R.string.err_no_events_received);
        } else {
            EventEntry entry = EventEntry.fromRaw((EventEntryRaw) paged.content.get(0));
            // The entry is stored before the dialog opens because EventDetailsDialog receives only
            // its id.
            App.getBoxStore().boxFor(EventEntry.class).put(entry);
            EventDetailsDialog dialog = EventDetailsDialog.newInstance(entry.getId(), true);
            dialog.show(getChildFragmentManager(), EventDetailsDialog.class.getSimpleName());
        }
    }

    /**
     * AddTagDialog.showIfCardAllowed returns null when it shows nothing, and then the busy flag
     * has to be cleared here; when a dialog does open, its listener callbacks clear it.
     */
    private void addTransportCard() {
        if (AddTagDialog.showIfCardAllowed(callback, this) == null) {
            setHolderBusy(false);
        }
    }

    private void openCardActivationFromMenu() {
        TopUpHelper.startTopUp(this, callback);
    }

    /**
     * A main click ignores actionId: with the hasCards test passing it refreshes the balance,
     * otherwise it picks the first add option that settings do not hide, tag before bank card, and
     * falls back to the virtual card. A menu pick keeps its own id.
     */
    private void onCardAction(boolean mainClick, int actionId) {
        if (mainClick && App.getBoxStore().boxFor(NfcTag.class).count() > 0) {
            actionId = ID_REFRESH_BALANCE;
        } else if (mainClick) {
            if (!SettingsManager.getInstance().isHideAddTransport()) {
                actionId = ID_ADD_TAG;
            } else if (!SettingsManager.getInstance().isHideAddBank()) {
                actionId = ID_ADD_BANK;
            } else {
                actionId = ID_ADD_VIRTUAL;
            }
        }
        switch (actionId) {
            case ID_REFRESH_BALANCE:
                // The reload is posted with a 100 ms delay instead of running inside the button's
                // click handler.
                ViewUtils.postDelayedOnMain(this::reloadAccounts, 100);
                break;
            case ID_TOP_UP:
                TopUpHelper.startTopUp(this, this.callback);
                break;
            case ID_ADD_TAG:
                addTransportCard();
                break;
            case ID_ADD_BANK:
                // The default name counts existing bank cards, so with two saved the template
                // receives 3.
                NfcCardDialog dialog = NfcCardDialog.newInstance(getString(
                        R.string.bank_card_name_template, TagsFragment.countBankCards() + 1), false);
                dialog.show(getChildFragmentManager(), NfcCardDialog.class.getSimpleName());
                break;
            case ID_ADD_VIRTUAL:
                // Without top-up support no activation step is offered.
                Runnable activationStep = TopUpHelper.isTopUpAllowed() ? this::openCardActivationFromMenu : null;
                AddVirtualCardDialog.show3(callback, this, activationStep);
                break;
        }
    }

    /**
     * Only tickets that are not expired are offered. A blank SUBSCRIPTION_MONITOR tile is handed
     * to the picker, which reports back through onTileSelected and onTileConfirmed, where its id
     * of 0 makes it get added.
     */
    private void addMonitorFromList(List<TicketRaw> tickets) {
        List<SubscriptionStub> monitors = SubscriptionStub.fromTickets(tickets,
                SubscriptionStub.notExpired);
        if (monitors.size() == 0) {
            callback.showInfo(R.string.msg_no_tickets_loaded);
        } else {
            MenuTile dest = new MenuTile();
            dest.actionType = MenuTile.MenuTileAction.SUBSCRIPTION_MONITOR.name();
            SubscriptionPickerDialog dialog =
                    SubscriptionPickerDialog.newInstance(monitors, dest);
            dialog.show(getChildFragmentManager(), SubscriptionPickerDialog.class.getSimpleName());
        }
    }

    /**
     * Builds a monitor tile straight from one ticket after it was added; a detached fragment or a
     * ticket that gives no stub leaves everything unchanged. The tile takes the stub's name as its
     * description and is bound before it is added to the adapter.
     */
    private void addSubscriptionTile(TicketRaw ticket) {
        if (getContext() == null) {
            return;
        }
        SubscriptionStub stub = SubscriptionStub.fromTicket(ticket);
        if (stub == null) {
            return;
        }
        MenuTile tile = new MenuTile();
        tile.actionType = MenuTile.MenuTileAction.SUBSCRIPTION_MONITOR.name();
        tile.description = stub.name;
        SubscriptionPickerDialog.bindSubscription(getContext(), tile, stub);
        int pos = adapter.addTile(tile);
        recyclerView.smoothScrollToPosition(pos);
    }

    /**
     * The add menu opens only in edit mode and only when no other popup is showing, anchored to
     * the fab. The header item exists only with the tilesAdvanced preference; item ids 1 to 3 are
     * handled in onAddMenuItem.
     */
    private void showAddMenu(View anchor) {
        if (!btnEdit.isToggled()) {
            return;
        }
        if (menuOpen) {
            return;
        }
        PopupMenu pm = new PopupMenu(btnEdit.getContext(), fab);

        if (Prefs.getBoolean("tilesAdvanced")) {
            pm.getMenu().add(0, 1, 1, R.string.tile_add_header);
        }
        pm.getMenu().add(0, 2, 2, R.string.tile_add_tile);
        pm.getMenu().add(0, 3, 3, R.string.tile_add_monitor);

        pm.setOnMenuItemClickListener(this::onAddMenuItem);
        pm.setOnDismissListener(this::onAddMenuDismissed);
        // Set before show so that a second fab click arriving while the popup is up is rejected by
        // the check above.
        menuOpen = true;
        pm.show();
    }

    /**
     * Id 1 opens a text dialog whose action id 1 makes onInputConfirmed create a header, id 2
     * opens settings for a blank tile, and id 3 loads tickets first and then offers them as
     * monitors. It always returns true, so the popup treats every item as handled.
     */
    private boolean onAddMenuItem(MenuItem item) {
        if (item.getItemId() == 1) {
            InputDialogFragment2 dialog = InputDialogFragment2.newTextInstance(
                    1,
                    null,
                    getString(R.string.tile_add_header),
                    getString(R.string.tile_add_header_msg),
                    getString(R.string.tile_add_header_label),
                    "", // initial text
                    true);
            dialog.show(getChildFragmentManager(), InputDialogFragment2.class.getSimpleName());
        } else if (item.getItemId() == 2) {
            // create empty tile and open dialog
            showTileSettings(new MenuTile());
        } else if (item.getItemId() == 3) {
            fetchTickets(this::addMonitorFromList);
        }
        return true;
    }

    private void onAddMenuDismissed(PopupMenu popupMenu) {
        menuOpen = false;
    }

    /**
     * In edit mode a long press opens that tile's edit/delete menu; outside edit mode it behaves
     * exactly like a click.
     */
    @Override
    public void onTilePressed(MenuTile tile) {
        if (btnEdit.isToggled()) {
            if (menuOpen) {
                return;
            }
            // A tile that is no longer in the adapter, or whose holder is not bound at the moment,
            // is silently ignored because the popup needs the holder's view as its anchor.
            int position = adapter.indexOf(tile);
            if (position == -1) {
                return;
            }
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            if (holder == null) {
                return;
            }
            PopupMenu pm = new PopupMenu(btnEdit.getContext(), holder.itemView);
            pm.getMenu().add(0, 1, 1, R.string.tile_menu_edit);
            pm.getMenu().add(0, 2, 2, R.string.tile_menu_delete);

            pm.setOnMenuItemClickListener(i -> onTileMenuItem(tile, i));
            pm.setOnDismissListener(this::onTileMenuDismissed);
            menuOpen = true;
            pm.show();
        } else { // run the tile's action, if edit mode is disabled
            onTileClicked(tile);
        }
    }

    /**
     * An id of 0 means the tile is new, so it is added; otherwise it is updated in place, and a
     * non-header tile whose holder is a TileCell gets the SELECTED highlight as its frame
     * background.
     */
    @Override
    public void onTileConfirmed(MenuTile tile) {
        if (getContext() == null) {
            return;
        }
        boolean isNew = tile.id == 0;
        if (isNew) {
            int pos = adapter.addTile(tile);
            recyclerView.smoothScrollToPosition(pos);
        } else {
            int pos = adapter.updateTile(tile);
            if (pos > -1 && !tile.isHeader) {
                RecyclerView.ViewHolder h = recyclerView.findViewHolderForAdapterPosition(pos);
                if (h instanceof TilePreview.TileCell) {
                    Drawable bkg = TilePreview.createHighlight(getContext(), 0, TilePreview.SELECTED);
                    ((TilePreview.TileCell) h).frame.setBackground(bkg);
                }
            }
        }
    }

    /**
     * Edit opens the settings dialog for normal tiles and the rename dialog for headers; delete
     * asks for confirmation first. Rename and delete are posted through ViewUtils.runOnMainThread instead of
     * running inside the menu's click handler.
     */
    private boolean onTileMenuItem(MenuTile tile, MenuItem item) {
        if (item.getItemId() == 1) {
            if (!tile.isHeader) {
                showTileSettings(tile);
            } else {
                ViewUtils.runOnMainThread(() -> renameTile(tile));
            }
        } else if (item.getItemId() == 2) {
            ViewUtils.runOnMainThread(() -> deleteTileFromMenu(tile));
        }
        return true;
    }

    private void renameTile(MenuTile tile) {
        showRenameDialog(tile);
    }

    private void deleteTileFromMenu(MenuTile tile) {
        confirmDeleteTile(tile);
    }

    /**
     * Monitor tiles need a fresh ticket list before their picker can open, so the request goes
     * first; every other tile type opens TileCreateDialog, which reports back through
     * onTileConfirmed.
     */
    private void showTileSettings(MenuTile tile) {
        if (tile.getActionType() == MenuTile.MenuTileAction.SUBSCRIPTION_MONITOR) {
            fetchTickets(tickets -> showSubscriptionPicker(tile, tickets));
        } else {
            TileCreateDialog dialog = TileCreateDialog.newInstance(tile);
            dialog.show(getChildFragmentManager(), TileCreateDialog.class.getSimpleName());
        }
    }

    /**
     * The loading banner is shown before the request and hidden again in reloadSubscriptions; the
     * continuation then only runs when tickets actually arrive.
     */
    private void fetchTickets(Consumer<List<TicketRaw>> then) {
        RetrofitClient.ApiCallback<List<TicketRaw>> callback = (tickets, error) -> {
            reloadSubscriptions(then, tickets, error);
        };
        // show the loading banner
        bannerText.setText(R.string.f_market_banner_load_fares);
        ViewUtils.setVisibility(banner, View.VISIBLE);
        RetrofitClient.getInstance().getTickets(callback);
    }

    /**
     * Passes the existing tile to the picker so that choosing a ticket rebinds it; with no
     * unexpired tickets only a message is shown.
     */
    private void showSubscriptionPicker(MenuTile livingTile, List<TicketRaw> tickets) {
        List<SubscriptionStub> monitors = SubscriptionStub.fromTickets(tickets,
                SubscriptionStub.notExpired);
        if (monitors.size() == 0) {
            callback.showMessage(R.string.msg_no_tickets_loaded);
        } else {
            SubscriptionPickerDialog dialog =
                    SubscriptionPickerDialog.newInstance(monitors, livingTile);
            dialog.show(getChildFragmentManager(), SubscriptionPickerDialog.class.getSimpleName());
        }
    }

    /**
     * selectedTile must be set here because onInputConfirmed with action id 2 writes the new text
     * into selectedTile, not into a tile it receives.
     */
    private void showRenameDialog(MenuTile tile) {
        selectedTile = tile;
        InputDialogFragment2 dialog = InputDialogFragment2.newTextInstance(2,
                null,
                getString(R.string.tile_dlg_rename_title),
                getString(R.string.tile_dlg_rename_msg),
                getString(R.string.tile_dlg_rename_label),
                tile.description, // initial text
                true);

        dialog.show(getChildFragmentManager(), InputDialogFragment2.class.getSimpleName());
    }

    /**
     * The message names the tile's description in either the header or the tile wording; deletion
     * only runs from the confirm action, and cancelling does nothing.
     */
    private void confirmDeleteTile(MenuTile tile) {
        ViewUtils.showConfirmDialog(getContext(),
                getString(R.string.tile_delete_title),
                tile.isHeader ? getString(R.string.tile_delete_msg_header, tile.description) :
                        getString(R.string.tile_delete_msg_tile, tile.description),
                getString(R.string.btn_delete),
                android.R.drawable.ic_dialog_alert,
                () -> deleteTile(tile), null);
    }

    private void deleteTile(MenuTile tile) {
        adapter.removeTile(tile);
    }

    /**
     * Headers never run actions. A click is also dropped while another tile is busy, when the tile
     * left the adapter or when its holder is not bound, so the busy flag always has a holder to
     * live on.
     */
    private void onTileClicked(MenuTile tile) {
        if (tile.isHeader) {
            return;

        }
        if (isHolderBusy()) {
            return;
        }
        int position = adapter.indexOf(tile);
        if (position == -1) {
            return;
        }
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            return;
        }
        // The holder is stored on the tile so that setHolderBusy, which reaches it through
        // selectedTile, can mark it now and clear it from later callbacks.
        selectedTile = tile;
        tile.holder = holder;
        setHolderBusy(true);
        MenuTile.MenuTileAction action = tile.getActionType();
        if (action == null) {
            setHolderBusy(false);
            return;
        }
        // Shared warning text for the four balance-gated actions below.
        String noBalanceWarning =
                getString(R.string.f_show_qr_txt_no_balance, getString(R.string.btn_topup));
        DialogFragment dialog;
        switch (action) {
            case SHOW_LAST_TRIP:
                loadLastTrip();
                return;
            case PAY_BY_CODE:
                // When settings require a balance, a total below 0.01, e.g. 0.004, blocks the
                // action; the busy flag is cleared first because no dialog will come back to clear
                // it.
                if (SettingsManager.getInstance().isDisablePayFromEmpty() && AccountsFragment.getTotalBalance() < 0.01) {
                    setHolderBusy(false);
                    callback.showBalanceWarning(noBalanceWarning);
                    return;
                }
                dialog = PayCodeDialog.newInstance(null, 0, 0);
                dialog.show(getChildFragmentManager(), PayCodeDialog.class.getSimpleName());
                break;
            case PAY_NFC:
                if (SettingsManager.getInstance().isDisablePayFromEmpty() && AccountsFragment.getTotalBalance() < 0.01) {
                    setHolderBusy(false);
                    callback.showBalanceWarning(noBalanceWarning);
                    return;
                }
                // The tile's id1 is handed to the dialog; for PAY_NFC and PAY_QR the busy flag
                // stays set until that dialog's dismiss callback.
                dialog = NfcDialog.newInstance(selectedTile.id1, "");
                dialog.show(getChildFragmentManager(), NfcDialog.class.getSimpleName());
                break;
            case PAY_QR:
                if (SettingsManager.getInstance().isDisablePayFromEmpty() && AccountsFragment.getTotalBalance() < 0.01) {
                    setHolderBusy(false);
                    callback.showBalanceWarning(noBalanceWarning);
                    return;
                }
                dialog = ShowQrDialog.newInstance(selectedTile.id1, "");
                dialog.show(getChildFragmentManager(), ShowQrDialog.class.getSimpleName());
                break;
            case ADD_TRANSPORT_CARD:
                addTransportCard();
                return;
            case ADD_BANK_CARD:
                dialog = NfcCardDialog.newInstance(getString(
                        R.string.bank_card_name_template, TagsFragment.countBankCards() + 1),
                        false);
                dialog.show(getChildFragmentManager(), NfcCardDialog.class.getSimpleName());
                break;
            case ADD_VIRTUAL_CARD: {
                Runnable activationStep = TopUpHelper.isTopUpAllowed() ? this::openCardActivation : null;
                AddVirtualCardDialog.show3(callback, this, activationStep);
                // The virtual-card dialog does not clear the busy flag, so it is cleared after a
                // 500 ms delay instead.
                ViewUtils.postDelayedOnMain(this::resetBusyAfterAdd, 500);
                return;
            }
            case SCAN_QR_CODE:
                if (SettingsManager.getInstance().isDisablePayFromEmpty() && AccountsFragment.getTotalBalance() < 0.01) {
                    setHolderBusy(false);
                    callback.showBalanceWarning(noBalanceWarning);
                    return;
                }
                dialog = QrScanDialog.newInstance(0, 0);
                dialog.show(getChildFragmentManager(), QrScanDialog.class.getSimpleName());
                break;
            case SUBSCRIPTION_MONITOR:
                openSubscriptionDetail(tile);
                return;
            case NAVIGATE:
                navigateToItem(tile);
                return;
            default:
                setHolderBusy(false);
                return;
        }
    }

    /**
     * Draws a 96 dp square filled with a colour picked from the percent, then lets
     * MenuTile.toTileBitmap finish it. Null selects the error colour, above 100 the future colour,
     * below 0 the past colour, 50 to 100 good, 25 to 49 warning and 0 to 24 bad; e.g. 30 gives the
     * warning colour.
     */
    public static Bitmap createTileIcon(Context context, Integer percent) {
        int size = ViewUtils.dpToPx(context, 96);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // pick the fill colour from the monitor's percent value
        int color = ContextCompat.getColor(context,
                percent == null ? R.color.colorMonitorError
                        : percent > 100 ? R.color.colorMonitorFuture
                        : percent < 0 ? R.color.colorMonitorPast
                        : percent > 49 ? R.color.colorMonitorGood
                        : percent > 24 ? R.color.colorMonitorWarning : R.color.colorMonitorBad);
        new Canvas(bitmap).drawColor(color);
        return MenuTile.toTileBitmap(bitmap, true);
    }

    /**
     * Looks through the last loaded tickets for a stub whose ticketId equals the tile's id3 and
     * opens its TicketDialog, which clears the busy flag through onTicketDialogDismissed.
     */
    public void openSubscriptionDetail(MenuTile tile) {
        for (SubscriptionStub stub : SubscriptionStub.fromTickets(tickets, null)) {
            if (stub.ticketId == tile.id3) {
                TicketDialog.newInstance(stub)
                        .show(getChildFragmentManager(), TicketDialog.class.getSimpleName());
                return;
            }
        }
        // no ticket for this tile: offer to remove it
        setHolderBusy(false);
        // The tile is removed only if the user confirms the question.
        callback.askConfirmation(R.string.err_ticket_not_found_remove_tile, () -> removeTile(tile));
    }

    private void resetBusyAfterAdd() {
        setHolderBusy(false);
    }

    private void removeTile(MenuTile tile) {
        adapter.removeTile(tile);
    }

    private void openCardActivation() {
        TopUpHelper.startTopUp(this, callback);
    }

    /**
     * The busy flag is cleared first because navigation opens no dialog that could clear it later.
     */
    private void navigateToItem(MenuTile tile) {
        setHolderBusy(false);
        ItemType target = null;
        try {
            // valueOf throws for a null or unknown name, and the catch below turns that into no
            // navigation at all.
            target = ItemType.valueOf(tile.name1);
        } catch (Exception ex) {
            /* intentionally left blank */
        }
        if (target != null) {
            callback.navigateTo(target, false);
        }
    }

    /**
     * Handles every ticket reply. The banner is hidden only while the fragment is STARTED; on
     * failure a retry is offered only when monitor tiles exist, so a user without monitors sees no
     * error.
     */
    private void reloadSubscriptions(Consumer<List<TicketRaw>> consumer, List<TicketRaw> tickets, AuthException e) {
        boolean alive = getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        if (alive) {
            ViewUtils.setVisibility(banner, View.INVISIBLE);
        }
        if (e != null || tickets == null) {
            // failed to load
            if (alive) {
                if (MenuTile.hasSubscriptionMonitor()) {
                    // The retry goes back through fetchTickets with the same consumer, so the
                    // original continuation still runs after a later success.
                    callback.showRetry(R.string.err_refresh_subscriptions_retry, () -> reloadSubscriptions(consumer));
                }
            }
        } else {
            // The consumer is called even when the fragment is not STARTED, so each consumer must
            // check the lifecycle itself, as applySubscriptions does.
            consumer.accept(tickets);
        }
    }

    private void onTileMenuDismissed(PopupMenu pm) {
        menuOpen = false;
    }

    /**
     * Ignored while a tile action is running. Otherwise the adapter's edit mode and the drag rules
     * follow the toggle, the fab appears only in edit mode and the settings button only outside
     * it.
     */
    private void onEditToggled(CompoundButton buttonView, boolean isChecked) {
        if (isHolderBusy()) {
            return;
        }
        if (adapter != null) {
            adapter.setEditMode(isChecked);
        }
        updateDragState(Prefs.getBoolean("tilesAllowDrag"), isChecked);

        ViewUtils.setVisibility(fab, isChecked ? View.VISIBLE : View.INVISIBLE);
        ViewUtils.setVisibility(btnSettings, isChecked ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Builds the hint overlay for the current mode and ignores the request while a tile is busy or
     * hints are already showing. Hints point 4 dp up or down from their anchors, and the tile hint
     * is skipped when the first tile view is not on screen.
     */
    private void showTutorial(View view) {
        if (isHolderBusy()) {
            return;
        }
        if (!helpOverlay.isHidden()) {
            return;
        }
        View tileView = adapter.findFirstTileView(layoutManager, recyclerView);
        int small = ViewUtils.dpToPx(fab.getContext(), 4);
        helpOverlay.addHint(header.getContainer(), getString(R.string.tile_help_main_menu), -small);
        if (btnEdit.isToggled()) {
            helpOverlay.addHint(fab, getString(R.string.tile_help_add_tile), small);
            helpOverlay.addHint(btnEdit, getString(R.string.tile_help_deselect_edit), small);
            if (tileView != null) {
                helpOverlay.addHint(tileView, getString(R.string.tile_help_tile_edit), 0);
            }
        } else {
            helpOverlay.addHint(btnSettings, getString(R.string.tile_help_btn_settings), -small);
            helpOverlay.addHint(btnEdit, getString(R.string.tile_help_btn_edit), -small);
            if (tileView != null) {
                helpOverlay.addHint(tileView, getString(R.string.tile_help_tile_execute), 0);
            }
        }
        helpOverlay.show();
    }

    /**
     * Posted 250 ms after the view is created to clear any banner the host is still showing.
     */
    private void clearError() {
        callback.setBanner(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity wins over the parent fragment; if neither implements TicketScreenView,
        // attaching fails with a RuntimeException, because the fragment cannot work without it.
        if (context instanceof TicketScreenView || getParentFragment() instanceof TicketScreenView) {
            callback = context instanceof TicketScreenView ?
                    (TicketScreenView) context : (TicketScreenView) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only " +
                    "to " + TicketScreenView.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs once per fragment creation; requireContext cannot throw here because onAttach has
        // already run.
        if (App.getBoxStore().boxFor(MenuTile.class).getAll().size() == 0) {
            // no stored tiles, create initial
            App.getBoxStore().boxFor(MenuTile.class).put(TileDefaults.createDefaultTiles(requireContext(), this, null));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tiles, container, false);
        // The header's menu action goes to the host, so opening the menu needs callback to be set.
        header = new HeaderBar(view.findViewById(R.id.header_inner),
                getString(R.string.f_tiles_header), () -> callback.openMenu());
        header.addActionButton(R.drawable.ic_help_thin_24, helpClickListener);

        fab = view.findViewById(R.id.f_tiles_fab);
        fab.setOnClickListener(fabClickListener);

        banner = view.findViewById(R.id.common_banner);
        bannerText = view.findViewById(R.id.common_banner_text);

        ViewUtils.postDelayedOnMain(this::clearError, 250);
        return view;
    }

    /**
     * Releases the drag manager before the RecyclerView drops its animator and adapter, then
     * releases the wrapper; the fields are nulled because the fragment can outlive its view.
     */
    @Override
    public void onDestroyView() {
        if(dragHelper != null) {
            dragHelper.release();
            dragHelper = null;
        }
        if(recyclerView != null) {
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        if(wrapperAdapter != null) {
            AdapterUtils.releaseAll(wrapperAdapter);
            wrapperAdapter = null;
        }
        adapter = null;
        layoutManager = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onPause() {
        dragHelper.cancelDrag(); // cancel any drag in progress
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Order matters here: the drag manager is configured and wraps the TilePreview before the
     * wrapper becomes the RecyclerView's adapter, and it is attached last. The grid starts outside
     * edit mode, and the first ticket load is started at the end.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        helpOverlay = new TourOverlay((RelativeLayout) view);
        // setup controls etc
        recyclerView = view.findViewById(R.id.f_tiles_recycler_view);
        layoutManager = new StaggeredGridLayoutManager(3, RecyclerView.VERTICAL);

        dragHelper = new DragDropManager();
        dragHelper.setShadow(null);

        updateDragState(Prefs.getBoolean("tilesAllowDrag"), false);

        MenuTileList dataSet = new MenuTileList();
        adapter = new TilePreview(this, dataSet);
        adapter.setLargeFont(Prefs.getBoolean("tilesLargeFont"));
        adapter.setAdvanced(Prefs.getBoolean("tilesAdvanced"));
        // The RecyclerView receives the wrapper, while adapter is kept for all tile operations
        // such as add, update, remove and indexOf.
        wrapperAdapter = dragHelper.wrapAdapter(adapter);
        DragItemAnimator animDef = new DragItemAnimator();

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(wrapperAdapter);
        recyclerView.setItemAnimator(animDef);
        recyclerView.setHasFixedSize(false);

        dragHelper.attach(recyclerView);

        mainButton = view.findViewById(R.id.f_tiles_btn_main);
        // This label is overwritten right away by bindMainButton unless neither branch there
        // applies.
        mainButton.setLabel(R.string.f_tiles_banner_main_btn);
        bindMainButton(mainButton);

        btnEdit = view.findViewById(R.id.f_tiles_btn_edit);
        btnEdit.setColorFore(SettingsManager.getInstance().getAccentColor());
        btnEdit.setOnCheckedChangeListener(editToggleListener);

        btnSettings = view.findViewById(R.id.f_tiles_btn_settings);
        btnSettings.setOnClickListener(settingsClickListener);
        // settings icon colour depends on the theme
        if (Prefs.isDarkTheme(btnSettings.getContext())) {
            btnSettings.setColorFore(SettingsManager.getInstance().getAccentColor());
        } else {
            btnSettings.setColorFore(SettingsManager.getInstance().getPrimaryDarkColor());
        }

        fetchTickets(this::applySubscriptions);
    }

    /**
     * Closes whatever is open, in priority order: a visible help overlay first, then edit mode
     * through performClick so the toggle listener runs. Returns true when it closed something,
     * false when neither was active.
     */
    @Override
    public boolean isSelectable() {
        if (!helpOverlay.isHidden()) {
            helpOverlay.hide();
            return true;
        }
        if (btnEdit.isToggled()) {
            btnEdit.performClick();
            return true;
        }
        return false;
    }

    /**
     * Only a saved result clears the busy flag.
     */
    @Override
    public void onDismissed(boolean saved) {
        if (saved) {
            setHolderBusy(false);
        }
    }

    /**
     * A tile picked in the subscription picker goes the same way as a confirmed tile: added when
     * new, updated otherwise.
     */
    @Override
    public void onTileSelected(MenuTile tile) {
        onTileConfirmed(tile);
    }

    @Override
    public void onCancelled(int actionType, boolean reportBack) {
    }

    /**
     * Action id 1 comes from the add-header dialog and stores a new header tile; id 2 comes from
     * the rename dialog and changes selectedTile, which showRenameDialog set.
     */
    @Override
    public void onInputConfirmed(int actionId, NfcTag cardSource, String inputText) {
        if (actionId == 1) {
            MenuTile tile = MenuTile.createHeader(inputText);
            MenuTile.store(tile);
            if (adapter != null) {
                adapter.addTile(tile);
            }
        } else if (actionId == 2) {
            selectedTile.description = inputText;
            adapter.updateTile(selectedTile);
        }
    }

    @Override
    public void onInputSkipped(int actionId, NfcTag cardSource) {
    }

    @Override
    public String validateInput(int actionId, String inputText) {
        return null;
    }

    /**
     * A reset asks the adapter to rebuild its tiles; the drag rules, font size and advanced mode
     * are then read again from Prefs.
     */
    @Override
    public void onSettingsChanged(boolean reset) {
        if (reset) {
            adapter.resetTiles();
        }
        updateDragState(Prefs.getBoolean("tilesAllowDrag"), btnEdit.isToggled());
        adapter.setLargeFont(Prefs.getBoolean("tilesLargeFont"));
        adapter.setAdvanced(Prefs.getBoolean("tilesAdvanced"));
    }

    /**
     * An unreadable QR shows an error and ends the busy state. A payload with a fareId keeps only
     * that valid fare, passes the payload's tag and leads to the QR payment dialog; without a
     * fareId every valid fare is kept and the pay-by-code dialog follows. lat and lng pass
     * through unchanged.
     */
    @Override
    public void onQrScanned(String code, double lat, double lng) {
        QrPayload payload = QrPayload.parse(code);
        Consumer<List<Fare>> consumer;
        Predicate<Fare> filter;
        String tagId = null;
        if (payload == null) {
            callback.showError(getString(
                    R.string.error_unexpected_server_response,
                    "invalid QR"));
            setHolderBusy(false);
            return;
        }

        if (payload.fareId != null) {
            filter = fare -> matchesFare(payload, fare);
            consumer = fares -> onQrFaresLoaded(payload, lat, lng, fares);
            tagId = payload.alias;
        } else {
            filter = Fare::isValid;
            consumer = fares -> onPaymentFaresLoaded(payload, lat, lng, fares);
        }

        loadFares(filter, consumer, tagId, payload.qrId);
    }

    /**
     * The server reply goes through onFaresResponse, which filters it and then calls the chosen
     * consumer.
     */
    private void loadFares(Predicate<Fare> filter, Consumer<List<Fare>> consumer, String tagId, String code) {
        RetrofitClient.ApiCallback<List<SubscriptionRaw>> callback =
                (list, e) -> onFaresResponse(filter, consumer, list, e);

        RetrofitClient.getInstance().getSubscriptions(tagId, code, callback);
    }

    /**
     * A fare matches only when it is valid and its id equals the payload's fareId.
     */
    private static boolean matchesFare(QrPayload payload, Fare fare) {
        return fare.isValid() && fare.getId() == payload.fareId;
    }

    /**
     * onFaresResponse always passes a list, never null. An empty list means no fare for this QR, a
     * list where no fare has tags means insufficient funds, and otherwise the payment dialog
     * opens; the busy flag is cleared in every case.
     */
    private void onQrFaresLoaded(
            QrPayload data, double lat, double lng, List<Fare> fares) {
        if(fares == null) {
            // ignore, handled in onFaresResponse
            return;
        }
        // show options
        if (fares.size() == 0) {
            callback.showError(getString(R.string.error_no_qr_fare));
        } else if (!TagsFragment.anyFareHasTags(fares)) {
            callback.showError(getString(R.string.err_insufficient_funds));
        } else {
            PayQrDialog dialog = PayQrDialog.newInstance(
                    new ArrayList<>(fares), data.alias, data.qrId, lat, lng);
            dialog.show(getChildFragmentManager(), PayQrDialog.class.getSimpleName());
        }
        setHolderBusy(false);
    }

    private void onPaymentFaresLoaded(
            QrPayload data, double lat, double lng, List<Fare> fares) {
        if(fares == null) {
            // ignore, handled in onFaresResponse
            return;
        }
        // show options
        if (fares.size() == 0) {
            callback.showError(getString(R.string.error_no_qr_fare));
        } else if (!TagsFragment.anyFareHasTags(fares)) {
            callback.showError(getString(R.string.err_insufficient_funds));
        } else {
            PayCodeDialog dialog = PayCodeDialog.newInstance(new PayCodeDialog.FareArgs(
                            new ArrayList<>(fares), data.qrId),
                    lat, lng);
            dialog.show(getChildFragmentManager(), PayCodeDialog.class.getSimpleName());
        }
        setHolderBusy(false);
    }


    /**
     * Returns when detached, then clears the host banner. An error with code 4 shows the not-found
     * message, other errors show the neutral message unless already handled, and a null list shows
     * it too; each of these clears the busy flag because the consumer will not run.
     */
    private void onFaresResponse(Predicate<Fare> filter, Consumer<List<Fare>> consumer, List<SubscriptionRaw> raw, AuthException e) {
        if(getContext() == null) { // activity is gone
            return;
        }
        callback.setBanner(null);
        if (e != null) {
            if (e.code == 4) {
                // empty tag code
                callback.showError(getString(R.string.err_transport_code_not_found, ""));
            } else if (!e.isHandled()) {
                callback.showError(getString(R.string.err_server_neutral));
            }
            // stop loader
            setHolderBusy(false);
            return;
        }
        if (raw == null) {
            callback.showError(getString(R.string.err_server_neutral));
            setHolderBusy(false);
            return;
        }

        List<Fare> onlyValid = new ArrayList<>(); // avoid mutating source array
        for (int i = 0; i < raw.size(); i++) {
            Fare fare = Fare.fromRaw(getContext(), raw.get(i));
            // A null filter keeps every fare that converts; fares that fail to convert are always
            // dropped.
            if (fare != null && (filter == null || filter.test(fare))) {
                onlyValid.add(fare);
            }
        }
        consumer.accept(onlyValid);
    }

    @Override
    public void onNoopAction() {
        setHolderBusy(false);
    }

    private void reloadSubscriptions(Consumer<List<TicketRaw>> consumer) {
        fetchTickets(consumer);
    }

    /**
     * Dispatches the confirmed top-up amount by dialog code: 2 Victoria, 5 card, 3 M-Pesa, and 4 web
     * payment with the amount rounded to a whole number, e.g. 12.5 becomes 13; other codes do
     * nothing.
     */
    @Override
    public void onValueConfirmed(int code, double value) {
        if (code == 2) {
            TopUpHelper.startVictoriaTopUp(this, callback, value);
        } else if (code == 5) {
            TopUpHelper.startCardTopUp(this, callback, value);
        } else if (code == 3) {
            TopUpHelper.startMpesaTopUp(this, callback, value);
        } else if (code == 4) {
            TopUpHelper.startOnlineTopUp((ActivityMain) getActivity(), null, (int) Math.round(value),
                    Prefs.getLong("s1"), callback);
        }
    }

    @Override
    public void onDialogDismissed3() {
        setHolderBusy(false);
    }

    @Override
    public void onTopUpSucceeded() {
        callback.showSuccess(R.string.msg_stt_topup_success);
        reloadAccounts();
    }

    @Override
    public void onPaymentResult(String errorMessage) {
        if (!TextUtils.isEmpty(errorMessage)) {
            callback.showError(errorMessage);
        } else {
            callback.showSuccess(R.string.f_tags_tag_topped_msg);
        }
    }

    @Override
    public void onAppeal(long tagId) {
        if (callback != null) {
            callback.openAppeal(tagId);
        }
    }

    @Override
    public void onDialogDismissed() {
        setHolderBusy(false);
    }

    @Override
    public void onCardSaved(NfcTag card) {
        callback.showNotice(getString(R.string.msg_virtual_card_purchased, card.getName()));
    }

    @Override
    public void onTagSaved(NfcTag card) {
        if (getContext() != null && callback != null) {
            callback.showSuccess(R.string.f_tags_save_success);
        }
    }

    /**
     * In offline mode the card is only stored locally and no result message follows; online, the
     * server's reply is handled in handleNfcSaveResult.
     */
    @Override
    public void onCardSelected(NfcTag card) {
        ResultCallback<String> saveCallback = this::handleNfcSaveResult;
        if (SettingsManager.getInstance().isRequire3DS()) {
            App.getBoxStore().boxFor(NfcTag.class).put(card);
        } else {
            ServerApi.postTag(card, saveCallback);
        }
    }

    /**
     * Replies arriving while the fragment is not STARTED are dropped. Error code 9 and 4 get their
     * own messages, and any other error shows its message text.
     */
    private void handleNfcSaveResult(String reply, UserError e) {
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }
        if (e != null) {
            switch (e.getErrorCode()) {
                case 9:
                    callback.showError(getString(R.string.err_saving_card_9));
                    break;
                case 4:
                    callback.showError(getString(R.string.err_saving_card_4));
                    break;
                default:
                    callback.showMessage(e.getMessage());
            }
            return;
        }
        // An empty or null reply is logged to the audit log and reported as a network error.
        if ("".equals(reply) || reply == null) {
            AuditEvent.log("net", "EMPTY RESPONSE RECEIVED!");
            callback.showError(getString(R.string.err_network));
            return;
        }

        try {
            NfcTag card = NfcTag.fromJson(new JSONObject(reply));
            if (card == null) {
                // A reply that does not parse into a card is thrown as a JSONException so it ends
                // up in the same catch branch as malformed JSON.
                throw new JSONException("Cannot parse to NfcTag");
            } else {
                App.getBoxStore().boxFor(NfcTag.class).put(card);
                if (callback != null && getContext() != null) {
                    callback.showSuccess(R.string.f_tags_save_success_card);
                }
            }
        } catch (JSONException ex) {
            AuditEvent.logException(ex);
            ViewUtils.logException(ex);
            callback.showError(getString(R.string.err_network));
        }
    }

    /**
     * Ignored when detached or not STARTED. Otherwise the busy flag is cleared and the paid amount
     * is shown, formatted in the entry's own currency, e.g. symbol and digits from
     * entry.getCurrency().
     */
    @Override
    public void onEntrySelected(EventEntry entry) {
        if (getContext() == null || !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            // activity is gone
            return;
        }

        setHolderBusy(false);

        CurrencyFormat format = CurrencyFormat.of(entry.getCurrency());
        String total = DateFormatter.formatAmount(entry.getAmount(), format.getSymbol(),
                format.getDigits());
        String message = getString(R.string.msg_payment_qr_success, total);
        callback.showNotice(message);
        // to show it later in event list
        App.getBoxStore().boxFor(EventEntry.class).put(entry);
    }

    public void onCreditEntryCancelled() {
        setHolderBusy(false);
    }

    @Override
    public void onEntryPicked(EventEntry entry) {
        onEntrySelected(entry);
    }

    @Override
    public void onTicketDialogDismissed(boolean removed) {
        setHolderBusy(false);
    }

    /**
     * The ticket is stored with the current time as its added date and kept as pendingTicket. With
     * the addTicketMonitor preference a monitor tile is added right away; otherwise the user is
     * asked, and onChoiceMade finishes the job.
     */
    @Override
    public void onTicketChosen(TicketRaw result) {
        // save and store
        Ticket ticket = Ticket.fromRaw(result);
        ticket.setPurchaseDate(new Date());
        App.getBoxStore().boxFor(Ticket.class).put(ticket);
        pendingTicket = result;
        if (Prefs.getBoolean("addTicketMonitor")) {
            addSubscriptionTile(pendingTicket);
        } else {
            ChoiceDialogFragment dialog = ChoiceDialogFragment.newInstance(100500,
                    getString(R.string.dlg_add_ticket_monitor_header),
                    getString(R.string.dlg_add_ticket_monitor_message),
                    getString(R.string.dlg_add_ticket_monitor_checkbox),
                    false,
                    new String[]{getString(R.string.btn_cancel), getString(R.string.btn_add)},
                    1);
            dialog.show(getChildFragmentManager(), ChoiceDialogFragment.class.getSimpleName());
        }
    }

    @Override
    public void onChoiceMade(int dialogId, int index, boolean checkboxChecked) {
        // Index 1 is the Add button, given second in the button array; the tile is only added for
        // dialog id 100500 and while the fragment is STARTED.
        if (dialogId == 100500 && index == 1 && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            if (pendingTicket != null) {
                addSubscriptionTile(pendingTicket);
            }
        }
    }

    /**
     * Returning null accepts the amount. Zero or a negative value is rejected, and so is any
     * amount above the configured maximum, whose message shows that limit formatted in the app
     * currency.
     */
    @Override
    public String validateValue(int code, double value) {
        if (value <= 0) {
            return getString(R.string.ac_addcard_err_sum);
        }
        if (value > SettingsManager.getInstance().getMaxTopupAmount()) {
            CurrencyFormat format = CurrencyFormat.of(SettingsManager.getInstance().getCurrencyCode());
            return getString(R.string.err_topup_amount_over_limit,
                    DateFormatter.formatAmount(SettingsManager.getInstance().getMaxTopupAmount(), format.getSymbol(),
                            format.getDigits()));
        }
        return null;
    }

    @Override
    public void onDialogDismissed2() {
        setHolderBusy(false);
    }

    /**
     * Each tile returned by the query built from id3Property with tagId and from
     * actionTypeProperty with the SUBSCRIPTION_MONITOR name, compared case-insensitively, is
     * removed through the adapter.
     */
    @Override
    public void onDeleteRequested(long tagId) {
        App.getBoxStore().boxFor(MenuTile.class)
                .query().equal(MenuTileEntityInfo.id3Property, tagId)
                .and().equal(MenuTileEntityInfo.actionTypeProperty, MenuTile.MenuTileAction.SUBSCRIPTION_MONITOR.name(),
                QueryBuilder.StringOrder.CASE_INSENSITIVE
        ).build().find().forEach(tile -> adapter.removeTile(tile));
    }

    @Override
    public void onDismissed(Boolean subscriptionAdded) {
        setHolderBusy(false);
    }


    @Override
    public void onStoreRequested(long tagId) {
        FareMarketDialog dialog = FareMarketDialog.newInstance(tagId);
        dialog.show(getChildFragmentManager(), FareMarketDialog.class.getSimpleName());
    }

    /**
     * Shows the banner and progress on the host before the web payment starts, passing amount,
     * currency and tag through unchanged.
     */
    @Override
    public void onKhalesOpened(int amount, String currency, long tagId) {
        callback.setBanner(this.getString(R.string.d_webview_khales_banner));
        callback.showProgress();
        TopUpHelper.startOnlineTopUp((ActivityMain) getActivity(), currency, amount, tagId, callback);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * These Selectable methods only pass the call on to the host, so they need callback to be set.
     */
    @Override
    public AccountStore getAccount() {
        return callback.getAccount();
    }

    @Override
    public boolean canNavigate(ItemType tab) {
        return callback.canNavigate(tab);
    }

    /**
     * Only a cancelled scan (closed without a code) clears the busy flag here; after a scanned code
     * the fare loading clears it.
     */
    @Override
    public void onScanDialogClosed(boolean cancelled) {
        if (cancelled) {
            setHolderBusy(false);
        }
    }

    @Override
    public void setActive(boolean active) {
        callback.setActive(active);
    }

    @Override
    public void onCancelled(int msgId) {
    }

    @Override
    public void onDismissed(long tagId) {
        setHolderBusy(false);
    }

    @Override
    public void onDismissed() {
        setHolderBusy(false);
    }

    @Override
    public void onQrDialogDismissed() {
        onDismissed();
    }

    /**
     * Shows the blocked-card warning and then resets the host's card flow; both steps are skipped
     * when the fragment is detached.
     */
    @Override
    public void onMaxRetriesReached() {
        if (callback != null) {
            callback.showWarning(R.string.err_add_transport_card_blocked);
        }
        if (callback != null) {
            callback.resetCardFlow();
        }
    }
}
