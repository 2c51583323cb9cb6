/*
 * Lists the user's tickets and refreshes them from the server. When the switch is on, a divider
 * and the old tickets follow the main list. refreshList builds the list from two box-store
 * queries; loadTickets asks the server for the current list. onTicketsLoaded converts that reply,
 * replaces every stored ticket with it and redraws. A restored view state, pull-to-refresh and a
 * purchase from FareMarketDialog each start a load. The host activity or parent fragment must
 * implement TicketScreenView, which receives errors, messages, the home action and a refresh
 * request.
 */
package app.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.FabAccent;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.data.common.TicketRaw;
import com.garratro.billet.commonlib.data.dto.Ticket;
import com.garratro.billet.commonlib.data.dto.TicketEntityInfo;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import prefs.Prefs;

import app.trip.TicketScreenView;

import app.ui.adapter.TicketFareAdapter;

public class TicketsFragment extends Fragment implements FareMarketDialog.FareMarketListener {



    private TicketScreenView listener;


    private SwipeRefreshLayout refreshLayout;
    private SwitchAccent oldTicketsSwitch;

    private TextView banner;
    private FabAccent addFab;

    /**
     * Created in onCreateView. refreshList and loadTickets both read it, so they must not run
     * before the view exists.
     */
    private TicketFareAdapter adapter;


    public TicketsFragment() {}


    public static TicketsFragment newInstance() {
        TicketsFragment fragment = new TicketsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }




    /**
     * Both queries compare expiryDate with the current time and sort by expiry date, latest first.
     * The result is copied into an ArrayList so the divider and the old tickets can be appended.
     */
    private void refreshList() {
        List<Ticket> list = new ArrayList<Ticket>(App.getBoxStore().boxFor(Ticket.class).query().greater(
                TicketEntityInfo.expiryDateProperty, new Date())
                .sort((t1, t2) -> compareByDateDesc(t1, t2)).build().find());

        // Show a divider and old tickets if the old-tickets switch is ON

        if (oldTicketsSwitch.isChecked()) {
            // The divider is a plain Ticket marked isDivider, which tells it apart from real
            // tickets in the list.
            Ticket t = new Ticket();
            t.isDivider = true;
            list.add(t);

            list.addAll(App.getBoxStore().boxFor(Ticket.class).query().less(
                    TicketEntityInfo.expiryDateProperty, new Date())
                    .sort((t1, t2) -> compareByDateDescOld(t1, t2)).build().find());
        }

        adapter.setTickets(list);

        // The divider counts as an entry, so with the switch on the list must hold more than one
        // item to hide the banner, e.g. a list with only the divider (size 1) shows "no tickets".
        int threshold = 0;
        if (oldTicketsSwitch.isChecked()) {
            threshold = 1;
        }


        if (list.size() > threshold) {
            AppUtils.fadeToVisibility(banner, View.INVISIBLE);
        } else {
            AppUtils.fadeToVisibility(banner, View.VISIBLE);
            banner.setText(R.string.banner_have_no_tickets);
        }

    }


    private static int compareByDateDesc(Ticket t1, Ticket t2) {
        // The arguments are swapped to sort latest first, e.g. expiries of 200 and 100 give
        // Long.compare(100, 200) = -1, so 200 comes before 100.
        return Long.compare(t2.getExpiryDate().getTime(), t1.getExpiryDate().getTime());
    }


    private static int compareByDateDescOld(Ticket t1, Ticket t2) {
        return Long.compare(t2.getExpiryDate().getTime(), t1.getExpiryDate().getTime());
    }


    private void loadTickets(boolean animate) {
        RetrofitClient.ApiCallback<List<TicketRaw>> callback = (list, error) -> onTicketsLoaded(list, error);

        if (animate && refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }

        banner.setText(R.string.banner_loafing_tickets);
        // The loading banner appears only when no real ticket is shown: an empty adapter, or one
        // holding just the divider while the switch is on.
        if (((oldTicketsSwitch.isChecked() && adapter.getCount() == 1) || adapter.getCount() == 0)) {
            AppUtils.fadeToVisibility(banner, View.VISIBLE);
        }

        RetrofitClient.getInstance().getTickets(callback);
    }



