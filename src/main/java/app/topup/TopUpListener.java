/*
 * The online top-up of one transport card (TopUpHelper's transport mode): the user enters a whole
 * amount up to the settings' top-up limit and, where the settings do not restrict the top-up,
 * picks the card scheme (VISA, MASTER, MADA); with the restriction the scheme is left to the
 * server. Pay hands amount, scheme and card id to the host's Callback (onKhalesOpened), which
 * starts the checkout; cancel tells it nothing was done (onNoopAction).
 */
package app.topup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import app.nfc.TopUpHelper;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.DateFormatter;
import com.saptco.android.afct.R;

import currency.CurrencyFormat;

/**
 * Each way out of the dialog reports once. Pay calls onKhalesOpened and the cancel button calls
 * onNoopAction, both followed by dismiss(), which does not trigger onCancel. Back or an outside
 * tap calls onNoopAction through onCancel.
 */
public class TopUpListener extends AppCompatDialogFragment {

    /** What the screen that opened the dialog (its parent fragment) is told. */
    public interface Callback {
        /** Pay: the amount in whole units, the chosen scheme (empty for none) and the card id. */
        void onKhalesOpened(int amount, String scheme, long tagId);

        /** The dialog was left without paying. */
        void onNoopAction();
    }

    /**
     * The card id and the scheme flag are read from the arguments in onCreate. They stay 0 and
     * false if the dialog has no arguments.
     */
    private long tagId;
    private boolean schemeChoice;
    private Callback callback;
    private CommonText amountField;
    private RadioGroup schemeGroup;
    private MessageBar messageBar;

    public static TopUpListener newInstance(long tagId, boolean schemeChoice) {
        Bundle args = new Bundle();
        args.putLong("argTagId", tagId);
        args.putBoolean("argSchemeChoice", schemeChoice);
        TopUpListener dialog = new TopUpListener();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The parent fragment is preferred over the activity. If neither implements Callback,
        // callback stays null and the dialog still works but reports nothing.
        if (getParentFragment() instanceof Callback) {
            callback = (Callback) getParentFragment();
        } else if (context instanceof Callback) {
            callback = (Callback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);
        if (getArguments() != null) {
            tagId = getArguments().getLong("argTagId");
            schemeChoice = getArguments().getBoolean("argSchemeChoice");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_transport_topup, container, false);
        amountField = root.findViewById(R.id.d_transport_topup_amount);
        messageBar = root.findViewById(R.id.d_transport_topup_msg);
        schemeGroup = root.findViewById(R.id.d_transport_topup_schemes);
        // One radio button is added per scheme, in the order getCardSchemes returns them, and only
        // the first is checked. If the list is not empty, a scheme is therefore always selected.
        // Generated ids let the RadioGroup tell the buttons apart, and the tag carries the scheme
        // string read back on pay.
        if (schemeChoice) {
            for (String scheme : TopUpHelper.getCardSchemes()) {
                RadioButton button = new RadioButton(inflater.getContext());
                button.setId(View.generateViewId());
                button.setText(scheme);
                button.setTag(scheme);
                schemeGroup.addView(button);
                if (schemeGroup.getCheckedRadioButtonId() == View.NO_ID) {
                    schemeGroup.check(button.getId());
                }
            }
        } else {
            // With the group hidden, no button exists and the scheme sent on pay stays empty.
            schemeGroup.setVisibility(View.GONE);
        }
        CommonButtonLightAccent cancelButton = root.findViewById(R.id.d_transport_topup_btn_cancel);
        cancelButton.setOnClickListener(v -> onCancelClicked());
        CommonButtonLight payButton = root.findViewById(R.id.d_transport_topup_btn_pay);
        payButton.setOnClickListener(v -> onPayClicked());
        return root;
    }

    private void onCancelClicked() {
        if (callback != null) {
            callback.onNoopAction();
        }
        dismiss();
    }

    private void onPayClicked() {
        int amount;
        try {
            // Text that is not a whole number, such as "abc", "12.5", an empty field or a value
            // beyond int range, makes the parse throw. The amount is then treated as 0 and gets
            // the same error as zero. A parsed "-5" is rejected by the check below.
            amount = Integer.parseInt(amountField.getText().trim());
        } catch (RuntimeException e) {
            amount = 0;
        }
        if (amount <= 0) {
            amountField.markInvalid();
            messageBar.setText(R.string.ac_addcard_err_sum);
            return;
        }
        // The limit is compared in the same whole units as the amount. With a limit of 500, "500"
        // passes and "600" is rejected.
        if (amount > SettingsManager.getInstance().getMaxTopupAmount()) {
            amountField.markInvalid();
            // The limit is formatted with the decimals and symbol of the settings' currency for
            // the over-limit message.
            CurrencyFormat format = CurrencyFormat.forCode(SettingsManager.getInstance().getCurrencyCode());
            messageBar.setText(getString(R.string.err_topup_amount_over_limit, DateFormatter.formatDecimalWithUnit(SettingsManager.getInstance().getMaxTopupAmount(), format.getDecimals(), format.getSymbol())));
            return;
        }
        String scheme = "";
        // When no button is checked, checked is null and the scheme stays "".
        View checked = schemeGroup.findViewById(schemeGroup.getCheckedRadioButtonId());
        if (schemeChoice && checked != null) {
            scheme = (String) checked.getTag();
        }
        if (callback != null) {
            callback.onKhalesOpened(amount, scheme, tagId);
        }
        dismiss();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) {
            callback.onNoopAction();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }
}
