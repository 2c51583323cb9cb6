/*
 * Shows an expandable NFC panel and reports the outcome of one NFC session. setSource checks
 * device security and NFC state, stores the token and grows the container from 0 to 296 dp. Only
 * when that growth finishes uncancelled does it start the reader, register the token, arm a
 * 30-second auto-close and show a prompt. onPositionChanged and onExpandChanged report results by
 * swapping logos, vibrating and showing a message, and resultShown lets only the first success or
 * hard failure through until the next setSource. setLooping tears the session down, and destroy
 * releases all views and the callback.
 */
package com.garratro.billet.clientv2.control;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bpc.billet.transport.bpclibrary.nfclibrary.HceManager;

import com.garratro.billet.clientv2.ActivityMain;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import nfc.NfcReader;
import tags.NfcTagHolder;

import device.DeviceSecurity;
import device.NfcState;

import app.trip.HostCallback;
import app.trip.MediaController;
import app.trip.PositionListener;

public class NfcTokenView implements MediaController, PositionListener {

    /**
     * Each array alternates off and on durations in milliseconds, starting with a 0 ms delay;
     * FAIL_HARD, for example, buzzes 250 ms, pauses 250 ms, then buzzes 500 ms, and vibrate passes
     * repeat -1 so each plays once.
     */
    public enum VibrationPattern {
        SUCCESS (new long[]{ 0L, 1000L }),
        FAIL_SOFT (new long[]{ 0L, 250L }),
        FAIL_HARD (new long[]{ 0L, 250L, 250L, 500L });

        private final long[] patterns;

        VibrationPattern(long[] data) {
            patterns = data;
        }

        public long[] getTimings() {
            return patterns;
        }
    };

    private RelativeLayout container = null;
    private ImageView logoView = null;
    private ImageView logoRedView = null;
    private ImageView logoGreenView = null;
    private TextView errorText = null;
    private TextView closeButton = null;

    /**
     * Set true only after the expand animation ends and reading starts, cleared by setLooping and
     * reported by isRunning.
     */
    private boolean running = false;
    /**
     * Holds the data from setSource and is reset to this same initial value in setLooping.
     */
    private String token = "123=";
    private NfcReader helper = null;
    /**
     * At most one pending auto-close exists, because scheduleHide always discards the previous
     * handler before creating another.
     */
    private Handler timeoutHandler = null;
    private AnimatorSet logoAnimator = null;
    /**
     * Once true, result callbacks and showMessage do nothing until setSource clears it for the
     * next session.
     */
    private boolean resultShown = false;
    /**
     * Value returned by NfcTagHolder.register, handed back to unregister during teardown.
     */
    private String savedToken = null;

    /**
     * Built on the first setSource and reused afterwards; it animates the container height.
     */
    private ValueAnimator heightAnimator = null;

    private HostCallback callback;

    public NfcTokenView(View view, HostCallback callback) {
        this.callback = callback;
        container = view.findViewById(R.id.f_tags_nfc_container);
        closeButton = view.findViewById(R.id.c_nfc_close);

        logoView = view.findViewById(R.id.c_nfc_logo);
        logoRedView = view.findViewById(R.id.c_nfc_logo_red);
        logoGreenView = view.findViewById(R.id.c_nfc_logo_green);
        errorText = view.findViewById(R.id.c_nfc_error);

        // A nonzero HCE init result is only logged, and construction carries on either way.
        Context ctx = App.getContext();
        int res = HceManager.getInstance(ctx).getInitResult();
        if (res != 0) {
            final String msg = "HCE INIT ERROR CODE: " + res;
            AuditEvent.d("nfc", msg);
            ViewUtils.debugPrint(msg);
        }
    }

    private void hideError() {
        ViewUtils.fadeToVisibility(errorText, View.INVISIBLE);
    }

    private final Runnable hideErrorRunnable = this::hideError;

    /**
     * Writes the animated pixel value into the container height; the null check matters because
     * destroy clears container while an animator may still tick.
     */
    private void onExpandUpdate(ValueAnimator a) {
        if (container != null) {
            container.getLayoutParams().height = (Integer) a.getAnimatedValue();
            container.requestLayout();
        }
    }

    private void onCollapseUpdate(ValueAnimator a) {
        if (container != null) {
            container.getLayoutParams().height = (Integer) a.getAnimatedValue();
            container.requestLayout();
        }
    }

    private void hideOnTimeout() {
        setLooping(false);
    }

