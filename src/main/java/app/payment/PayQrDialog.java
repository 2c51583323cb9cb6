/*
 * Bottom-sheet dialog that lets the user buy a QR ticket by choosing a fare and an NFC tag from a
 * fare list given at creation. newInstance packs the fares, device, code and coordinates into
 * arguments, and onCreate reads them back. onViewCreated sorts the fares by amount, fills the fare
 * spinner and selects the first fare, which in turn fills the tag spinner. Paying runs from
 * onPayClick through a confirm dialog and sendPayment to onPayResult. That last step either hands
 * the first returned event to the host listener and dismisses, or shows an error and restores the
 * buttons.
 */
package app.payment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import com.garratro.billet.clientv2.control.SpinnerFare;
import com.garratro.billet.clientv2.control.SpinnerNfcTag;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.ListEventRaw;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.saptco.android.afct.R;

import java.util.ArrayList;
import java.util.Collections;

import app.dialogs.TagsFragment;
import prefs.Prefs;

public class PayQrDialog extends BottomSheetDialogFragment {

    /**
     * Filled from arguments in onCreate and must hold at least one fare by onViewCreated, which
     * sorts it in place and selects its first element.
     */
    private ArrayList<Fare> fares;
    /**
     * When non-null, sendPayment pays for this device and ignores code, lat and lng; otherwise the
     * code and coordinates are sent.
     */
    private String device;
    private String code;
    private double lat;
    private double lng;

    private SpinnerNfcTag tagSpinner;
    private SpinnerFare fareSpinner;
    private CommonButtonLight payButton;
    private CommonButtonLightAccent cancelButton;
    private MessageBar errorBar;

    private PayQrListener listener;

    public PayQrDialog() {
    }

    /**
     * Does nothing when the fragment is detached or the view is not created yet, so a late
     * callback never touches a missing error bar.
     */
    private void showErrorRes(int res) {
        if (getContext() != null) {
            if (errorBar != null) errorBar.setText(res);
        }
    }

    @SuppressWarnings("unused")
    private void onPayClick(View v) {
        // Both spinners need a selection before confirmation. The tag is checked first, so with
        // neither chosen only the missing-tag message appears.
        if (tagSpinner.getItem() == null) {
            showErrorRes(R.string.err_pay_code_no_tag);
            return;
        }

        if (fareSpinner.getItem() == null) {
            showErrorRes(R.string.err_pay_code_no_fare);
            return;
        }

        RetrofitClient.ApiCallback<ListEventRaw> callback = this::onPayResult;

        String title = getString(R.string.confirm_payment_title);
        String message = getString(R.string.d_pay_qr_confirm_msg, fareSpinner.getItem().getName(), tagSpinner.getItem().getName());
        String button = getString(R.string.btn_pay);
        // The request goes out only if the user confirms; declining leaves the dialog as it was.
        Runnable onOk = () -> sendPayment(callback);

        AppUtils.showConfirmDialog(getContext(), title, message, button, R.drawable.ic_warning_yellow_48dp, onOk, null);
    }

    private void onPayResult(ListEventRaw result, AuthException error) {
        // Responses that arrive after the dialog has stopped are dropped without touching views or
        // the listener.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
        else if (error != null) {
            // Sub-code 23 gets its own message; every other error is reported as a network
            // failure.
            if (error.subCode == 23)
                showErrorRes(R.string.err_payment_device_inspected);
            else
                showErrorRes(R.string.err_network);
        } else if (result == null || result.events == null || result.events.size() == 0)
            showErrorRes(R.string.err_network);
        else {
            // Only the first event of the response is used, and the dialog is dismissed before the
            // listener receives it.
            EventEntry eventEntry = EventEntry.fromRaw(result.events.get(0));
            dismiss();
            if (listener != null) listener.onEntryPicked(eventEntry);
            return;
        }

        // Reached only on failure: pay is enabled again and the cancel button hidden by
        // sendPayment comes back.
        payButton.setEnabled(true);
        AppUtils.fadeToVisibility(cancelButton, View.VISIBLE);
    }

