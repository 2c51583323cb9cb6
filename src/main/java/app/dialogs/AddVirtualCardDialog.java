/*
 * Lets the user buy a virtual card by choosing a fare, naming the card, picking an account to pay
 * from and one to link to, and then confirming. show3 first checks the virtual card limit, then
 * loads fares through the host screen, and loadFaresAndShow keeps only the fares that some account
 * can pay before it opens the dialog. Inside the dialog, picking a fare refills both account
 * spinners, and picking a pay-from account recomputes the balance left after purchase. Buy checks
 * the inputs, asks for confirmation, sends the request through RetrofitClient, stores the returned
 * tag in the ObjectBox store and reports it to the host's CardListener.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import app.trip.TicketScreenView;

import com.garratro.billet.clientv2.AccountsFragment;
import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.clientv2.control.SpinnerAccount;
import com.garratro.billet.clientv2.control.SpinnerFare;
import com.garratro.billet.clientv2.control.navigation.ItemType;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.common.TagRaw;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AccountFields;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.saptco.android.afct.R;

import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import currency.CurrencyFormat;

/**
 * Must be attached to an activity or parent fragment that implements CardListener; onAttach throws
 * otherwise.
 */
public class AddVirtualCardDialog extends DialogFragment
{
    private MessageBar messageBar;
    private LabeledTextView aftermathView;
    private CommonText cardNameField;
    private SpinnerAccount linkAccountSpinner; // account the card is linked to
    private SpinnerAccount payFromSpinner; // account the purchase is paid from
    private SpinnerFare fareSpinner; // all fares
    private CommonButtonLight buyButton;

    /**
     * Read from argFares in onCreate; when opened through show3 these are only the fares that some
     * account could pay.
     */
    private List<Fare> fares;
    /**
     * Read from argUseAccounts; when false, both account spinners and their hints are hidden.
     */
    private boolean useAccounts;

    // callback
    public interface CardListener
    {
        /**
         * Receives the tag after it has been stored locally and the dialog has been dismissed.
         */
        void onCardSaved(NfcTag tag);
        /**
         * Called from onDismiss, so it fires on every dismissal, whether a card was saved, the
         * user cancelled or the dialog was closed in another way.
         */
        void onDialogDismissed3();
    }

    private CardListener listener = null;

    /*
    * callbacks for reloading aftermath and accounts
    */
    private final LabeledSpinner.SelectListener<Account> accountSelectListener = this::updateAftermath;

    /**
     * A fare change reloads both account lists, which then recomputes the aftermath for the
     * pay-from account.
     */
    private final LabeledSpinner.SelectListener<Fare> fareSelectListener = this::refreshAccounts;

