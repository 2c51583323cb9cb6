/*
 * Bottom-sheet dialog that shows a payment QR code and reports its dismissal to the hosting
 * activity or parent fragment. The QR is either built straight from a token passed in the
 * arguments or fetched from the server for a stored tag id. After the view is created, one of
 * these two paths is posted to the main thread with a 300 ms delay. Both end in renderQr, which
 * draws the bitmap, scales it by the configured factor and starts a spinning frame around it.
 * While the dialog is started, it tells a CountryListener activity that the QR is visible, and it
 * clears that flag when stopped.
 */
package com.garratro.billet.clientv2.tiles;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.common.QrResponse;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.saptco.android.afct.R;

import host.CountryListener;
import qr.QrGenerationException;

public class ShowQrDialog extends BottomSheetDialogFragment {
    /**
     * Resolved in onAttach and cleared in onDetach, so a dismissal after detaching notifies
     * nobody.
     */
    private DismissListener callback;

    private MessageBar messageBar;
    /**
     * Ready-made QR payload; when it is non-empty it takes precedence over tagId.
     */
    private String token;
    /**
     * Local id of the tag used to fetch a QR when no token is given; getLong yields 0 if the
     * argument is absent.
     */
    private long tagId;
    /**
     * Spinning frame around the QR; it stays null until renderQr succeeds, which is why the toggle
     * handler checks it.
     */
    private ImageView barsView;
    /**
     * One factor applied to both the QR image and the frame, so the two stay aligned.
     */
    private float scale;

