/*
 * Shows a bottom sheet with the details of one stored event, whose id is passed through the
 * arguments. onCreateView takes a general-purpose details layout, gives the rows it needs here
 * fixed text sizes and labels, and hides the rest. It also sets up a popup menu offering an
 * appeal, then looks up the event and hands it to showEvent. showEvent fills in the rows and shows
 * or hides them depending on whether the event is a ticket payment and which fields are present.
 * The host resolved in onAttach receives the appeal request and the dismissal, each keyed by
 * eventId.
 */
package app.events.ui;

import static android.util.TypedValue.COMPLEX_UNIT_SP;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import binding.DialogEventDetailsBinding;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.saptco.android.afct.R;
import currency.CurrencyFormat;

import java.util.Date;

@SuppressLint("SetTextI18n")
public class EventDetailsSheet extends BottomSheetDialogFragment {
    private static final String ARG_LONG_EVENT_ID = "argEventId";
    private static final String ARG_BOOL_ACTIONS = "argShowActions";

    /**
     * Stays 0 when arguments are missing, and the lookup in onCreateView is skipped for any id
     * below 1.
     */
    private long eventId;
    private DetailsListener listener;
    /**
     * Stops the popup from being shown a second time while it is already open; the menu's dismiss
     * listener resets it.
     */
    private boolean menuOpen = false;

    /**
     * These view fields are assigned in onCreateView and written by showEvent, so showEvent may
     * only run after the view has been created.
     */
    private TextView dateView;
    private TextView paymentTypeView;
    private TextView amountView;
    private TextView terminalView;
    private TextView idView;
    private TextView ticketNoView;
    private TextView routeView;
    private TextView busRegView;
    private TextView driverView;
    private TextView priceView;
    private TextView commissionView;

