/*
 * Runs one NFC session in a bottom sheet. The session starts from a token passed in, or from a tag
 * id that is first sent to the server to get one. When the view is created, a delayed job either
 * reads the token directly or calls submitTag, whose server reply reaches onQrResponse. A non-empty
 * qr in that reply also starts beginNfcRead. Position and expand callbacks from the NfcReader then
 * pick a logo, a vibration and a message, and may schedule dismissal. The handler and the
 * NfcTagHolder session are shared state, and onDismiss tears both down.
 */
package com.garratro.billet.clientv2.tiles;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.common.QrResponse;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.saptco.android.afct.R;

import nfc.NfcReader;
import tags.NfcTagHolder;
import app.trip.PositionListener;

public class NfcDialog extends BottomSheetDialogFragment implements PositionListener {

    private NfcDialogListener listener;

    private NfcReader nfcReader;
    /**
     * Holds the id that NfcTagHolder.register returned, so onDismiss can unregister it; it stays
     * null if no read was ever started.
     */
    private String nfcSession = null;

    /**
     * Non-null only while a dismissal is pending; scheduleDismiss replaces or clears it.
     */
    private Handler handler = null;
    private MessageBar messageBar;

    private ImageView logoView;
    private ImageView redLogoView;
    private ImageView greenLogoView;
    private TextView errorText;

    private String token;
    private long tagId;

    public NfcDialog() {
    }

