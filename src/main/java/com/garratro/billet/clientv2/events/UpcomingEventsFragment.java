/*
 * The upcoming events (UPCOMING_EVENTS, also the button on the event tickets screen), listed from
 * the bundled res/raw/demo_events.json, read as the shop reads its items. Tapping an event opens
 * its venue's sector scheme (SectorPickerDialog); the chosen sector is paid through
 * CardPaymentDialog, and the paid ticket joins the list in Prefs "purchasedIds" that the event
 * tickets screen (TicketsFragment) shows: the event, with the user as the person and the sector as
 * the seat. The fragment needs a host implementing TicketScreenView, its activity or its parent
 * fragment.
 */
package com.garratro.billet.clientv2.events;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.control.HeaderBar;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.trip.TicketScreenView;
import currency.CurrencyFormat;
import prefs.Prefs;

public class UpcomingEventsFragment extends Fragment
        implements SectorPickerDialog.SectorSelectListener, CardPaymentDialog.PaymentListener {
    private TicketScreenView host;
    private List<UpcomingEvent> events;
    /**
     * The event whose sector scheme was opened and the sector chosen there, kept for the payment.
     */
    private UpcomingEvent selectedEvent;
    private String selectedSector;

    /**
     * An event on sale: what a bought ticket keeps of it, and its venue's sector scheme (the
     * DemoSectors JSON SectorPickerDialog reads).
     */
    static class UpcomingEvent extends DemoEvent {
        JsonObject scheme;
    }

    public static UpcomingEventsFragment newInstance() {
        UpcomingEventsFragment fragment = new UpcomingEventsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    private static String formatPrice(double price) {
        CurrencyFormat currencyFormat = CurrencyFormat.forCode(SettingsManager.getInstance().getCurrencyCode());
        return DateFormatter.formatDecimalWithUnit(price, currencyFormat.getDecimals(), currencyFormat.getSymbol());
    }

    private void onEventClicked(AdapterView<?> parent, View view, int position, long id) {
        selectedEvent = events.get(position);
        SectorPickerDialog.newInstance(selectedEvent.scheme.toString(), selectedEvent.name)
                .show(getChildFragmentManager(), SectorPickerDialog.class.getSimpleName());
    }

    /**
     * The sector's price travels through CardPaymentDialog and comes back to onPaid.
     */
    @Override
    public void onSectorSelected(String name, double price) {
        selectedSector = name;
        CardPaymentDialog.newInstance(price, selectedEvent.name + ", " + name + ": " + formatPrice(price))
                .show(getChildFragmentManager(), CardPaymentDialog.class.getSimpleName());
    }

    /**
     * Adds the ticket to the bought events in "purchasedIds"; the person is the user's name from
     * the stored profile, or the login without one.
     */
    @Override
    public void onPaid(double price) {
        Gson gson = new Gson();
        List<DemoEvent> purchased = gson.fromJson(Prefs.getString("purchasedIds"),
                new TypeToken<ArrayList<DemoEvent>>() {
                }.getType());
        if (purchased == null) {
            purchased = new ArrayList<>();
        }
        DemoEvent.Person person = new DemoEvent.Person();
        person.name = UserProfile.getStored().getDisplayName();
        if (person.name == null) {
            person.name = host.getAccountStore().getCurrentLogin();
        }
        person.seat = selectedSector;
        DemoEvent ticket = new DemoEvent();
        ticket.id = selectedEvent.id;
        ticket.name = selectedEvent.name;
        ticket.time = selectedEvent.time;
        ticket.place = selectedEvent.place;
        ticket.persons = Collections.singletonList(person);
        purchased.add(ticket);
        Prefs.putString("purchasedIds", gson.toJson(purchased));
        host.showPaymentMessage(formatPrice(price) + " paid. Tap here to see your tickets", this::openTickets);
    }

    private void openTickets() {
        host.navigateToItem(ItemType.EVENT_TICKETS, false);
    }

    /**
     * Uses the activity as host if it implements TicketScreenView, otherwise the parent fragment,
     * and throws a RuntimeException if neither does.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Object component = context;
        if (!(context instanceof TicketScreenView)) {
            if (getParentFragment() instanceof TicketScreenView) {
                component = getParentFragment();
            } else {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + TicketScreenView.class.getSimpleName() + " implementation.");
            }
        }
        host = (TicketScreenView) component;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.demo_fragment_events, container, false);
        new HeaderBar(view.findViewById(R.id.header_inner), getString(R.string.drawer_upc_events), () -> host.onHomeRequested());
        events = new Gson().fromJson(ViewUtils.readRawResource(inflater.getContext(), R.raw.demo_events),
                new TypeToken<ArrayList<UpcomingEvent>>() {
                }.getType());
        List<String> rows = new ArrayList<>();
        for (UpcomingEvent event : events) {
            rows.add(event.name + "\n" + event.time + ", " + event.place);
        }
        ListView list = view.findViewById(R.id.f_events_list);
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(this::onEventClicked);
        if (savedInstanceState != null && savedInstanceState.getInt("selectedEvent", -1) >= 0) {
            selectedEvent = events.get(savedInstanceState.getInt("selectedEvent"));
            selectedSector = savedInstanceState.getString("selectedSector");
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedEvent != null && events != null) {
            outState.putInt("selectedEvent", events.indexOf(selectedEvent));
            outState.putString("selectedSector", selectedSector);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }
}
