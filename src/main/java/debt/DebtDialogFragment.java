/*
 * The debts of a card (or of all cards when no tag id is given): the open AUTHORIZATION events the
 * server holds, one line each with date and amount. Tapping a line hands its event to the listener
 * (onEventSelected) and closes the dialog; Pay settles the debts one after another through
 * acl/reauth and closes the dialog once all are paid (a refused payment shows the server's message
 * and stops). Closing without paying tells the listener onDebtsUnpaid.
 */
package debt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.dto.EventEntryRaw;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import currency.CurrencyFormat;

public class DebtDialogFragment extends DialogFragment {

    public interface DebtListener {
        /** The user picked the debt's event. */
        void onEventSelected(long eventId);

        /** The dialog was closed with the debts unpaid. */
        void onDebtsUnpaid();
    }

    /**
     * The same callbacks under the names the trip history screen uses: onEventClicked for a picked
     * debt's event, onDataCleared when the dialog closes with the debts unpaid.
     */
    public interface Listener extends DebtListener {
        void onEventClicked(long eventId);

        void onDataCleared();

        @Override
        default void onEventSelected(long eventId) {
            onEventClicked(eventId);
        }

        @Override
        default void onDebtsUnpaid() {
            onDataCleared();
        }
    }

    private static final String ARG_TAG_ID = "argTagId";

    private DebtListener listener;
    private Long tagId;
    private final List<EventEntryRaw> debts = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private MessageBar messageBar;
    private CommonButtonLight payButton;
    private boolean handled;

    /**
     * A null tag id lists the debts of every card.
     */
    public static DebtDialogFragment newInstance(Long tagId) {
        DebtDialogFragment dialog = new DebtDialogFragment();
        Bundle args = new Bundle();
        if (tagId != null) {
            args.putLong(ARG_TAG_ID, tagId);
        }
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DebtListener) {
            listener = (DebtListener) context;
        } else if (getParentFragment() instanceof DebtListener) {
            listener = (DebtListener) getParentFragment();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);
        if (getArguments() != null && getArguments().containsKey(ARG_TAG_ID)) {
            tagId = getArguments().getLong(ARG_TAG_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_debts, container, false);
        messageBar = root.findViewById(R.id.common_msg_error);
        ListView list = root.findViewById(R.id.d_debts_list);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onDebtClicked(position));
        payButton = root.findViewById(R.id.d_debts_btn_pay);
        payButton.setOnClickListener(v -> payNext());
        payButton.setEnabled(false);
        root.findViewById(R.id.d_debts_btn_close).setOnClickListener(v -> dismiss());
        loadDebts();
        return root;
    }

    private void loadDebts() {
        List<Long> tagIds = tagId == null ? null : Collections.singletonList(tagId);
        RetrofitClient.getInstance().getEventsPaged("OPEN", Collections.singletonList("AUTHORIZATION"), tagIds, 50,
                this::onDebtsLoaded);
    }

    private void onDebtsLoaded(Paged<EventEntryRaw> page, AuthException e) {
        if (getContext() == null) {
            return;
        }
        if (e != null) {
            messageBar.setText(e.toUserMessage(getContext()));
            return;
        }
        debts.clear();
        adapter.clear();
        if (page != null && page.content != null) {
            for (EventEntryRaw debt : page.content) {
                debts.add(debt);
                adapter.add(describe(debt));
            }
        }
        payButton.setEnabled(!debts.isEmpty());
    }

    private static String describe(EventEntryRaw debt) {
        CurrencyFormat format = CurrencyFormat.of(debt.amountCurrency);
        // The server sends the amount in minor units of the currency.
        String amount = DateFormatter.formatDecimalWithUnit(format.fromMinorUnits(Math.round(debt.amount)), format.getUnit(), format.getPrecision());
        String name = debt.idTagName == null ? "" : debt.idTagName + "  ";
        String date = debt.eventDate == null ? "" : debt.eventDate + "  ";
        return name + date + amount;
    }

    private void onDebtClicked(int position) {
        if (position < 0 || position >= debts.size()) {
            return;
        }
        long eventId = debts.get(position).id;
        handled = true; // the user moved on to the event, the dialog was not just closed
        if (listener != null) {
            listener.onEventSelected(eventId);
        }
        dismiss();
    }

    /**
     * Pays the first unpaid debt; each success pays the next, the last one closes the dialog.
     */
    private void payNext() {
        if (debts.isEmpty()) {
            handled = true;
            dismiss();
            return;
        }
        payButton.showProgress();
        EventEntryRaw debt = debts.get(0);
        RetrofitClient.getInstance().payDebt(String.valueOf(debt.id), (res, e) -> onDebtPaid(debt, e));
    }

    private void onDebtPaid(EventEntryRaw debt, AuthException e) {
        if (getContext() == null) {
            return;
        }
        payButton.setEnabled(true);
        if (e != null) {
            messageBar.setText(e.toUserMessage(getContext()));
            return;
        }
        int index = debts.indexOf(debt);
        if (index >= 0) {
            debts.remove(index);
            adapter.remove(adapter.getItem(index));
        }
        payNext();
    }

    @Override
    public void onDismiss(android.content.DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!handled && listener != null) {
            listener.onDebtsUnpaid();
        }
    }
}