    private boolean onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Matches the item with id 1 that onCreateView adds to the popup. Any other id does
            // nothing.
            case 1:
                if (listener != null) listener.onAppeal(eventId);
                break;
        }


        // Returns true for every item, so every click counts as handled.
        return true;
    }

    private void onMenuDismissed(PopupMenu menu) {
        menuOpen = false;
    }

    private void onActionsClick(PopupMenu menu, View v) {
        if (menuOpen) {
            return;
        }
        menuOpen = true;
        menu.show();
    }

    public static EventDetailsSheet newInstance(long id, boolean showActions) {
        final EventDetailsSheet sheet = new EventDetailsSheet();

        final Bundle bundle = new Bundle();
        bundle.putLong(ARG_LONG_EVENT_ID, id);
        bundle.putBoolean(ARG_BOOL_ACTIONS, showActions);
        sheet.setArguments(bundle);

        return sheet;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Object parent = context;
        // Same resolution as the payment dialog: the activity is preferred, a parent fragment is
        // the fallback, and anything else throws.
        if (!(context instanceof DetailsListener)) {
            if (getParentFragment() instanceof DetailsListener) {
                parent = getParentFragment();
            } else {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                        + DetailsListener.class.getSimpleName() + " implementation.");
            }
        }
        listener = (DetailsListener) parent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCancelable(true);

        // Cancelable with no title bar, in the bottom-sheet dialog style.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyleBpcBottom);

        if (getArguments() != null) {
            eventId = getArguments().getLong(ARG_LONG_EVENT_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final DialogEventDetailsBinding binding = DialogEventDetailsBinding.inflate(inflater);
        EventEntry event;


        // The binding's field names come from the shared layout and do not match what they show
        // here. For example, tripDataPayDate holds the driver and tripDataStopFrom the commission.
        // The first four views form the header at 20 sp; the labelled rows use 14 sp.
        dateView = binding.itemEventDate;
        dateView.setTextSize(COMPLEX_UNIT_SP, 20);
        paymentTypeView = binding.itemEventAction;
        paymentTypeView.setTextSize(COMPLEX_UNIT_SP, 20);
        amountView = binding.itemEventSum;
        amountView.setTextSize(COMPLEX_UNIT_SP, 20);
        terminalView = binding.itemEventActionType;
        terminalView.setTextSize(COMPLEX_UNIT_SP, 20);

        idView = binding.tripDataId;
        idView.setTextSize(COMPLEX_UNIT_SP, 14);
        binding.tripLabelId.setTextSize(COMPLEX_UNIT_SP, 14);
        binding.tripLabelId.setText("ID");

        ticketNoView = binding.tripDataAction;
        ticketNoView.setTextSize(COMPLEX_UNIT_SP, 14);
        binding.tripLabelAction.setTextSize(COMPLEX_UNIT_SP, 14);
        binding.tripLabelAction.setText("Ticket No:");

        routeView = binding.tripDataStatus;
        routeView.setTextSize(COMPLEX_UNIT_SP, 14);
        binding.tripLabelStatus.setTextSize(COMPLEX_UNIT_SP, 14);
        binding.tripLabelStatus.setText("Route:");

        busRegView = binding.tripDataEventDate;
        busRegView.setTextSize(COMPLEX_UNIT_SP, 14);
        binding.tripLabelEventDate.setTextSize(COMPLEX_UNIT_SP, 14);
        binding.tripLabelEventDate.setText("Bus Registration:");

        driverView = binding.tripDataPayDate;
        driverView.setTextSize(COMPLEX_UNIT_SP, 14);
        binding.tripLabelPayDate.setTextSize(COMPLEX_UNIT_SP, 14);
        binding.tripLabelPayDate.setText("Driver:");

        priceView = binding.tripDataTerminalDate;
        priceView.setTextSize(COMPLEX_UNIT_SP, 14);
        binding.tripLabelTerminalDate.setTextSize(COMPLEX_UNIT_SP, 14);
        binding.tripLabelTerminalDate.setText("Ticket Price:");

        commissionView = binding.tripDataStopFrom;
        commissionView.setTextSize(COMPLEX_UNIT_SP, 14);
        binding.tripLabelStopFrom.setTextSize(COMPLEX_UNIT_SP, 14);
        binding.tripLabelStopFrom.setText("Commission:");

        // Fixes the header icons: the closed status icon is shown, the share and open buttons are
        // hidden, and the action icon is made fully opaque so it can anchor the menu.
        binding.itemEventIconStatusClosed.setVisibility(View.VISIBLE);
        binding.itemEventIconStatusOpen.setVisibility(View.GONE);
        binding.showHtmlBtnShare.setVisibility(View.GONE);
        binding.showHtmlBtnOpen.setVisibility(View.GONE);
        binding.itemEventActionIcon.setVisibility((getArguments() == null || getArguments().getBoolean(ARG_BOOL_ACTIONS)) ? View.VISIBLE : View.GONE);
        binding.itemEventActionIcon.setAlpha(1f);


        // The menu is built once per view and anchored to the action icon. Its click and dismiss
        // listeners route back to the handlers above.
        PopupMenu menu = new PopupMenu(binding.itemEventActionIcon.getContext(), binding.itemEventActionIcon);
        menu.getMenu().add(0, 1, 1, R.string.menu_entry_make_appeal);
        menu.setOnMenuItemClickListener(this::onMenuItemSelected);
        menu.setOnDismissListener(this::onMenuDismissed);
        binding.itemEventActionIcon.setOnClickListener(v -> onActionsClick(menu, v));


        ((View)binding.tripDataStopTo.getParent()).setVisibility(View.GONE);
        ((View)binding.tripDataMerchant.getParent()).setVisibility(View.GONE);
        ((View)binding.tripDataTransport.getParent()).setVisibility(View.GONE);
        ((View)binding.tripDataService.getParent()).setVisibility(View.GONE);
        ((View)binding.tripDataFare.getParent()).setVisibility(View.GONE);
        ((View)binding.tripDataAmount.getParent()).setVisibility(View.GONE);
        ((View)binding.tripDataCurrency.getParent()).setVisibility(View.GONE);

        ((View)binding.tripDataTagName.getParent()).setVisibility(View.GONE);
        ((View)binding.tripDataTagNumberDsp.getParent()).setVisibility(View.GONE);
        ((View)binding.tripDataTagType.getParent()).setVisibility(View.GONE);

        ((View)binding.tripDataAccount.getParent()).setVisibility(View.GONE);
        ((View)binding.tripDataTicket.getParent()).setVisibility(View.GONE);


        // When the id is below 1 or no event is found, showEvent is not called, and the rows keep
        // only their labels and sizes.
        event = (eventId < 1) ? null : (EventEntry) App.getBoxStore().boxFor(EventEntry.class).get(eventId);
        if (event != null) {
            showEvent(event);
        }

        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // listener is null after onDetach, so a dismissal that happens after detach is not
        // reported.
        if (listener != null) {
            listener.onSheetDismissed(eventId);
        }
    }

    public void showEvent(EventEntry event) {
        // The payment date is preferred; the event date is used only when there is no payment
        // date.
        Date date = (event.getPaymentDate() == null) ? event.getEventDate() : event.getPaymentDate();
        dateView.setText(DateFormatter.formatDateAndTime(date));

        // The currency comes from the event itself, not from the app settings.
        CurrencyFormat currFormat = CurrencyFormat.forCurrency(event.getCurrency());
        // The amount is passed as stored, formatted with zero fraction digits.
        amountView.setText(DateFormatter.formatDecimalWithUnit(event.getAmount(), 0, currFormat.getUnit()));

        if (event.isTicketPayment()) {
            // Ticket payments are labelled by idtagType, and the terminal line is shown only for
            // them.
            paymentTypeView.setText("virtual_card".equals(event.idtagType) ? "Lipafare Ticket Payment" : "MPESA Ticket Payment");
            terminalView.setVisibility(View.VISIBLE);
            // The terminal text is taken from the first non-empty of these: the parameters entry
            // "terminalId", then getTerminalId(), then getDeviceId(), which is used as is.
            terminalView.setText((event.parameters != null && !TextUtils.isEmpty(event.parameters.get("terminalId"))) ? event.parameters.get("terminalId") : (!TextUtils.isEmpty(event.getTerminalId())) ? event.getTerminalId() : event.getDeviceId());
        } else {
            paymentTypeView.setText("Top up Transit Card from MPESA");
            terminalView.setVisibility(View.GONE);
        }

        // Concatenating with an empty string turns the numeric id into text.
        idView.setText("" + event.getEventId());

        // Only the last six characters of the ticket number are shown
        if (event.isTicketPayment() && (event.getTicketNumber() != null) && (event.getTicketNumber().length() >= 6)) {
            ((View)ticketNoView.getParent()).setVisibility(View.VISIBLE);
            // Example: a ticket number of length 9 gives substring(3), which is its characters 3
            // to 8.
            ticketNoView.setText(event.getTicketNumber().substring(event.getTicketNumber().length() - 6));
        } else {
            ((View) ticketNoView.getParent()).setVisibility(View.GONE);
        }

        // The route row appears only for ticket payments that have a non-empty route name.
        if (!event.isTicketPayment() || TextUtils.isEmpty(event.getRouteName())) {
            ((View) routeView.getParent()).setVisibility(View.GONE);
        } else {
            ((View) routeView.getParent()).setVisibility(View.VISIBLE);
            routeView.setText(event.getRouteName());
        }

        // The bus registration row follows the same rule, using regId.
        if (!event.isTicketPayment() || TextUtils.isEmpty(event.regId)) {
            ((View) busRegView.getParent()).setVisibility(View.GONE);
        } else {
            ((View) busRegView.getParent()).setVisibility(View.VISIBLE);
            busRegView.setText(event.regId);
        }

        // Only a null name hides the row; an empty name shows an empty row.
        if (event.getDriverName() == null) {
            ((View) driverView.getParent()).setVisibility(View.GONE);
        } else {
            ((View) driverView.getParent()).setVisibility(View.VISIBLE);
            driverView.setText(event.getDriverName());
        }

        if (event.isTicketPayment()) {
            ((View) priceView.getParent()).setVisibility(View.VISIBLE);
            // For ticket payments the price row repeats the header amount.
            priceView.setText(DateFormatter.formatDecimalWithUnit(event.getAmount(), 0, currFormat.getUnit()));
        } else {
            ((View) priceView.getParent()).setVisibility(View.GONE);
        }

        // Commission is the price minus the source amount, or the device amount if no source amount is set
        Long commision = null;
        // The amount is converted to minor units so it can be subtracted from sourceAmount or
        // deviceAmount. Example: a price of 10500 and a sourceAmount of 10000 give 500, which is
        // shown after conversion back with toMajorUnits.
        long price = (long) currFormat.toMinorUnits(event.getAmount());
        if (event.sourceAmount != null) {
            commision = price - event.sourceAmount;
        } else if (event.deviceAmount != null) {
            commision = price - event.deviceAmount;
        }

        // When neither sourceAmount nor deviceAmount is set, the commission row is hidden rather
        // than showing 0.
        if (commision == null) {
            ((View) commissionView.getParent()).setVisibility(View.GONE);
        } else {
            ((View) commissionView.getParent()).setVisibility(View.VISIBLE);
            commissionView.setText(DateFormatter.formatDecimalWithUnit(currFormat.toMajorUnits(commision), 0, currFormat.getUnit()));
        }

    }


    public interface DetailsListener {
        void onAppeal(long eventId);

        void onSheetDismissed(long eventId);
    }
}
