/*
 * Shows a dialog for choosing and buying a fare, optionally restricted to one pre-approved NFC tag
 * passed in through the arguments. Once the view state is restored, fares are requested from the
 * server. handleFaresResponse turns each record into Fare legs for the list and writes fare–tag
 * links for tags known locally. Picking a fare runs a duplicate-ticket check, then a validity
 * warning, then showTagPicker, which opens CheckoutDialog with the affordable accounts and the
 * eligible tags. The tagPickerShown flag stops a second checkout from opening until CheckoutDialog
 * reports that it was dismissed, and a successful purchase closes this dialog and notifies the
 * host listener.
 */
package app.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.lifecycle.Lifecycle;

import app.ui.adapter.FareAdapter;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.common.SubscriptionRaw;
import com.garratro.billet.commonlib.data.common.TicketRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AccountFields;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.LinkFareTag;
import com.garratro.billet.commonlib.data.dto.LinkFareTagEntityInfo;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.Ticket;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import comparison.DateComparator;

public class FareMarketDialog extends AppCompatDialogFragment implements FareAdapter.FareSelectListener, CheckoutDialog.CheckoutListener {
    private FareAdapter adapter;
    private FareMarketListener listener;
    private MessageBar errorBar;
    private MessageBar warningBar;
    private TextView emptyText;
    /**
     * Set when CheckoutDialog is opened and cleared by onCheckoutDismissed, so repeated taps
     * cannot open two checkouts.
     */
    private boolean tagPickerShown = false;
    /**
     * Pre-approved tag from the "argTagId" argument; 0 means no tag was given and fares are not
     * filtered by tag.
     */
    private long tagId = 0;