    /**
     * Keeps at most one pending auto-dismiss: it always cancels the previous timer first. With
     * planned false it only cancels, which is how onDismiss clears it. With planned true it
     * restarts the countdown, so a 3000 ms request replaces the 30000 ms session timer.
     */
    private void scheduleDismiss(boolean planned, long timeout) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (planned) {
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::dismissAllowingStateLoss, timeout);
        }
    }

    /**
     * Callback for getQr. It returns early when the fragment has no context or view, since the
     * reply may come after the dialog is gone. An exception is shown as a user message, a
     * non-empty qr starts the NFC read with it as token, and anything else shows the neutral
     * server error.
     */
    private void onQrResponse(QrResponse response, AuthException exception) {
        if (getContext() == null || getView() == null)
            return;
        if (exception != null)
            messageBar.setText(exception.toUserMessage(getContext()));
        else if (response != null && !TextUtils.isEmpty(response.qr)) {
            beginNfcRead(response.qr);
        }
        else
            messageBar.setText(getString(R.string.err_server_neutral));
    }

    private void startWithToken() {
        // Like onQrResponse, a job that runs after the sheet was dismissed does nothing.
        if (getContext() == null || getView() == null)
            return;
        beginNfcRead(token);
    }

    private void startWithTagId() {
        submitTag(tagId);
    }

    private void hideError() {
        AppUtils.fadeToVisibility(errorText, View.INVISIBLE);
    }

    /**
     * The NfcTag result of the box store call for tagId is sent with getQr; the reply arrives in
     * onQrResponse.
     */
    private void submitTag(long tagId) {
        RetrofitClient.ApiCallback<QrResponse> apiCallback = this::onQrResponse;
        NfcTag tag = App.getBoxStore().boxFor(NfcTag.class).get(tagId);
        RetrofitClient.getInstance().getQr(tag, apiCallback);
    }

    /**
     * tagId and token travel in the arguments Bundle so they are restored after recreation;
     * onCreate reads them back.
     */
    public static NfcDialog newInstance(long tagId, String token) {
        NfcDialog result = new NfcDialog();
        Bundle args = new Bundle();
        args.putString("argToken", token);
        args.putLong("argTagId", tagId);
        result.setArguments(args);
        return result;
    }

    /**
     * Does nothing before onViewCreated has bound errorText. A limit of 0 or less leaves the
     * message up. A positive limit either dismisses the whole dialog after that delay or only
     * fades the text out.
     */
    private void showMessage(int messageResId, int errorDisplayLimit, boolean closeOnDelay) {
        if (errorText == null) {
            return;
        }
        errorText.setText(messageResId);
        AppUtils.fadeToVisibility(errorText, View.VISIBLE);
        if (errorDisplayLimit > 0) {
            if (closeOnDelay)
                scheduleDismiss(true, errorDisplayLimit);
            else
                errorText.postDelayed(this::hideError, errorDisplayLimit);
        }
    }

    /**
     * The NfcReader is created once and reused, with this dialog as its PositionListener. The
     * prompt fades after 2000 ms while the dialog stays open, and the 30000 ms timer closes it if
     * no callback arrives. It needs the views bound in onViewCreated.
     */
    private void beginNfcRead(String token) {
        nfcSession = NfcTagHolder.register(token);
        if (nfcReader == null) {
            nfcReader = new NfcReader();
        }
        nfcReader.start(this);
        logoView.setVisibility(View.VISIBLE);
        redLogoView.setVisibility(View.INVISIBLE);
        greenLogoView.setVisibility(View.INVISIBLE);
        errorText.setVisibility(View.VISIBLE);
        showMessage(R.string.nfc_msg_apply_phone, 2000, false);

        scheduleDismiss(true, 30000);

        // NFC Dialog banner
        View dialogBanner = getView().findViewById(R.id.dialog_banner);
        AppUtils.fadeToVisibility(dialogBanner, View.INVISIBLE);
    }

    @Override
    public void onPositionChanged(int messageResId) {
        // Reader callbacks can arrive after detach, so they are ignored without a context.
        if (getContext() == null)
            return;
        AppUtils.vibrate(getContext(), new long[]{0L, 1000L});

        AppUtils.fadeToVisibilityLinear(logoView, View.INVISIBLE, null);
        AppUtils.fadeToVisibility(greenLogoView, View.VISIBLE);
        // Success path: the green logo shows and the dialog closes 3000 ms later, replacing the
        // 30000 ms timer.
        showMessage(messageResId, 3000, true);
    }

    @Override
    public void onExpandChanged(boolean hardFailure, int messageResId) {
        if (getContext() == null)
            return;
        // A hard failure means the red logo and dismissal after 3000 ms. Otherwise the message only
        // fades after 3000 ms and the session timer keeps running.
        if (hardFailure) {
            AppUtils.fadeToVisibilityLinear(logoView, View.INVISIBLE, null);
            AppUtils.fadeToVisibility(redLogoView, View.VISIBLE);
            AppUtils.vibrate(getContext(), new long[]{0L, 250L, 250L, 500L});
            showMessage(messageResId, 3000, true);
        } else {
            AppUtils.vibrate(getContext(), new long[]{0L, 250L});
            showMessage(messageResId, 3000, false);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity is preferred, then the parent fragment; any other host fails at once.
        if (context instanceof NfcDialogListener)
            listener = ((NfcDialogListener) context);
        else if (getParentFragment() instanceof NfcDialogListener)
            listener = (NfcDialogListener) getParentFragment();
        else
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + NfcDialogListener.class.getSimpleName() + " implementation.");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(STYLE_NO_TITLE, R.style.DialogStyleBpcBottom);

        // Without arguments token stays null and tagId 0, so onViewCreated takes the tagId path.
        if (getArguments() != null) {
            token = getArguments().getString("argToken");
            tagId = getArguments().getLong("argTagId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_show_nfc, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // The listener always gets null here, never TRUE or FALSE.
        if (listener != null)
            listener.onDismissed(null);

        if (nfcReader != null)
            nfcReader.stop();

        // Clears any pending auto-dismiss so it cannot fire after the dialog is gone.
        scheduleDismiss(false, 0);

        if (nfcSession != null) {
            NfcTagHolder.unregister(nfcSession);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        messageBar = view.findViewById(R.id.common_msg_error);
        logoView = view.findViewById(R.id.c_nfc_logo);
        redLogoView = view.findViewById(R.id.c_nfc_logo_red);
        greenLogoView = view.findViewById(R.id.c_nfc_logo_green);
        errorText = view.findViewById(R.id.c_nfc_error);

        // A non-empty token skips the server call; otherwise the stored tagId is submitted. The
        // 300 ms delay runs the job after the views above are bound.
        final Runnable apiJob = !TextUtils.isEmpty(token) ? this::startWithToken : this::startWithTagId;
        AppUtils.postDelayedOnMain(apiJob, 300);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public interface NfcDialogListener {
        /**
         * Receives null from this dialog.
         */
        void onDismissed(Boolean cancelled);
    }
}
