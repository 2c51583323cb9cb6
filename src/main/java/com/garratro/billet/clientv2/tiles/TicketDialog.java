/*
 * Shows one ticket's details in a bottom sheet and offers store and delete actions to a
 * TicketDialogListener. onViewCreated fills the fields from the ticket argument and loads its
 * NfcTag when tagId is positive. That tag is kept for the store button. Each button dismisses the
 * dialog and then calls the listener, and every dismissal reports refreshOnDismiss.
 */
package com.garratro.billet.clientv2.tiles;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.SubscriptionStub;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.saptco.android.afct.R;

public class TicketDialog extends BottomSheetDialogFragment {

    private TicketDialogListener listener;

    /**
     * Passed on every dismissal to onTicketDialogDismissed.
     */
    private boolean refreshOnDismiss = true;

    private SubscriptionStub ticket;
    /**
     * Set in onViewCreated; null when the ticket has no positive tagId or the lookup yields
     * nothing.
     */
    private NfcTag nfcTag;

    public TicketDialog() {
    }

    private final View.OnClickListener storeClickListener = this::onStoreClicked;

    /**
     * Without a tag the listener receives 0 as the tag id.
     */
    private void onStoreClicked(View v) {
        dismiss();
        listener.onStoreRequested(nfcTag == null ? 0L : nfcTag.getId());
    }

    private void onDeleteClicked(View v) {
        dismiss();
        listener.onDeleteRequested(ticket.ticketId);
    }

    /**
     * The ticket goes into the arguments as a Parcelable, and onViewCreated requires it to be
     * present.
     */
    public static TicketDialog newInstance(SubscriptionStub ticket) {
        TicketDialog result = new TicketDialog();
        Bundle args = new Bundle();
        args.putParcelable("argTicket", ticket);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The activity takes precedence over the parent fragment; a host with neither throws.
        if (context instanceof TicketDialogListener)
            listener = ((TicketDialogListener) context);
        else if (getParentFragment() instanceof TicketDialogListener)
            listener = (TicketDialogListener) getParentFragment();
        else
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + TicketDialogListener.class.getSimpleName() + " implementation.");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(STYLE_NO_TITLE, R.style.DialogStyleBpcBottom);

        if (getArguments() != null) {
            ticket = getArguments().getParcelable("argTicket");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_display_ticket, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null)
            listener.onTicketDialogDismissed(refreshOnDismiss);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Assumes ticket was restored in onCreate, since every field below reads it without a null
        // check.
        super.onViewCreated(view, savedInstanceState);

        ((TextView)view.findViewById(R.id.d_display_ticket_name)).setText(ticket.name);
        ((TextView)view.findViewById(R.id.d_display_ticket_purchase_date)).setText(ticket.createdDate);
        ((TextView)view.findViewById(R.id.d_display_ticket_start_date)).setText(ticket.startDate);
        ((TextView)view.findViewById(R.id.d_display_ticket_end_date)).setText(ticket.expiryDate);

        // количество поездок по тикету
        final TextView useCountView = view.findViewById(R.id.d_display_ticket_use_count);
        // Shows remaining trips only when there is a positive allowance not yet exceeded.
        // fareUnits 10 and units 3 gives "7", while fareUnits 0, or units 12 against 10, gives
        // "-".
        if (ticket.fareUnits > 0 && ticket.units <= ticket.fareUnits)
            useCountView.setText("" + (ticket.fareUnits - ticket.units));
        else
            useCountView.setText("-");

        // вид тега
        ImageView cardIconView = view.findViewById(R.id.d_display_ticket_card_icon);
        // Any tagType other than the four known strings, including null, removes the icon from the
        // layout.
        if ("virtual_card".equals(ticket.tagType)) {
            cardIconView.setImageResource(R.mipmap.ic_nfc_black_128);
        } else if ("bank_card".equals(ticket.tagType)) {
            cardIconView.setImageResource(R.drawable.ic_credit_card_black_24dp);
        } else if ("transport_card".equals(ticket.tagType)) {
            cardIconView.setImageResource(R.mipmap.ic_transport_black_128);
        } else if ("qr".equals(ticket.tagType)) {
            cardIconView.setImageResource(R.drawable.ic_qr_code_black_24);
        }
        else
            cardIconView.setVisibility(View.GONE);

        // имя карты / тега
        TextView cardNameView = view.findViewById(R.id.d_display_ticket_card_name);
        // The box store call runs only for a positive tagId.
        nfcTag = ticket.tagId > 0 ? App.getBoxStore().boxFor(NfcTag.class).get(ticket.tagId) : null;
        if (nfcTag != null)
            cardNameView.setText(nfcTag.getName());
        else
            cardNameView.setText("-");

        CommonButtonLightAccent btnStore = view.findViewById(R.id.d_display_ticket_btn_store);
        btnStore.setOnClickListener(storeClickListener);

        CommonButtonLightAccent btnDelete = view.findViewById(R.id.d_display_ticket_btn_delete);
        // percentValue is a boxed value, so null is checked before the comparison; any non-zero
        // value hides deletion.
        if (ticket.percentValue != null && ticket.percentValue != 0)
            btnDelete.setVisibility(View.GONE);
        else
            btnDelete.setOnClickListener(this::onDeleteClicked);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public interface TicketDialogListener {
        void onDeleteRequested(long ticketId);
        void onStoreRequested(long tagId);
        void onTicketDialogDismissed(boolean refreshOnDismiss);
    }
}
