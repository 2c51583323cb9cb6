/*
 * Bottom-sheet dialog for paying with a typed, scanned or preset code. When no fares are given,
 * the first pay click sends the code to getSubscriptions and turns active subscriptions into
 * fares. It then locks the code field and animates the hidden details section open. Later clicks
 * check the code, fare and tag, ask for confirmation and call qrTicketForCode with the stored
 * coordinates. When a code is passed in, the details expand on their own shortly after the view is
 * created. The host implements PayCodeListener and gets the resulting entry, plus the unpaid flag on
 * every dismiss.
 */
package app.payment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import androidx.core.util.Consumer;
import androidx.lifecycle.Lifecycle;

import com.garratro.billet.clientv2.control.SpinnerFare;
import com.garratro.billet.clientv2.control.SpinnerNfcTag;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.LabeledSpinner;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.common.SubscriptionRaw;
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
import java.util.List;

import app.dialogs.TagsFragment;
import prefs.Prefs;

public class PayCodeDialog extends BottomSheetDialogFragment {

    /**
     * Null means no fares are loaded yet, and onPayClick uses that to choose between fetching
     * fares and paying. With more than one fare, index 0 holds a placeholder whose device text
     * equals placeholderText.
     */
    private ArrayList<Fare> fares;
    private String code;
    private double lat;
    private double lng;

    private LinearLayout detailsContainer;
    private SpinnerNfcTag tagSpinner;
    private SpinnerFare fareSpinner;
    private CommonText codeInput;
    private CommonButtonLight payButton;
    private CommonButtonLightAccent cancelButton;
    private MessageBar errorBar;
    // Stays true until a payment succeeds; reported to the listener on dismiss
    private boolean unpaid = true;
    /**
     * Set in onViewCreated. A fare whose getDevice equals this text counts as no fare chosen.
     */
    private String placeholderText;

    private PayCodeListener listener;

    public PayCodeDialog() {
    }

    /**
     * Update callback of the expand animation: each frame writes the animated integer into the
     * container's layout height and requests a new layout.
     */
    private void animateHeight(ValueAnimator animation) {
        ViewGroup.LayoutParams paramsNew = detailsContainer.getLayoutParams();
        paramsNew.height = (int) animation.getAnimatedValue();
        detailsContainer.requestLayout();
    }

    private void handleSubscriptions(String code, Consumer<List<Fare>> callback, List<SubscriptionRaw> result, AuthException error) {
        // Dropped when detached. Errors and null results show a message and enable pay again;
        // success returns early and leaves the button to the callback.
        if (getContext() == null) return;
        if (error != null) {
            // Sub-code 4 reports the code itself as not found; other errors use the exception's
            // own user message.
            showError(error.subCode == 4
                    ? getString(R.string.err_transport_code_not_found, code + " ")
                    : error.toUserMessage(getContext()));
        } else if (result != null) {
            List<Fare> fares = new ArrayList<>();
            for (SubscriptionRaw raw : result) {
                Fare fare = Fare.fromSubscription(getContext(), raw);
                // Subscriptions that give no fare or an inactive fare are skipped, so the callback
                // can receive an empty list.
                if (fare != null && fare.isActive()) fares.add(fare);
            }
            callback.accept(fares);
            return;
        } else {
            showErrorRes(R.string.err_server_neutral);
        }
        payButton.setEnabled(true);
    }