    /**
     * With a positive duration and scheduleHide true, the whole panel closes after that delay
     * through hideOnTimeout, which replaces the 30-second timer; with false, only the text fades
     * out, and a duration of 0 or less leaves the text showing.
     */
    private void showMessage(int msgId, int duration, boolean scheduleHide) {
        if (errorText != null && !resultShown) {
            errorText.removeCallbacks(hideErrorRunnable);
            errorText.setText(msgId);
            ViewUtils.fadeToVisibility(errorText, View.VISIBLE);

            if (duration > 0) {
                if (scheduleHide) {
                    scheduleHide(true, duration);
                }
                else {
                    errorText.postDelayed(hideErrorRunnable, duration);
                }
            }
        }
    }

    /**
     * The reader is created lazily, so a stop before any start still creates one and calls stop on
     * it.
     */
    private void setControllerActive(boolean active) {
        if (helper == null) {
            helper = new NfcReader();
        }

        if (active) {
            helper.start(this);
        }
        else {
            helper.stop();
        }
    }

    /**
     * The old timeout is always cancelled first, so activate false just clears it; posting on the
     * main looper keeps hideOnTimeout on the UI thread.
     */
    private void scheduleHide(boolean activate, long timeout) {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }

        if (activate) {
            timeoutHandler = new Handler(Looper.getMainLooper());
            timeoutHandler.postDelayed(this::hideOnTimeout, timeout);
        }
    }

    /**
     * Does nothing once the views are released, when the context is missing, or when the device
     * has no vibrator.
     */
    private void vibrate(VibrationPattern pattern) {
        if (container == null) {
            return;
        }

        final Context context = container.getContext();
        if (context == null) {
            return;
        }

        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern.getTimings(), -1));
        }
    }

    /**
     * One AnimatorSet is inflated from the container's context and retargeted on each call, so the
     * neutral, red and green logos share a single animator instance.
     */
    private void playLogoAnimation(ImageView logo) {
        if (logo == null) {
            return;
        }
        if (logoAnimator == null) {
            logoAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(container.getContext(), R.animator.nfc_logo_anim);
        }
        logoAnimator.setTarget(logo);
        logoAnimator.start();
    }

    /**
     * Security is checked before NFC, so a device that is both unsecured and has NFC off gets only
     * the security dialog; in either failing case the dialog's OK button opens the matching
     * settings screen, and false is returned.
     */
    public static boolean checkNfcReady(Context ctx, ActivityMain activity) {
        if (ctx == null || activity == null) {
            return false;
        }

        Runnable onOkHandler = null;
        String message = null;
        String title = null;
        String okButtonText = null;

        if (!DeviceSecurity.isSecured(ctx)) {
            onOkHandler = () -> openSecuritySettings(activity);
            title = ctx.getString(R.string.f_tags_nfc_dlg_security_title);
            message = ctx.getString(R.string.f_tags_nfc_dlg_security_msg);
            okButtonText = ctx.getString(R.string.dlg_button_open_settings);
        }
        else if (!NfcState.isEnabled(ctx)) {
            onOkHandler = () -> openNfcSettings(activity);
            title = ctx.getString(R.string.f_tags_nfc_dlg_enable_title);
            message = ctx.getString(R.string.f_tags_nfc_dlg_enable_msg);
            okButtonText = ctx.getString(R.string.dlg_button_open_settings);
        }
        else {
            return true;
        }

        ViewUtils.showConfirmDialog(activity, title, message, okButtonText, android.R.drawable.ic_dialog_info, onOkHandler, null);
        return false;
    }

    private static void openSecuritySettings(ActivityMain activity) {
        activity.startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS));
    }

    private static void openNfcSettings(ActivityMain activity) {
        activity.startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
    }

    private void playRedLogo() {
        playLogoAnimation(logoRedView);
    }

    private void playGreenLogo() {
        playLogoAnimation(logoGreenView);
    }

    @Override
    public void onPositionChanged(int reason) {
        if (resultShown) {
            return;
        }
        ViewUtils.fadeToVisibilityLinear(logoView, View.INVISIBLE, null);
        ViewUtils.fadeToVisibilityLinear(logoGreenView, View.VISIBLE, this::playGreenLogo);

        showMessage(reason, 3000, true);
        vibrate(VibrationPattern.SUCCESS);
        // Set after showMessage, because showMessage ignores calls once resultShown is true.
        resultShown = true;
    }

    @Override
    public void onExpandChanged(boolean failed, int caption) {
        if (resultShown) {
            return;
        }
        if (failed) {
            ViewUtils.fadeToVisibilityLinear(logoView,   View.INVISIBLE, null);
            ViewUtils.fadeToVisibilityLinear(logoRedView, View.VISIBLE, this::playRedLogo);
            vibrate(VibrationPattern.FAIL_HARD);
            showMessage(caption, 3000, true);
            resultShown = true;
        }
        else {
            vibrate(VibrationPattern.FAIL_SOFT);
            showMessage(caption, 3000, false);
        }
    }

    @Override
    public void setSource(String data) {
        // If NFC is not ready, the only effects are the dialog from checkNfcReady and
        // setLoading(true) on the callback.
        if (container == null || callback == null) {
            return;
        }

        final Context context = container.getContext();
        if (!checkNfcReady(context, callback.getActivity2())) {
            callback.setLoading(true);
            return;
        }

        ViewUtils.debugPrint("NFC TOKEN set");

        token = data;
        // The animator and its listener are created only once; later calls just restart the same
        // animator.
        if (heightAnimator == null) {
            heightAnimator = ValueAnimator.ofInt(0, ViewUtils.dpToPx(App.getContext(), 296));
            heightAnimator.setDuration(200L).setInterpolator(new AccelerateInterpolator());
            heightAnimator.setRepeatCount(0);
            heightAnimator.addUpdateListener(this::onExpandUpdate);

            heightAnimator.addListener(new Animator.AnimatorListener() {
                // Android calls onAnimationEnd after onAnimationCancel, so this flag keeps a
                // cancelled expand from starting the reader; it is reset at each start.
                boolean cancelled = false;

                private void onCloseClicked(View ignored) {
                    setLooping(false);
                }

                @Override
                public void onAnimationStart(Animator a) { cancelled = false; }

                @Override
                public void onAnimationCancel(Animator a) {
                    cancelled = true;
                    if (container != null) {
                        container.getLayoutParams().height = 0;
                        container.requestLayout();
                    }
                }

                @Override public void onAnimationRepeat(Animator a) { }

                @Override
                public void onAnimationEnd(Animator a) {
                    if (cancelled) {
                        return;
                    }
                    if (closeButton != null) {
                        closeButton.setOnClickListener(this::onCloseClicked);
                    }
                    // Start-up order: arm the 30-second auto-close, start the reader, register the
                    // token, animate the logo, then mark the view running and show the prompt for
                    // 2 s.
                    scheduleHide(true, 30000L);
                    setControllerActive(true);
                    savedToken = NfcTagHolder.register(getToken());
                    playLogoAnimation(logoView);

                    running = true;
                    showMessage(R.string.nfc_msg_apply_phone, 2000, false);
                }
            });
        }

        // Clears the logos and message left by the previous session before expanding.
        logoView.setVisibility(View.VISIBLE);
        logoRedView.setVisibility(View.INVISIBLE);
        logoGreenView.setVisibility(View.INVISIBLE);
        errorText.setVisibility(View.INVISIBLE);

        heightAnimator.start();
        // Cleared here so the new session accepts one final result.
        resultShown = false;
    }

    @Override
    public void setLooping(boolean succeeded) {
        scheduleHide(false, 0L);
        NfcTagHolder.unregister(savedToken);
        if (heightAnimator != null && heightAnimator.isRunning()) {
            heightAnimator.cancel();
        }

        setControllerActive(false);
        token = "123=";
        running = false;

        if (callback != null) {
            callback.setLoading(succeeded);
        }

        if (container == null) {
            return;
        }
        if (succeeded) {
            container.getLayoutParams().height = 0;
            container.requestLayout();
        }
        else {
            final ValueAnimator a = ValueAnimator.ofInt(ViewUtils.dpToPx(App.getContext(), 296), 0);
            a.setDuration(200L).setInterpolator(new AccelerateInterpolator());
            a.setRepeatCount(0);
            a.addUpdateListener(this::onCollapseUpdate);
            a.start();
        }
    }

    @Override
    public void destroy() {
        setControllerActive(false);
        NfcTagHolder.unregister(savedToken);
        if (logoView != null && logoView.animate() != null) {
            logoView.animate().cancel();
        }

        // then just release all references
        scheduleHide(false, 0L);
        logoView = null;
        logoRedView = null;
        logoGreenView = null;
        closeButton = null;
        errorText = null;
        container = null;
        callback = null;

        // Cancelling after container is null means onAnimationCancel skips the height reset, and
        // onAnimationEnd exits through the cancelled flag.
        if (heightAnimator != null && heightAnimator.isRunning()) {
            heightAnimator.cancel();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public String getToken() {
        return token;
    }
}