    /*
    * checks the loaded fares and shows the dialog with those that can be bought
     */
    private static void loadFaresAndShow(Fragment parent,
                                        TicketScreenView mainScreen,
                                        Runnable onError,
                                        List faresList)
    {
        // A null list shows nothing at all.
        if (faresList == null)
        {
            return;
        }

        // Nothing is shown if the parent has fallen below STARTED by the time the fares arrive.
        if (!parent.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
        {
            return;
        }

        // The list arrives raw through the Consumer built in show3, and its elements are taken to
        // be Fare.
        final List<Fare> fares = (List<Fare>) faresList;

        if (fares.size() == 0)
        {
            mainScreen.showTitle(R.string.error_no_vcard_fare);
            return;
        }

        // keep the fares that at least one account can pay for
        Set<Fare> faresClone = new HashSet<>();
        // A fare is kept as soon as one account can pay its price in its currency, so the inner
        // loop stops at the first match; the HashSet drops equal fares and does not keep the
        // loaded order.
        List<Account> accounts = AccountsFragment.getAllAccounts();
        for (Fare f : fares)
        {
            for (Account a : accounts)
            {
                if (a.canPay(f.getPrice(), f.getCurrency()))
                {
                    faresClone.add(f);
                    break;
                }
            }
        }

        // With an onError callback the delayed top-up message runs it; without one only a title is
        // shown.
        if (faresClone.size() == 0)
        {
            if (onError != null)
            {
                mainScreen.showDelayed(R.string.err_insufficient_funds_virtual_card_topup, onError);
            }
            else
            {
                mainScreen.showTitle(R.string.err_insufficient_funds_virtual_card);
            }
            return;
        }

        // all checks have passed create and show the dialog
        AddVirtualCardDialog.newInstance(new ArrayList<>(faresClone), mainScreen.isItemEnabled(ItemType.ACCOUNTS)).show(
                parent.getChildFragmentManager(),
                AddVirtualCardDialog.class.getSimpleName());
    }

    /**
     * The fares are copied into a new list and stored as parcelables under argFares, then read
     * back in onCreate.
     */
    public static AddVirtualCardDialog newInstance(List<Fare> fares, boolean accountsEnabled)
    {
        AddVirtualCardDialog addVirtualCardDialog = new AddVirtualCardDialog();
        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList("argFares", new ArrayList<>(fares));
        arguments.putBoolean("argUseAccounts", accountsEnabled);
        addVirtualCardDialog.setArguments(arguments);
        return addVirtualCardDialog;
    }

    public static void show3(TicketScreenView mainScreen,
                             Fragment parent,
                             Runnable onError)
    {
        // 0. check if limit for maximum number of virtual cards has already been reached, and if so - don't ask for fares at all
        int limit = SettingsManager.getInstance().getVirtualCardLimit();
        // Example: with a limit of 3 and 3 virtual cards stored, the limit error is shown and no
        // fares are requested; a limit of 0 always blocks.
        long virtualCardsCount = TagsFragment.countVirtualCards();
        if (virtualCardsCount >= limit)
        {
            mainScreen.showErrorText(parent.getString(R.string.err_virtual_cards_limit_reached, limit));
            return;
        }
        // load the fares for virtual cards and check which of them can be bought
        Consumer<List> onAnswer = faresList -> loadFaresAndShow(
                parent,
                mainScreen,
                onError,
                faresList);

        //noinspection unchecked
        mainScreen.loadFares(null,
                null,
                parent.getString(R.string.f_tags_banner_load_fares),
                false,
                Fare::isVirtual,
                (Consumer) onAnswer);
    }

    /*
    * functionality
     */

    private void showErrorRes(int stringResId)
    {
        // Both error helpers do nothing until onCreateView has set messageBar.
        if (messageBar != null)
        {
            messageBar.setText(stringResId);
        }
    }

    private void showError(String text)
    {
        if (messageBar != null)
        {
            messageBar.setText(text);
        }
    }

    /*
    * submit the new tag to the server
     */
    private void submitTag(String cardName, Fare fare, Account linkedTo, Account payFrom)
    {
        // send new tag to server
        RetrofitClient.ApiCallback<TagRaw> callback = this::onTagSaved;

        // The button shows progress while the request runs; onTagSaved re-enables it when the
        // answer arrives and the fragment is still attached.
        buyButton.showProgress();
        RetrofitClient.getInstance().addVirtualCard(cardName, fare, linkedTo, payFrom, callback);
    }

    /*
    * process server response to new card request
     */
    private void onTagSaved(TagRaw dto, @Nullable AuthException error)
    {
        // A response that arrives after detach is dropped.
        if (getContext() == null)
        {
            return;
        }

        buyButton.setEnabled(true);

        // An AuthException gives its own text; a null body without an error shows the neutral
        // server message; in both cases the dialog stays open for a retry.
        if (error != null || dto == null)
        {
            if (error != null)
            {
                showError(error.toUserMessage(getContext()));
            }
            else
            {
                showErrorRes(R.string.err_server_neutral);
            }
            return;
        }

        // save into database and post back to parent
        NfcTag tag = NfcTag.fromRaw(dto);
        // When fromRaw gives null, nothing is stored and the dialog stays open.
        if (tag == null)
        {
            showErrorRes(R.string.err_saving_tag);
            return;
        }

        // The tag is stored before the dialog is dismissed and before the listener is told.
        App.getBoxStore().boxFor(NfcTag.class).put(tag);

        dismiss();
        if (listener != null) // not null check
        {
            listener.onCardSaved(tag);
        }
    }

    /**
     * Clears the text first, so a null account or a missing fare leaves it empty. Example: a
     * balance of 50.0 and a price of 20.0 give 30.0, formatted with the fare currency's fraction
     * digits and its currency code.
     */
    private void updateAftermath(Account account)
    {
        aftermathView.setText(null);
        if (account == null)
        {
            return;
        }

        if (fareSpinner.getItem() == null)
        {
            return;
        }

        double left = account.getBalance() - fareSpinner.getItem().getPrice();

        CurrencyFormat currency = CurrencyFormat.forCode(fareSpinner.getItem().getCurrency());
        String result = DateFormatter.formatDecimalWithUnit(left, currency.getFractionDigits(), fareSpinner.getItem().getCurrency());
        aftermathView.setText(result);
    }

    /**
     * Fills the link spinner with every account the query returns for the fare's currency, and the
     * pay-from spinner with the subset whose balance covers the price.
     */
    private void refreshAccounts(Fare newFare)
    {
        if (newFare == null)
        {
            return;
        }

        // accounts in the fare's currency
        List<Account> allAccounts = App.getBoxStore().boxFor(Account.class).query()
                .equal(AccountFields.currencyProperty, newFare.getCurrency(), QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build()
                .find();

        linkAccountSpinner.setItems(allAccounts);

        List<Account> payable = new ArrayList<>();
        for (Account acc : allAccounts)
        {
            // Equality counts here: a balance of 20.0 can pay a fare of 20.0.
            if (acc.getBalance() >= newFare.getPrice())
            {
                payable.add(acc);
            }
        }

        // After the pay-from list is replaced, the aftermath is recomputed for whatever item it
        // now shows; a null item leaves the text cleared.
        payFromSpinner.setItems(payable);

        // update the "after" column
        accountSelectListener.onSelect(payFromSpinner.getItem());
    }

    /**
     * Runs from the confirmation dialog's positive action and reads the fields and spinners at
     * that moment, not at the moment buy was pressed.
     */
    private void submit()
    {
        // ok - all is good so far, submit to server
        submitTag(
                cardNameField.getText(),
                fareSpinner.getItem(),
                linkAccountSpinner.getItem(),
                payFromSpinner.getItem());
    }

    /*
    * UI callbacks
     */

    private void onBuyClick(View view)
    {
        // Checks run in this order: fare, name, pay-from account, link account; the first failure
        // shows its message and stops.
        if (fareSpinner.getItem() == null)
        {
            showErrorRes(R.string.error_select_vcard_fare);
            return;
        }

        // validate the input
        String editCardNameText = cardNameField.getText();
        // An empty name also focuses the field and marks it as required.
        if (TextUtils.isEmpty(editCardNameText))
        {
            cardNameField.focusInput();
            cardNameField.markInvalid();
            showErrorRes(R.string.err_empty_card_name);
            return;
        }

        if (payFromSpinner.getItem() == null)
        {
            showErrorRes(R.string.error_select_vcard_purchase_account);
            return;
        }

        if (linkAccountSpinner.getItem() == null)
        {
            showErrorRes(R.string.error_select_vcard_link_account);
            return;
        }

        // stuff is good - check if user wants to proceed
        String dialogTitle = getString(R.string.dlg_title_warning);
        String dialogText = getString(R.string.dlg_add_vcard_msg);

        // Nothing is sent until the user confirms; there is no action on the negative choice.
        AppUtils.showConfirmDialog(
                getContext(),
                dialogTitle,
                dialogText,
                getString(R.string.btn_purchase),
                R.drawable.ic_warning_yellow_48dp,
                this::submit,
                null);
    }

    /**
     * Runs on the field's editor action and switches the required-field error on or off.
     */
    private void onCardNameChanged()
    {
        if (TextUtils.isEmpty(cardNameField.getText()))
        {
            cardNameField.markInvalid();
        }
        else
        {
            cardNameField.setInvalid(false);
        }
    }

    private void onDialogCancelClick(View view)
    {
        dismiss();
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);

        // check where we are attached - it can be an activity
        if (context instanceof CardListener)
        {
            // An activity host takes precedence over a parent fragment.
            listener = (CardListener) context;
        }
        else if (getParentFragment() instanceof CardListener)
        {
            listener = (CardListener)getParentFragment();
        }
        else
        {
            throw new RuntimeException(getClass().getSimpleName()
                    + " can be attached only to "
                    + CardListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //noinspection ConstantConditions
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MainDialog);

        Bundle arguments = getArguments();
        // Without arguments, fares stays null and useAccounts stays false.
        if (arguments != null)
        {
            useAccounts = arguments.getBoolean("argUseAccounts");
            fares = arguments.getParcelableArrayList("argFares");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.dialog_vcard_new, container, false);

        messageBar = root.findViewById(R.id.common_msg_error);

        // default virtual card name
        cardNameField = root.findViewById(R.id.d_add_vcard_name);
        // Example: with 2 virtual cards already stored, the default name is built from 3.
        String virtualCardName = getString(R.string.virtual_card_name_template,
                TagsFragment.countVirtualCards() + 1L);
        cardNameField.setText(virtualCardName);
        cardNameField.setOnImeAction(6, this::onCardNameChanged);

        // account to pay from, account to link to, amount left after purchase
        payFromSpinner = root.findViewById(R.id.d_add_vcard_pay_from);
        payFromSpinner.setOnSelectListener(accountSelectListener);

        linkAccountSpinner = root.findViewById(R.id.d_add_vcard_account);
        aftermathView = root.findViewById(R.id.d_add_vcard_aftermath);

        // The hidden spinners still exist, so onBuyClick still reads their items.
        if (!useAccounts)
        {
            payFromSpinner.setVisibility(View.GONE);
            root.findViewById(R.id.d_add_vcard_pay_from_hint).setVisibility(View.GONE);

            linkAccountSpinner.setVisibility(View.GONE);
            root.findViewById(R.id.d_add_vcard_account_hint).setVisibility(View.GONE);
        }

        // pass the fares
        fareSpinner = root.findViewById(R.id.d_add_vcard_vcard);
        fareSpinner.setOnSelectListener(fareSelectListener);
        // The fare listener is then called by hand for the first item shown, which fills both
        // account spinners and the aftermath; this must come after payFromSpinner,
        // linkAccountSpinner, aftermathView and fareSpinner have been assigned.
        fareSpinner.setItems(fares);
        // loads the accounts for the selected fare

        fareSelectListener.onSelect(fareSpinner.getItem());

        // buttons
        buyButton = root.findViewById(R.id.d_add_vcard_btn_buy);
        buyButton.setOnClickListener(this::onBuyClick);

        CommonButtonLightAccent btnCancel = root.findViewById(R.id.d_add_vcard_btn_cancel);
        btnCancel.setOnClickListener(this::onDialogCancelClick);

        return root;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so that onTagSaved's null check keeps a late answer from reaching a detached
        // host.
        listener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        listener.onDialogDismissed3();
    }

    @NonNull
    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