    private void sendPayment(RetrofitClient.ApiCallback<ListEventRaw> callback) {
        // Cancel is hidden while the request runs, so the sheet cannot be closed through it
        // mid-payment; onPayResult restores it on failure.
        payButton.showProgress();
        AppUtils.fadeToVisibility(cancelButton, View.INVISIBLE);
        if (device != null)
            RetrofitClient.getInstance().qrTicketForDevice(tagSpinner.getItem().getId(), fareSpinner.getItem().getId(), device, callback);
        else
            RetrofitClient.getInstance().qrTicketForCode(tagSpinner.getItem().getId(), fareSpinner.getItem().getId(), code, lat, lng, callback);
    }

    @SuppressWarnings("unused")
    private final LabeledSpinner.SelectListener<Fare> fareSelectListener = this::onFareSelected;

    /**
     * Runs at setup and whenever a fare is picked. The tag list is rebuilt from tags matching the
     * fare code, and a previously chosen tag is reselected. With no earlier tag, the one stored
     * under qrDefaultTagId is looked up by id and preselected when the preference is positive and
     * the tag still exists.
     */
    private void onFareSelected(Fare fare) {
        if (fare == null) {
            tagSpinner.setItems(new ArrayList<>());
        } else {
            NfcTag tagOld = tagSpinner.getItem();
            tagSpinner.setItems(TagsFragment.findMatchingTags(0d, fare.getCode(), false));
            if (tagOld == null) {
                NfcTag tagNew = null;
                long defaultTag = Prefs.getLong("qrDefaultTagId");
                if (defaultTag > 0)
                    tagNew = App.getBoxStore().boxFor(NfcTag.class).get(defaultTag);
                if (tagNew != null)
                    tagSpinner.selectItem(tagNew);
            } else {
                tagSpinner.selectItem(tagOld);
            }
        }
    }

    @SuppressWarnings("unused")
    private static int compareByAmountDesc(Fare o1, Fare o2) {
        return Double.compare(o2.getAmount(), o1.getAmount());
    }

    @SuppressWarnings("unused")
    private final View.OnClickListener payClickListener = this::onPayClick;

    @SuppressWarnings("unused")
    private void onCancelClick(View view) {
        dismiss();
    }

    public static PayQrDialog newInstance(ArrayList<Fare> fares, String device, String code, double lat, double lng) {
        PayQrDialog dialog = new PayQrDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList("argFares", fares);
        args.putString("argDevice", device);
        args.putString("argCode", code);
        args.putDouble("argLat", lat);
        args.putDouble("argLng", lng);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity wins over a parent fragment. A host implementing neither makes
        // attaching fail at once rather than later, on a successful payment.
        if (context instanceof PayQrListener)
            listener = (PayQrListener) context;
        else if (getParentFragment() instanceof PayQrListener)
            listener = (PayQrListener) getParentFragment();
        else
            throw new RuntimeException(getClass().getSimpleName()
                    + " can be attached only to "
                    + PayQrListener.class.getSimpleName()
                    + " implementation.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(STYLE_NO_TITLE, R.style.DialogStyleBpcBottom);

        if (getArguments() != null) {
            fares = getArguments().getParcelableArrayList("argFares");
            device = getArguments().getString("argDevice");
            code = getArguments().getString("argCode");
            lat = getArguments().getDouble("argLat");
            lng = getArguments().getDouble("argLng");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_pay_qr, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a result arriving after detach cannot reach the old host.
        listener = null;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        fareSpinner = root.findViewById(R.id.d_pay_code_fare);
        // After sorting, the most expensive fare sits at index 0 and is the one selected below.
        Collections.sort(fares, PayQrDialog::compareByAmountDesc);
        fareSpinner.setItems(fares);
        fareSpinner.setOnSelectListener(fareSelectListener);

        tagSpinner = root.findViewById(R.id.d_pay_code_tag);

        // Called directly so the tag spinner is filled for the first fare before the user picks
        // anything.
        fareSelectListener.onSelect(fares.get(0));

        payButton = root.findViewById(R.id.d_pay_code_pay);
        payButton.setOnClickListener(payClickListener);

        cancelButton = root.findViewById(R.id.d_pay_code_cancel);
        cancelButton.setOnClickListener(this::onCancelClick);

        errorBar = root.findViewById(R.id.common_msg_error);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Implemented by the hosting activity or parent fragment; it receives the ticket entry after a
     * successful payment.
     */
    public interface PayQrListener {
        void onEntryPicked(EventEntry entry);
    }
}