    @SuppressWarnings("unused")
    private void onFareSelected(Fare fare) {
        // The placeholder is handled like no fare at all, leaving the tag list empty.
        if (fare == null || fare.getDevice().equals(placeholderText)) {
            tagSpinner.setItems(new ArrayList<>());
        } else {
            NfcTag tagOld = tagSpinner.getItem();
            // Tags matching the fare code are loaded on every fare change. A tag already chosen is
            // reselected; otherwise the qrDefaultTagId tag is preselected when positive and found.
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
    private final LabeledSpinner.SelectListener<Fare> fareSelectListener = this::onFareSelected;

    @SuppressWarnings("unused")
    private void onFaresLoaded(List<Fare> fares) {
        // Returns early once the view is gone. An empty list shows an error and enables pay again,
        // and the code field stays editable.
        if (fares == null || fareSpinner == null) return;
        else if (fares.size() == 0) {
            showErrorRes(R.string.error_no_qr_fare);
            payButton.setEnabled(true);
        } else {
            // Copied so inserting the placeholder does not change the list the caller passed.
            this.fares = new ArrayList<>(fares);

            // Placeholder entry asking the user to pick a fare
            if (this.fares.size() > 1) {
                Fare placeholder = new Fare();
                placeholder.setDevice(placeholderText);
                placeholder.setCurrency("USD");
                placeholder.setAmount(-1);
                this.fares.add(0, placeholder);
            }

            fareSpinner.setItems(this.fares);
            // The code is locked from here on, since the loaded fares belong to it.
            codeInput.setReadonly(true);
            codeInput.setEditable(false);
            // Brings the tag spinner in line with the fare now shown: the placeholder or the only
            // fare.
            fareSelectListener.onSelect(fareSpinner.getItem());
            payButton.setEnabled(true);
            expandDetails();
        }
    }

    private void onPayResult(ListEventRaw result, AuthException error) {
        // Responses that arrive after the dialog has stopped are ignored.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
        else if (error != null) {
            if (error.subCode == 23) {
                showErrorRes(R.string.err_payment_device_inspected);
            } else {
                showErrorRes(R.string.err_server_neutral);
            }
        } else if (result == null || result.events == null || result.events.size() == 0)
            showErrorRes(R.string.err_server_neutral);
        else {
            // Cleared before dismiss so onDismiss reports false to the listener for this
            // successful payment.
            unpaid = false;
            EventEntry eventEntry = EventEntry.fromRaw(result.events.get(0));
            dismiss();
            if (listener != null) listener.onEntrySelected(eventEntry);
            return;
        }

        payButton.setEnabled(true);
        AppUtils.fadeToVisibility(cancelButton, View.VISIBLE);
    }

    private void sendPayment(RetrofitClient.ApiCallback<ListEventRaw> callback) {
        payButton.showProgress();
        AppUtils.fadeToVisibility(cancelButton, View.INVISIBLE);
        // Sends the text in the input, not the code argument; the two agree because the field is
        // read-only once fares exist.
        RetrofitClient.getInstance().qrTicketForCode(tagSpinner.getItem().getId(), fareSpinner.getItem().getId(), codeInput.getText(), lat, lng, callback);
    }

    @SuppressWarnings("unused")
    private void onPayClick(View v) {
        if (TextUtils.isEmpty(codeInput.getText())) {
            showErrorRes(R.string.err_pay_code_no_code);
            codeInput.focusInput();
            return;
        }

        // A first click with no fares only fetches them, so paying needs a second click. Checks
        // run in order: code, then fare (the placeholder counts as none), then tag.
        if (fares == null) {
            Consumer<List<Fare>> callback = this::onFaresLoaded;
            payButton.showProgress();
            requestFares(callback, codeInput.getText());
        } else if (fareSpinner.getItem() == null || fareSpinner.getItem().getDevice().equals(placeholderText)) {
            showErrorRes(R.string.err_pay_code_no_fare);
        } else {
            if (tagSpinner.getItem() == null) {
                showErrorRes(R.string.err_pay_code_no_tag);
                return;
            }

            RetrofitClient.ApiCallback<ListEventRaw> callback = this::onPayResult;

            String title = getString(R.string.confirm_payment_title);
            String message = getString(R.string.d_pay_code_confirm_msg, fareSpinner.getItem().getName(), tagSpinner.getItem().getName(), codeInput.getText());
            String button = getString(R.string.btn_pay);
            Runnable onOk = () -> sendPayment(callback);

            AppUtils.showConfirmDialog(getContext(), title, message, button, R.drawable.ic_warning_yellow_48dp, onOk, null);
        }
    }

    /**
     * Run by the input's action button. Clicking pay starts the fare lookup for the scanned code,
     * and the field stops being editable once fares load.
     */
    private void onCodeScanned() {
        payButton.performClick();
    }

    @SuppressWarnings("unused")
    private static int compareByAmountAsc(Fare o1, Fare o2) {
        // Cheapest first: amounts 3 and 7 give Double.compare(3, 7) = -1, so 3 comes before 7.
        return Double.compare(o1.getAmount(), o2.getAmount());
    }

    @SuppressWarnings("unused")
    private final View.OnClickListener payClickListener = this::onPayClick;

    @SuppressWarnings("unused")
    private void onCancelClick(View view) {
        dismiss();
    }

    private void requestFares(Consumer<List<Fare>> callback, String code) {
        // Captures the code so the not-found message can name it.
        RetrofitClient.ApiCallback<List<SubscriptionRaw>> result = (fares, error) -> handleSubscriptions(code, callback, fares, error);
        RetrofitClient.getInstance().getSubscriptions(null, code, result);
    }

    /**
     * fareArgs may be null; then no fares or code are stored and the dialog opens with an empty,
     * editable code field.
     */
    public static PayCodeDialog newInstance(FareArgs fareArgs, double lat, double lng) {
        PayCodeDialog dialog = new PayCodeDialog();
        Bundle args = new Bundle();
        if (fareArgs != null) {
            args.putParcelableArrayList("argFares", fareArgs.fares);
            args.putString("argCode", fareArgs.code);
        }
        args.putDouble("argLat", lat);
        args.putDouble("argLng", lng);
        dialog.setArguments(args);
        return dialog;
    }

    private void showErrorRes(int res) {
        if (getContext() != null) showError(getString(res));
    }

    private void showError(String text) {
        if (getContext() != null) {
            if (errorBar != null) errorBar.setText(text);
        }
    }

    private void expandDetails() {
        // Does nothing before the view exists or after detach.
        if (getContext() == null || detailsContainer == null) return;

        // Fill the tag spinner temporarily so the measured height includes it
        boolean ignoreTag = false;
        if (tagSpinner.getItem() == null) {
            tagSpinner.setItems(App.getBoxStore().boxFor(NfcTag.class).getAll());
            ignoreTag = true;
        }

        // Measuring at the container's current width with unbounded height yields the full content
        // height. This needs the container laid out already, since its width is 0 before that.
        int width = detailsContainer.getWidth();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        detailsContainer.measure(widthSpec, heightSpec);
        int height = detailsContainer.getMeasuredHeight();

        // The spinner is emptied only if it was filled just for measuring, so a real selection is
        // never lost.
        if (ignoreTag) tagSpinner.setItems(new ArrayList<>());

        // Height animates from 0 to the measured value over 300 ms. The overshoot interpolator
        // with tension 1.5 passes the target briefly before settling on it.
        ValueAnimator va = ValueAnimator.ofInt(0, height);
        int mDuration = 300;
        va.setDuration(mDuration);
        va.setInterpolator(new OvershootInterpolator(1.5f));
        va.addUpdateListener(this::animateHeight);
        va.start();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PayCodeListener)
            listener = (PayCodeListener) context;
        else if (getParentFragment() instanceof PayCodeListener)
            listener = (PayCodeListener) getParentFragment();
        else
            throw new RuntimeException(getClass().getSimpleName()
                + " can be attached only to "
                + PayCodeListener.class.getSimpleName()
                + " implementation.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(STYLE_NO_TITLE, R.style.DialogStyleBpcBottom);

        if (getArguments() != null) {
            fares = getArguments().getParcelableArrayList("argFares");
            code = getArguments().getString("argCode");
            lat = getArguments().getDouble("argLat");
            lng = getArguments().getDouble("argLng");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_pay_code, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Fires on every dismissal, including cancel; unpaid is false only after onPayResult
        // succeeded.
        if (listener != null) listener.onDismissed(unpaid);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        placeholderText = getString(R.string.msg_spinner_fare_select);

        codeInput = root.findViewById(R.id.d_pay_code_code);
        // A preset code is shown read-only, and the details expand after a 400 delay so the
        // container has a width when expandDetails measures it. Without a code the field is
        // editable and its action button calls onCodeScanned.
        if (code != null) {
            codeInput.setText(code);
            codeInput.setReadonly(true);
            AppUtils.postDelayedOnMain(this::expandDetails, 400);
        } else {
            codeInput.setEditable(true);
            codeInput.setActionButton(2, this::onCodeScanned);
        }

        detailsContainer = root.findViewById(R.id.d_pay_code_container_details);
        tagSpinner = root.findViewById(R.id.d_pay_code_tag);
        fareSpinner = root.findViewById(R.id.d_pay_code_fare);

        fareSpinner.setOnSelectListener(fareSelectListener);

        // Preset fares are sorted cheapest first, in place, before the placeholder goes in, so the
        // placeholder always stays at index 0.
        if (fares != null) {
            Collections.sort(fares, PayCodeDialog::compareByAmountAsc);
            if (fares.size() > 1) {
                Fare placeholder = new Fare();
                placeholder.setDevice(placeholderText);
                placeholder.setCurrency("USD");
                placeholder.setAmount(-1);
                fares.add(0, placeholder);
            }
            fareSpinner.setItems(fares);
            // Index 0 is either the placeholder, which leaves tags empty, or the only fare, which
            // loads its tags.
            fareSelectListener.onSelect(fares.get(0));
        }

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
     * Pairs preset fares with the code they belong to; only newInstance reads its fields.
     */
    public static class FareArgs {
        private final ArrayList<Fare> fares;
        private final String code;

        public FareArgs(ArrayList<Fare> fares, String code) {
            this.fares = fares;
            this.code = code;
        }
    }

    public interface PayCodeListener {
        /**
         * Receives the dialog's unpaid flag, which is true unless a payment succeeded.
         */
        void onDismissed(boolean unpaid);
        void onEntrySelected(EventEntry entry);
    }
}