    private void saveTickets(ArrayList<Ticket> tickets) {
        // Every stored ticket is removed before the new list is stored, so tickets missing from
        // the server reply are dropped locally.
        App.getBoxStore().boxFor(Ticket.class).removeAll();
        App.getBoxStore().boxFor(Ticket.class).put(tickets);
    }


    private void onTicketsLoaded(List<TicketRaw> tickets, AuthException error) {
        // A reply that arrives after detach is ignored, and the spinner is left as it is.
        if (getContext() == null || listener == null) {
            return;
        }

        // The spinner is stopped for every outcome past the guard.
        refreshLayout.setRefreshing(false);
        banner.setText(R.string.banner_have_no_tickets);
        if (error != null) {
            listener.showError(error.toUserMessage(getContext()));

        } else {
            if (tickets == null) {
                // A null list with no error is treated as a server fault, and nothing is stored.
                listener.showErrorResource(R.string.err_server_neutral);
                return;
            }


            // Persist the list of tickets, replacing the older copies if any

            final ArrayList<Ticket> tx = new ArrayList<>();
            for (TicketRaw raw : tickets) {
                tx.add(Ticket.fromRaw(raw));
            }

            // The save is handed to the box store as a runnable; refreshList then reads the store
            // to redraw.
            App.getBoxStore().runInTx(() -> saveTickets(tx));
            refreshList();

            // The add button appears only after a successful load, and only when the settings do
            // not hide the ticket store.
            if (!SettingsManager.getInstance().isHideTicketStore()) {
                AppUtils.fadeToVisibility(addFab, View.VISIBLE);
            }
        }

    }


    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        refreshList();
    }


    private void onAddClicked(View v) {
        // Records in Prefs, under "hsTicketAdd", that the add action was used, then opens the fare
        // market.
        Prefs.putBoolean("hsTicketAdd", true);
        // Shown through the child fragment manager, which makes this fragment the dialog's parent
        // fragment.
        FareMarketDialog.newInstance(null).show(getChildFragmentManager(), FareMarketDialog.class.getSimpleName());
    }


    private void reloadData() {
        listener.refreshList();
    }




    private final View.OnClickListener addClickListener = v -> onAddClicked(v);

    @Override
    public void onTicketChosen (TicketRaw ticketRaw) {
        // The purchase is stored locally right away with the current time as its purchase date,
        // then a server reload starts with the spinner showing.
        Ticket t = Ticket.fromRaw(ticketRaw);
        t.setPurchaseDate(new Date());
        App.getBoxStore().boxFor(Ticket.class).put(t);
        loadTickets(true);

        listener.showMessage(R.string.msg_ticket_purchased_refreshing);
    }





    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if ((context instanceof TicketScreenView)) {
            listener = (TicketScreenView) context;
        } else if (getParentFragment() instanceof TicketScreenView) {
            listener = (TicketScreenView) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + TicketScreenView.class.getSimpleName() + " implementation.");
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_tickets, container, false);

        // Header bar configuration

        new HeaderBar(root.findViewById(R.id.header_inner), getString(R.string.f_tickets_title),
                () -> listener.onHomeRequested());


        oldTicketsSwitch = root.findViewById(R.id.f_tickets_switch_old);
        // Toggling only redraws from stored data; there is no server call.
        oldTicketsSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                onSwitchChanged(buttonView, isChecked));

        refreshLayout = root.findViewById(R.id.f_tickets_list_swipe);
        // Passes false because the refresh layout already shows its own spinner for a pull.
        refreshLayout.setOnRefreshListener(() -> loadTickets(false));
        refreshLayout.setColorSchemeColors(SettingsManager.getInstance().getPrimaryDarkColor(), SettingsManager.getInstance().getAccentColor());

        ListView listView = root.findViewById(R.id.f_tickets_list);
        // Starts empty and is filled by refreshList.
        listView.setAdapter(this.adapter = new TicketFareAdapter(refreshLayout.getContext(), new ArrayList<>()));

        this.banner = root.findViewById(R.id.f_tickets_list_banner);
        this.addFab = root.findViewById(R.id.f_tickets_fab);
        addFab.setOnClickListener(addClickListener);


        return root;
    }



    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // The host refresh is queued on the main thread. The list is drawn from stored data at
        // once, and a server load then starts.
        AppUtils.runOnMainThread(() -> reloadData());
        refreshList();
        loadTickets(true);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that late server replies stop at the guard in onTicketsLoaded.
        listener = null;

    }


    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