    /**
     * The accounts are looked up by the fare's account name, compared case-insensitively, and kept
     * only when their balance covers the price. Equal counts as enough: a balance of 5.00 against
     * a price of 5.00 qualifies. An empty result makes showTagPicker stop with a "not enough
     * money" warning.
     */
    public static List<Account> findAffordableAccounts(Fare fare) {
        List<Account> allAccounts = App.getBoxStore().boxFor(Account.class)
                .query().equal(AccountFields.nameProperty, fare.getAccountName(), QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build().find();
        List<Account> affordableAccounts = new ArrayList<>();
        for (Account account : allAccounts) {
            if (account.getBalance() >= fare.getPrice())
                affordableAccounts.add(account);
        }
        return affordableAccounts;
    }

    /**
     * Reached only after the user accepts the duplicate-purchase warning. nfcTagId is the tag of
     * the existing ticket, which showTagPicker compares with the pre-approved tag.
     */
    private void confirmFare(Fare fare, long nfcTagId) {
        showFareWarning(fare, nfcTagId);
    }

    @SuppressWarnings("unused")
    private void onCloseClick(View v) {
        dismiss();
    }

    private void handleFaresResponse(List<SubscriptionRaw> fareRaws, AuthException exception) {
        // The response can arrive after the dialog has stopped or detached, so the views and
        // context are only touched while the dialog is at least STARTED and still attached.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) || getContext() == null)
            return;
        // A transport or auth error takes priority over a missing list, and both leave the list
        // unchanged.
        if (exception != null) {
            errorBar.setText(exception.toUserMessage(errorBar.getContext()));
        } else if (fareRaws == null) {
            errorBar.setText(R.string.err_server_neutral);
        } else {
            // parse response
            List<Fare> fares = new ArrayList<>();

            App.getBoxStore().boxFor(Fare.class).removeAll();
            App.getBoxStore().boxFor(LinkFareTag.class).removeAll();

            for (SubscriptionRaw fareRaw : fareRaws) {
                Fare fare = Fare.fromRaw(getContext(), fareRaw);

                // With no pre-approved tag (tagId 0) every fare passes. Otherwise only records
                // carrying that tag are kept.
                boolean matchesRequestedTag = tagId == 0 || fareRaw.hasTag(tagId);

                if (fare != null && matchesRequestedTag) {
                    for (Long nfcTagId : fare.getTagIds()) {
                        NfcTag nfcTag = App.getBoxStore().boxFor(NfcTag.class).get(nfcTagId);
                        // A fare–tag link is written only when the NfcTag lookup returns a record,
                        // so tags unknown on this device never become payment candidates.
                        if (nfcTag != null) {
                            App.getBoxStore().boxFor(LinkFareTag.class).put(new LinkFareTag(fare.getId(), nfcTagId));
                        }
                    }

                    // Only the fare's legs are listed, not the fare itself. A null result adds
                    // nothing.
                    ArrayList<Fare> legsOfFare = fare.getLegs(getContext());
                    if (legsOfFare != null)
                        fares.addAll(legsOfFare);
                }
            }

            adapter.setFares(fares);
            // The empty-list message goes to both the warning bar, whose action closes the dialog,
            // and the list's empty view.
            if (fares.size() == 0) {
                warningBar.setTextWithAction(getString(R.string.f_market_msg_no_fares), this::dismiss);
                emptyText.setText(R.string.f_market_msg_no_fares);
            }
        }
    }

    private void showTagPicker(Fare fare, long tagId) {
        ArrayList<Account> affordableAccounts = new ArrayList<>(FareMarketDialog.findAffordableAccounts(fare));

        // Without an account that can pay, no tag choice is offered.
        if (affordableAccounts.size() == 0) {
            warningBar.setText(getString(R.string.err_not_enough_money));
            return;
        }

        final long[] paymentTagIds;
        // Three cases. With no pre-approved tag, candidates come from the stored fare–tag links
        // for this fare and the given tag. If the pre-approved tag is the tag that already holds a
        // duplicate ticket, nothing is eligible. Otherwise only the pre-approved tag is offered.
        // For example, this.tagId 7 with tagId 7 gives an empty list and a sticky "no tags"
        // warning, while this.tagId 7 with tagId 0 gives {7}.
        if (this.tagId == 0) {
            paymentTagIds = App.getBoxStore().boxFor(LinkFareTag.class)
                    .query().equal(LinkFareTagEntityInfo.fareIdProperty, fare.getId())
                    .notEqual(LinkFareTagEntityInfo.tagIdProperty, tagId)
                    .build().property(LinkFareTagEntityInfo.tagIdProperty).distinct().findLongs();
        } else if (this.tagId == tagId) {
            paymentTagIds = new long[0];
        } else
            paymentTagIds = new long[]{this.tagId};
        if (paymentTagIds.length == 0) {
            warningBar.setTextSticky(R.string.f_market_err_no_tags);
        } else {
            CheckoutDialog dialog = CheckoutDialog.newInstance(paymentTagIds, affordableAccounts, fare);
            dialog.show(getChildFragmentManager(), CheckoutDialog.class.getSimpleName());
            // Stays true until onCheckoutDismissed, which blocks showFareWarning in the meantime.
            tagPickerShown = true;
        }
    }

    public static FareMarketDialog newInstance(Long preApprovedTagId) {
        FareMarketDialog dialog = new FareMarketDialog();
        Bundle args = new Bundle();
        // A null id is stored as 0, the "no tag" value that onCreate reads back.
        args.putLong("argTagId", preApprovedTagId == null ? 0 : preApprovedTagId);
        dialog.setArguments(args);
        return dialog;
    }

    private void loadFares() {
        RetrofitClient.ApiCallback<List<SubscriptionRaw>> callback = this::handleFaresResponse;
        // The list uses emptyText as its empty view, so this loading text shows until the fares
        // arrive.
        emptyText.setText(R.string.f_market_banner_load_fares);
        RetrofitClient.getInstance().getSubscriptions(null, null, callback);
    }

    private void showFareWarning(Fare fare, long tagId) {
        // Ignored while a checkout is already open.
        if (tagPickerShown)
            return;

        Runnable afterConfirm = () -> showTagPicker(fare, tagId);

        String positiveButtonText = getString(R.string.btn_continue);

        String infoMessage = null;
        // The validity warning applies only when both dates are set, positive, and the end is
        // later than the start.
        if (fare.getValidFrom() != null && fare.getValidFrom().getTime() > 0
                && fare.getValidTo() != null && fare.getValidTo().getTime() > 0
        && fare.getValidTo().getTime() > fare.getValidFrom().getTime()){
            if (new Date().getTime() > fare.getValidTo().getTime()) {
                infoMessage = getString(R.string.txt_warning_fare_outdate);
            } else {
                // The warning fires once less than half the validity period remains. For a 30-day
                // fare, 10 days left gives 10 < 15 and a warning, while 20 days left gives none.
                long fareDuration = fare.getValidTo().getTime() - fare.getValidFrom().getTime();
                long delta = fare.getValidTo().getTime() - new Date().getTime();
                if (delta < fareDuration / 2)
                    infoMessage = getString(R.string.txt_warning_fare_soon_outdate);
            }
        }


        // With nothing to warn about, the tag picker opens straight away. Otherwise it opens only
        // if the user presses continue.
        if (infoMessage != null) {
            AppUtils.showConfirmDialog(getContext(), getString(android.R.string.dialog_alert_title)
                    , infoMessage, positiveButtonText, android.R.drawable.ic_dialog_alert,
                    afterConfirm, null);
        } else {
            afterConfirm.run();
        }
    }

    @Override
    public void onCheckoutDismissed() {
        tagPickerShown = false;
    }

    @Override
    public void onPaymentSucceeded() {
        // No ticket object is available on this path, so the listener receives null.
        onTicketPurchased(null);
    }

    @Override
    public void onFareSelected(Fare fare) {
        long nfcTagId = 0;
        // check dup purchase
        for (Ticket ticket : App.getBoxStore().boxFor(Ticket.class).getAll()) {
            if (ticket.getFareId() == fare.getId()) {
                if (fare.getValidTo() != null
                        && DateComparator.compare(ticket.getExpiryDate().getTime(), fare.getValidTo().getTime()) == 0) {
                    nfcTagId = ticket.getTagId();
                    String warningMessage = getString(R.string.f_market_fare_warning_dup, fare.getName());
                    String positiveButtonText = getString(android.R.string.yes);

                    // The lambda needs an effectively final copy of nfcTagId.
                    long finalNfcTagId = nfcTagId;
                    AppUtils.showConfirmDialog(getActivity(), getString(android.R.string.dialog_alert_title)
                            , warningMessage, positiveButtonText, android.R.drawable.ic_dialog_alert,
                            () -> confirmFare(fare, finalNfcTagId), null);
                    return;
                }
            }
        }
        // Tag 0 means no existing ticket is involved.
        showFareWarning(fare, 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host Activity is tried first, then the parent fragment. If neither implements
        // FareMarketListener, attaching fails at once instead of failing later at purchase time.
        if (context instanceof FareMarketListener) {
            listener = (FareMarketListener) context;
        } else if (getParentFragment() instanceof FareMarketListener) {
            listener = (FareMarketListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName()
                    + " can be attached only to " + FareMarketListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(STYLE_NO_TITLE, R.style.MainDialogWide);
        if (getArguments() != null) {
            tagId = getArguments().getLong("argTagId");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_market, container, false);
        errorBar = rootView.findViewById(R.id.common_msg_error);
        warningBar = rootView.findViewById(R.id.common_msg_warning);
        emptyText = rootView.findViewById(R.id.d_market_empty_text);
        ListView list = rootView.findViewById(R.id.d_market_list);
        adapter = new FareAdapter(getContext(), this);
        list.setAdapter(adapter);
        // Both the loading text and the no-fares text appear through this empty view while the
        // adapter holds no fares.
        list.setEmptyView(emptyText);
        rootView.<CommonButtonLight>findViewById(R.id.d_market_close).setOnClickListener(this::onCloseClick);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached host is no longer referenced.
        listener = null;
    }

    public interface FareMarketListener {
        void onTicketChosen(TicketRaw newTicketRaw);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Fares load 500 ms after each view-state restore, that is, each time the view is created.
        AppUtils.postDelayedOnMain(this::loadFares, 500);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void onTicketPurchased(TicketRaw ticketRaw) {
        // The dialog is dismissed before the host is told about the ticket.
        dismiss();
        listener.onTicketChosen(ticketRaw);
    }
}
