/*
 * Collects bank card details through a child card fragment, optionally filled from an NFC tag, and
 * hands the resulting NfcTag to the host's CardDialogListener. When settings require 3-D Secure,
 * Save starts a verification request. The reply is parsed into a URL and a form body for
 * WebViewDialog, and the check's outcome returns through onResult, which confirms the saved order
 * number. The confirmed tag is then reported, or in parking mode first registered by its key hash.
 * Without 3-D Secure, Save reports the entered tag at once. NFC foreground dispatch runs only
 * between onResume and onPause, and read tags arrive through onNfcTagSelected.
 */
package app.dashboard;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.Confirm3Ds10Request;
import com.garratro.billet.commonlib.data.Confirm3Ds10Response;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.card.CardFragmentApi;
import app.card.CardFragmentCallback;
import app.card.LegacyCardFragment;
import app.card.NfcCardFragment;

import app.trip.NfcTagDialog;

import app.network.ResultCallback;
import app.network.ServerApi;
import app.network.UserError;

import com.android.volley.Request;

/**
 * Takes three callback roles: NfcTagDialog for tags read by the host, CardFragmentCallback for the
 * child card fragment registering itself, and WebViewDialog.ResultListener for the 3-D Secure
 * outcome.
 */
public class NfcCardDialog
        extends DialogFragment
        implements NfcTagDialog, CardFragmentCallback
        , WebViewDialog.ResultListener {

    /**
     * onDialogDismissed2 is called from onDismiss on every close, so it also follows an
     * onCardSelected call.
     */
    public interface CardDialogListener {
        void onCardSelected(NfcTag nfcTag);
        void onDialogDismissed2();
    }

    /**
     * Set in onAttach from the activity or the parent fragment and cleared in onDetach.
     */
    private CardDialogListener listener;
    private MessageBar messageBar;
    /**
     * Created in onCreateView as NfcCardFragment or LegacyCardFragment, depending on isRequire3DS,
     * and replaced when a child calls attachCardFragment.
     */
    private CardFragmentApi cardFragment;
    private String cardName;
    /**
     * Written by handleStartResponse from the server's "ordernumber" and read by onResult, so the
     * confirm step depends on the start response having been handled first.
     */
    private String orderNumber;
    /**
     * Decides in handleConfirmResponse whether the confirmed tag goes through addAclTag before
     * being reported.
     */
    private boolean parking;

    /**
     * Non-null only while start3DsVerification is running, from startCardPayment until
     * handleStartResponse clears it; onCancelClicked uses it to choose between cancelling and
     * closing.
     */
    private Request<String> pendingCall;
    /**
     * Becomes true only after enableForegroundDispatch succeeds, and is passed to a card fragment
     * when it attaches.
     */
    private boolean nfcActive;

    /**
     * There is a single inner array, and Android matches a tag against it only if the tag supports
     * every technology listed.
     */
    private final String[][] techLists = { new String[] {
            NfcA.class.getName(),
            IsoDep.class.getName(),
            MifareClassic.class.getName(),
            MifareUltralight.class.getName()
    }};
    /**
     * Save button.
     */
    CommonButtonLight saveButton;

    /**
     * The Android framework re-creates fragments through this no-argument constructor, so settings
     * must travel in the arguments bundle built by newInstance.
     */
    public NfcCardDialog(){
        this.listener = null;
    }

    private void showErrorResource(int resId) {
        if (messageBar != null) {
            messageBar.setText(resId);
        }
    }

    /**
     * Sends the 3-D Secure start request with the success and fail URLs that the callback later
     * checks the reply against.
     */
    private void startCardPayment(NfcTag nfcTag) {
        final String errorUrl = AppUtils.getFailUrl();
        final String successUrl = AppUtils.getSuccessUrl();
        final ResultCallback<String> callback = (response, err) ->
                handleStartResponse(successUrl, errorUrl, nfcTag, response, err);
        // Splits the code at index 4: "1234567890123456" gives pan "1234" and last4
        // "567890123456". A code shorter than four characters throws
        // StringIndexOutOfBoundsException.
        String pan = nfcTag.getCode().substring(0, 4);
        String last4 = nfcTag.getCode().substring(4);
        // The progress state is ended in handleStartResponse, which re-enables the button on every
        // outcome.
        saveButton.showProgress();
        pendingCall = ServerApi.start3DsVerification(
                nfcTag.getUid(),
                pan,
                last4,
                nfcTag.cvc,
                nfcTag.cardHolder,
                successUrl,
                errorUrl,
                callback
        );
    }

    /**
     * Registers the tag's key hash with the server. handleFinishResponse reports the tag only if
     * this succeeds.
     */
    private void startPaymentRequest(NfcTag nfcTag){
        final RetrofitClient.ApiCallback<Void> callback =
                (response, err) -> handleFinishResponse(nfcTag, response, err);

        RetrofitClient.getInstance().addAclTag(nfcTag.getKeyHash(), callback);
    }

    private void handleStartResponse(String successUrl, String errorUrl, NfcTag nfcTag
            , String response, UserError err) {
        // A null context means the dialog is detached, so the reply is dropped without touching
        // views or state.
        if (getContext() == null) {
            return;
        }
        pendingCall = null;
        saveButton.setEnabled(true);

        if (err != null) {
            showError(getString(err.getMessageResId()));
            return;
        }

        if (TextUtils.isEmpty(response)) {
            AuditEvent.d("net","EMPTY RESPONSE RECEIVED!");
            showError(getString(R.string.err_network));
            return;
        }

        String url;
        StringBuilder encodedParams = new StringBuilder();
        JSONObject paymentParams;
        try {
            // getString throws JSONException when "url" or "ordernumber" is absent, which lands in
            // the catch below. A missing "paymentParams" only yields null and is caught by the
            // emptiness check.
            JSONObject root = new JSONObject(response);
            url = root.getString("url");
            orderNumber = root.getString("ordernumber");
            paymentParams = root.optJSONObject("paymentParams");

            if (TextUtils.isEmpty(url) || paymentParams == null
                    || TextUtils.isEmpty(orderNumber)) {
                showError(getString(R.string.err_network));
                return;
            }

            // A URL that already points at the success or fail page means no 3-D Secure page is
            // needed, and the outcome goes straight to onResult.
            if (url.contains(successUrl)) {    // warning! check should be BEFORE errorUrl check
                onResult(true, null);
                return;
            }

            if (url.contains(errorUrl)) {
                onResult(false, null);
                return;
            }
            // Encode payment params as a form body for the 3-D Secure page.
            for (Iterator<String> it = paymentParams.keys(); it.hasNext(); ) {
                String key = it.next();
                // An ampersand goes before every pair except the first, and only values are
                // URL-encoded: {a:"1 2", b:"x"} becomes a=1+2&b=x. Pair order follows JSONObject
                // key iteration.
                if (!TextUtils.isEmpty(encodedParams)) {
                    encodedParams.append("&");
                }
                encodedParams.append(key);
                encodedParams.append("=");
                encodedParams.append(URLEncoder.encode(paymentParams.getString(key)
                        , StandardCharsets.UTF_8.name()));

            }
        } catch (JSONException | UnsupportedEncodingException e) {
            // Malformed JSON and encoding failures are logged and shown as the same generic
            // network error as an empty reply.
            AuditEvent.e(e);
            AppUtils.logException(e);
            showError(getString(R.string.err_network));
            return;
        }

        // The 3-D Secure page opens as a child dialog, and its verdict comes back through
        // onResult.
        WebViewDialog.newInstance(url, encodedParams.toString(), nfcTag, getString(R.string.d_webview_3ds_title), successUrl, errorUrl).show(getChildFragmentManager(), WebViewDialog.class.getSimpleName());
    }

    private void showError(String msg) {
        if (messageBar != null) {
            messageBar.setText(msg);
        }
    }

    /**
     * An error keeps the dialog open with a readable message. Success reports the tag and closes.
     */
    private void handleFinishResponse(NfcTag nfcTag
            , Void response, AuthException err) {
        if (getContext() == null) {
            return;
        }

        if (err != null) {
            showError(err.toUserMessage(getContext()));
        } else {
            listener.onCardSelected(nfcTag);
            dismiss();
        }
    }

    private void continuePayment(NfcTag nfcTag) {
        startPaymentRequest(nfcTag);
    }

    private void handleConfirmResponse(Confirm3Ds10Response response, AuthException err) {
        if (getContext() == null) {
            return;
        }

        // Every transport error is shown as the generic network message, unlike
        // handleFinishResponse, which shows the exception's own text.
        if (err != null) {
            showErrorResource(R.string.err_network);
            return;
        }


        // The confirmation must carry an idtag that NfcTag.fromRaw can parse; otherwise no tag is
        // reported and the dialog stays open.
        if (response == null || response.idtag == null
                || NfcTag.fromRaw(response.idtag) == null) {
            showError(getString(R.string.err_network));
            return;
        }

        NfcTag nfcTag = NfcTag.fromRaw(response.idtag);
        // Parking mode posts key-hash registration to the main thread and reports only after it
        // succeeds. Other modes report the tag and close immediately.
        if (parking) {
            AppUtils.runOnMainThread(() -> continuePayment(nfcTag));
        } else {
            if (listener != null) listener.onCardSelected(nfcTag);
            dismiss();
        }
    }

    private void onCancelClicked(View v) {
        // A running 3-D Secure request is cancelled first; otherwise the dialog closes.
        if (cardFragment instanceof NfcCardFragment && pendingCall != null) {
            pendingCall.cancel();
            pendingCall = null;
            saveButton.setEnabled(true);
        } else {
            dismiss();
        }
    }

    // Static constructor
    public static NfcCardDialog newInstance(String actionName, boolean isParking) {
        // "argName" and "argParking" are read back in onCreate into cardName and parking.
        NfcCardDialog pmd = new NfcCardDialog();
        Bundle args = new Bundle();
        args.putString("argName", actionName);
        args.putBoolean("argParking", isParking);
        pmd.setArguments(args);
        return pmd;
    }

    // NFC dispatch methods ---------------------------------------------------------------------------------------------------
    private void enableNfcDispatch() {
        // Without an activity, dispatch cannot be registered, so the card fragment is told NFC is
        // off.
        if (getActivity() == null) {
            if (cardFragment != null) {
                cardFragment.setNfcActive(false);
            }
            return;
        }
        try {
            // The pending intent targets the host activity itself with SINGLE_TOP, so discovered
            // tags go to the running instance instead of starting a new one.
            Intent intent = new Intent(getActivity(), getActivity().getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent, AppUtils.combineFlags());
            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            ndef.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
            ndef.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
            final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
            // A missing or disabled adapter is turned into an exception that the catch below only
            // logs, leaving nfcActive false.
            if (nfcAdapter == null || !nfcAdapter.isEnabled()) {
                throw new UnsupportedOperationException(getString(R.string.error_no_nfc));
            }
            nfcAdapter.enableForegroundDispatch(getActivity(), pendingIntent, new IntentFilter[]{ndef}, techLists);
            nfcActive = true;
            if (cardFragment != null) {
                cardFragment.setNfcActive(true);
            }
        } catch (UnsupportedOperationException e) {
            AppUtils.logException(e);
        }
    }

    private void disableNfcDispatch() {
        // Runs from onPause, because Android allows foreground dispatch only while the activity is
        // resumed.
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(getActivity());
        }
        nfcActive = false;
    }

    @Override
    public void onNfcTagSelected(NfcTag tag) {
        // Only tags reporting isBankCard are copied into the form. Other tags, and tags arriving
        // with no card fragment, are ignored.
        if (cardFragment != null && tag != null && tag.isBankCard()) {
            cardFragment.fillFromTag(tag);
        }
    }
    // --------------------------------------------------------------------------------------------------- NFC dispatch methods
    @Override
    public void attachCardFragment(CardFragmentApi fragment) {
        // The child fragment receives the current NFC state as soon as it registers.
        cardFragment = fragment;
        cardFragment.setNfcActive(nfcActive);
    }

    // Callback from the 3-D Secure check in WebViewDialog.
    @Override
    public void onResult(boolean success, NfcTag nfcTag) {
        // A failed check only shows a message and leaves the dialog open for another attempt.
        if (!success) {
            showError(getString(R.string.err_3ds_check_fail_common));
            return;
        }

        final RetrofitClient.ApiCallback<Confirm3Ds10Response> callback =
                (response, err) -> handleConfirmResponse(response, err);
        // The confirmation is keyed by orderNumber from handleStartResponse, with null payment
        // parameters.
        RetrofitClient.getInstance().confirm3ds10(
                new Confirm3Ds10Request(orderNumber, null), callback
        );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is the activity or, failing that, the parent fragment.
        if (context instanceof CardDialogListener) {
            listener = (CardDialogListener) context;
        } else if (getParentFragment() instanceof CardDialogListener) {
            listener = (CardDialogListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + CardDialogListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MainDialog);
        if (getArguments() != null) {
            cardName = getArguments().getString("argName");
            parking = getArguments().getBoolean("argParking");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_card_new, container, false);
        messageBar = root.findViewById(R.id.common_msg_error);
        // Reset on every view creation; onResume, which follows, enables dispatch again.
        nfcActive = false;
        // The same isRequire3DS setting is read again on Save to choose the payment path, so both
        // reads must agree.
        cardFragment = SettingsManager.getInstance().isRequire3DS()
                ? NfcCardFragment.newInstance(cardName, null)
                : LegacyCardFragment.newInstance(cardName, false, null);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.d_card_new_content, SettingsManager.getInstance().isRequire3DS()
                        ? (NfcCardFragment) cardFragment : (LegacyCardFragment) cardFragment)
                .setTransition(4099) // fade transition
                .commit();

        // The new fragment starts with NFC off until dispatch is actually enabled.
        cardFragment.setNfcActive(false);

        CommonButtonLightAccent btn = root.findViewById(R.id.d_card_new_btn_cancel);
        btn.setOnClickListener(cancelClickListener);

        saveButton = root.findViewById(R.id.d_card_new_btn_save);
        saveButton.setOnClickListener(saveClickListener);

        return root;
    }

    private final View.OnClickListener saveClickListener = (v) -> {
        // A non-null validation message blocks Save and is shown in the message bar.
        final String errorMessage = cardFragment.getValidationError();
        if (errorMessage != null) {
            if (messageBar != null) {
                messageBar.setText(errorMessage);
            }
        } else {
            NfcTag nfcTag = cardFragment.getNfcTag();
            if (SettingsManager.getInstance().isRequire3DS()) {
                startCardPayment(nfcTag);
            } else {
                // dismiss comes before the callback. The listener survives because it is cleared
                // only in onDetach, which runs later.
                dismiss();
                if (listener != null) {
                    listener.onCardSelected(nfcTag);
                }
            }

        }
    };

    private final View.OnClickListener cancelClickListener = this::onCancelClicked;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        cardFragment = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume, so tags are captured only while the dialog is in the foreground.
        disableNfcDispatch();
    }

    @Override
    public void onResume() {
        super.onResume();
        enableNfcDispatch();
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for every dismissal, including Save, Cancel and the successful payment paths.
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDialogDismissed2();
        }
    }
}