    public interface DismissListener {
        void onQrDialogDismissed();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is preferred, and a parent fragment is used only if the activity does
        // not implement the listener. Attaching to neither fails at once rather than later on
        // dismissal.
        Object callbackObj = context;
        if (!(context instanceof DismissListener)) {
            if (getParentFragment() instanceof DismissListener) {
                callbackObj = getParentFragment();
            } else {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + DismissListener.class.getSimpleName() + " implementation.");
            }
        }
        callback = (DismissListener) callbackObj;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(STYLE_NO_TITLE, R.style.DialogStyleBpcBottom);
        // Without arguments, token stays null and tagId 0, so the tag path runs with id 0.
        if (getArguments() != null) {
            token = getArguments().getString(ARG_TOKEN);
            tagId = getArguments().getLong(ARG_TAG_ID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_show_qr, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Null here when dismissal happens after onDetach.
        if (callback != null) {
            callback.onQrDialogDismissed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so the host's flag is true exactly while the dialog is started.
        if (getActivity() instanceof CountryListener) {
            ((CountryListener) getActivity()).setQrVisible(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() instanceof CountryListener) {
            ((CountryListener) getActivity()).setQrVisible(false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        messageBar = view.findViewById(R.id.common_msg_error);
        scale = SettingsManager.getInstance().getScaleQrPay();

        Runnable runnable;

        // A null or empty token selects the network path; for example, newInstance(42, null) loads
        // the QR for tag 42.
        if (!TextUtils.isEmpty(token)) {
            runnable = this::showQrFromToken;
        } else {
            runnable = this::loadQrFromTag;
        }
        // The QR appears only after a 300 ms delay. Both paths check context and view again before
        // touching the UI, so closing the dialog within that time leaves nothing drawn.
        ViewUtils.postDelayedOnMain(runnable, 300);
    }

    private void showQrFromToken() {
        renderQr(token);
    }

    private void loadQrFromTag() {
        fetchQrForTag(tagId);
    }

    private void fetchQrForTag(long tagId) {
        // The reply can arrive after the dialog is gone, so it is dropped when context or view is
        // missing. An error shows its user message, and a null result or empty qr shows the
        // neutral server error. Only a non-empty qr is rendered.
        RetrofitClient.ApiCallback<QrResponse> callback = (result, error) -> {
            if (getContext() == null || getView() == null) {
                return;
            }
            if (error != null) {
                messageBar.setText(error.toUserMessage(getContext()));
            } else if (result == null || TextUtils.isEmpty(result.qr)) {
                messageBar.setText(getString(R.string.err_server_neutral));
            } else {
                renderQr(result.qr);
            }
        };

        // The tag object obtained here from the box store for tagId is passed to getQr together
        // with the callback.
        NfcTag tag = App.getBoxStore().boxFor(NfcTag.class).get(tagId);
        RetrofitClient.getInstance().getQr(tag, callback);
    }

    private final View.OnClickListener clickListener = this::onToggleClicked;

    /**
     * Flips a lock state stored as a Boolean in the button's tag; a null or false tag counts as
     * unlocked, so the first click locks. Locking tints the button red, stops and hides the frame,
     * and reports the QR hidden. Unlocking tints it white, shows and restarts the frame spin, and
     * reports it visible.
     */
    private void onToggleClicked(View btnLockToggle) {
        boolean newState;
        if (btnLockToggle.getTag() != null && (boolean) btnLockToggle.getTag()) {
            newState = false;
            ((ImageButton) btnLockToggle).setColorFilter(Color.WHITE);
            if (getActivity() instanceof CountryListener) {
                ((CountryListener) getActivity()).setQrVisible(true);
            }
            if (barsView != null) {
                barsView.setVisibility(View.VISIBLE);
                // A fresh rotation about the view centre: one full turn every 600 ms, repeating
                // forever at constant speed, matching the one started in renderQr.
                Animation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setDuration(600);
                anim.setRepeatMode(Animation.RESTART);
                anim.setRepeatCount(Animation.INFINITE);
                anim.setInterpolator(new LinearInterpolator());
                barsView.startAnimation(anim);
            }
        } else {
            newState = true;
            ((ImageButton) btnLockToggle).setColorFilter(Color.RED);
            if (barsView != null) {
                // The animation is cancelled before hiding so the spin does not keep running on an
                // invisible view.
                if (barsView.getAnimation() != null) {
                    barsView.getAnimation().cancel();
                }
                barsView.setVisibility(View.INVISIBLE);
            }
            if (getActivity() instanceof CountryListener) {
                ((CountryListener) getActivity()).setQrVisible(false);
            }
        }
        // Stored last, so the tag always reflects the tint and visibility just applied.
        btnLockToggle.setTag(newState);
    }

    private static final String ARG_TOKEN = "argToken";
    private static final String ARG_TAG_ID = "argTagId";

    /**
     * Both values go into the arguments so they survive the fragment being recreated; a null token
     * is stored as it is and later treated like an empty one.
     */
    public static ShowQrDialog newInstance(long tagId, String token) {
        ShowQrDialog dialog = new ShowQrDialog();
        Bundle args = new Bundle();
        args.putString(ARG_TOKEN, token);
        args.putLong(ARG_TAG_ID, tagId);
        dialog.setArguments(args);
        return dialog;
    }

    private void renderQr(String token) {
        // Returns quietly when the fragment has lost its view, for example when a network reply
        // arrives after dismissal.
        if (getContext() == null || getView() == null) {
            return;
        }
        try {
            // draw QR-code
            Bitmap qrCode = ViewUtils.createQrCode(token, 600);
            ImageView qrView = getView().findViewById(R.id.c_qr_image);
            qrView.setImageBitmap(qrCode);
            qrView.setScaleX(scale);
            qrView.setScaleY(scale);
            // The banner fades out only once the QR image is in place.
            ViewUtils.fadeToVisibility(getView().findViewById(R.id.dialog_banner), View.INVISIBLE);
        } catch (QrGenerationException e) {
            AuditEvent.logError(e);
            ViewUtils.logException(e);
            messageBar.setText(e.getLocalizedMessage());
            return;
        }

        // animate QR-bounding box
        Animation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(600);
        anim.setRepeatMode(Animation.RESTART);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(new LinearInterpolator());

        // Kept in the field so the lock toggle can later stop or restart this animation.
        barsView = getView().findViewById(R.id.c_qr_bars);
        barsView.startAnimation(anim);
        barsView.setScaleX(scale);
        barsView.setScaleY(scale);
        ViewUtils.fadeToVisibility(barsView, View.VISIBLE);

        // hide the lock button
        View btnLock = getView().findViewById(R.id.c_qr_btn_lock);
        btnLock.setVisibility(View.GONE);
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
