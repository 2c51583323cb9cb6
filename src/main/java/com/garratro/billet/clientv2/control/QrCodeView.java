/*
 * Shows a payment QR code in an expandable panel. setSource renders the data into a 280 dp bitmap,
 * applies the scale from settings to the code and to the spinning bars overlay, and grows the
 * container to 296 dp over 200 ms. When that growth ends uncancelled, it wires the close and lock
 * buttons, may pulse the code, turns QR refresh on in the host activity and starts the spinner.
 * The lock button toggles refresh and the spinner, setLooping only shows or hides that button, and
 * stop collapses the panel and turns refresh off.
 */
package com.garratro.billet.clientv2.control;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.saptco.android.afct.R;

import app.trip.HostCallback;
import app.trip.MediaController;

import qr.QrGenerationException;

public class QrCodeView implements MediaController {

    /**
     * Read once in the constructor and applied to both qrImage and barsView so the overlay stays
     * aligned with the code.
     */
    private float scale;
    private boolean running = false;
    private RelativeLayout container = null;
    private ImageView barsView = null;
    private ImageView qrImage = null;
    private ImageButton closeButton = null;
    private ImageButton lockButton = null;
    private SeekBar batteryScale = null;
    private HostCallback callback;
    private ValueAnimator sizeAnimator = null;

    public QrCodeView(View view, HostCallback callback) {
        this.callback = callback;
        container = view.findViewById(R.id.f_tags_qr_container);
        qrImage = view.findViewById(R.id.c_qr_image);
        barsView = view.findViewById(R.id.c_qr_bars);
        closeButton = view.findViewById(R.id.c_qr_btn_close);
        lockButton = view.findViewById(R.id.c_qr_btn_lock);
        batteryScale = view.findViewById(R.id.c_qr_btn_bat_scale);

        running = false;

        scale = SettingsManager.getInstance().getScaleQrPay();
    }

    /**
     * Kept in a field so each expand attaches the same listener instance to the lock button.
     */
    private final View.OnClickListener lockClickListener = this::toggleLock;

    /**
     * The button's tag holds the lock state, and a null tag counts as unlocked, so the first click
     * locks. Locking tints the button red, stops and hides the spinner and turns refresh off.
     * Unlocking tints it white, turns refresh on and restarts a 600 ms infinite linear spin around
     * the centre. Refresh changes only when the host activity is a host.CountryListener.
     */
    private void toggleLock(View view)
    {
        final boolean isLocked = !(view.getTag() != null && (Boolean)view.getTag());
        if (isLocked) {
            ((ImageButton)view).setColorFilter(Color.RED);
            if (barsView != null) {
                if (barsView.getAnimation() != null) {
                    barsView.getAnimation().cancel();
                }
                barsView.setVisibility(View.INVISIBLE);
            }
            if ( callback.getActivity2() instanceof host.CountryListener) {
                ((host.CountryListener) callback.getActivity2()).setQrVisible(false);
            }
        }
        else {
            ((ImageButton)view).setColorFilter(Color.WHITE);
            if ( callback.getActivity2() instanceof host.CountryListener) {
                ((host.CountryListener) callback.getActivity2()).setQrVisible(true);
            }
            if (barsView != null) {
                barsView.setVisibility(View.VISIBLE);
                final RotateAnimation spinner = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                spinner.setDuration(600);
                spinner.setRepeatMode(Animation.RESTART);
                spinner.setRepeatCount(Animation.INFINITE);
                spinner.setInterpolator(new LinearInterpolator());
                barsView.startAnimation(spinner);
            }
        }

        // Stores the new state, which the next click reads back.
        view.setTag(isLocked);
    }

    /**
     * Both update listeners write the animated pixel value into the container height and request
     * layout.
     */
    private void onExpandUpdate(ValueAnimator a) {
        container.getLayoutParams().height = (Integer) a.getAnimatedValue();
        container.requestLayout();
    }

    private void onCollapseUpdate(ValueAnimator a) {
        container.getLayoutParams().height = (Integer) a.getAnimatedValue();
        container.requestLayout();
    }

    @Override
    public void setSource(String data) {
        if (container == null) {
            return;
        }

        // render the pay token with app setting scale, set animation and start
        try {
            final int size = ViewUtils.dpToPx(App.getContext(), 280);
            // A QrGenerationException leaves the panel collapsed and running unchanged.
            final Bitmap qr = ViewUtils.createQrCode(data, size);
            qrImage.setImageBitmap(qr);
            qrImage.setScaleX(scale);
            qrImage.setScaleY(scale);
            barsView.setScaleX(scale);
            barsView.setScaleY(scale);
            // Set as soon as the bitmap is shown, before the panel has finished expanding.
            running = true;
        }
        catch (QrGenerationException e) {
            return;
        }

        // Created once on the first setSource and restarted on later calls.
        if (sizeAnimator == null) {
            sizeAnimator = ValueAnimator.ofInt(0, ViewUtils.dpToPx(App.getContext(), 296));
            sizeAnimator.setDuration(200L).setInterpolator(new AccelerateInterpolator());
            sizeAnimator.setRepeatCount(0);
            sizeAnimator.addUpdateListener(this::onExpandUpdate);

            sizeAnimator.addListener(new Animator.AnimatorListener() {
                // Needed because onAnimationEnd also fires after a cancel; the flag is reset at
                // each start.
                boolean cancelled = false;

                private void onCloseClicked(View ignored) {
                    stop();
                }

                @Override public void onAnimationStart(Animator a) { cancelled = false; }

                @Override
                public void onAnimationCancel(Animator a) {
                    cancelled = true;
                    container.getLayoutParams().height = 0;
                    container.requestLayout();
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
                    if (lockButton != null) {
                        lockButton.setOnClickListener(lockClickListener);
                    }
                    // The pulse plays only at full scale; a scale of 1.0 plays it, while 0.8 skips
                    // it.
                    if (scale > 0.99f) {
                        final AnimatorSet set = (AnimatorSet) AnimatorInflater.loadAnimator(container.getContext(), R.animator.nfc_logo_anim);
                        set.setTarget(qrImage);
                        set.start();
                    }

                    if ( callback.getActivity2() instanceof host.CountryListener) {
                        ((host.CountryListener) callback.getActivity2()).setQrVisible(true);
                    }

                    // Same 600 ms continuous spin around the centre that toggleLock starts on
                    // unlock.
                    final RotateAnimation spinner = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    spinner.setDuration(600);
                    spinner.setRepeatMode(Animation.RESTART);
                    spinner.setRepeatCount(Animation.INFINITE);
                    spinner.setInterpolator(new LinearInterpolator());
                    barsView.startAnimation(spinner);
                }
            });
        }

        sizeAnimator.start();
    }

    @Override
    public void setLooping(boolean looping) {
        if (lockButton != null) {
            lockButton.setVisibility(looping ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void destroy() {
        if (container == null) {
            return;
        }

        if (barsView.getAnimation() != null) {
            barsView.getAnimation().cancel();
        }
        if (sizeAnimator != null && sizeAnimator.isRunning()) {
            sizeAnimator.cancel();
        }

        final ValueAnimator a = ValueAnimator.ofInt(ViewUtils.dpToPx(App.getContext(), 296), 0);
        a.setDuration(200L).setInterpolator(new AccelerateInterpolator());
        a.setRepeatCount(0);
        a.addUpdateListener(this::onCollapseUpdate);
        a.start();

        if (callback != null) {
            callback.setLoading(false);
        }
        running = false;
        if ( callback.getActivity2() instanceof host.CountryListener) {
            ((host.CountryListener) callback.getActivity2()).setQrVisible(false);
        }
    }

}
