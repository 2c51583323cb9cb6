/*
 * Drives a four-digit PIN screen in one of two modes chosen by the isCheck argument: creating a
 * PIN by typing it twice on two keypads that flip in and out, or checking the stored PIN with an
 * optional fingerprint shortcut. Keypad ready-listeners feed onPinEntered (creation, tracked by
 * stage and firstPin) or onPinChecked (checking, tracked by attempts). Every successful path ends
 * in finishAuthentication, which hands the credentials and tokens read from the arguments to the
 * CountryListener found in onAttach. Views are bound in onViewCreated, and the keypad handlers
 * depend on that; fingerprint listening starts in onResume and is cancelled in onPause.
 */
package com.garratro.billet.commonlib;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;

import biometric.BiometricAuthenticator;
import biometric.BiometricException;
import biometric.BiometricHelper;

import callbacks.CountryListener;

import com.garratro.billet.commonlib.control.MenuButton;
import com.garratro.billet.commonlib.control.PinKeypadNew;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.Credentials;
import com.garratro.billet.commonlib.utils.StringPair;
import com.garratro.billet.finger.FingerPrintView;

import prefs.Prefs;

import javax.crypto.Cipher;

/**
 * A fragment used for checking and creating PIN-codes.<br>
 * Includes fingerprint activation and checking stage.
 * <p/>
 * If the check flag is set, the entered PIN is checked. Otherwise a new PIN is created.
 * After creating or checking is done, the stored credentials and tokens are passed back to the listener.
 * <p/>
 * When attached, activity should implement {@link CountryListener} interface to receive events.
 * If the activity does not implement {@link CountryListener}, the parent fragment has to.
 * <p/>
 *
 * @see Prefs
 * @see CountryListener
 */
public class PinFragment extends Fragment {
    /**
     * Set in onAttach from the host activity or parent fragment and cleared in onDetach; every
     * message, block and success result goes through it.
     */
    private CountryListener listener;
    /**
     * Flip-out and flip-in animators, loaded on the first keypad swap and reused afterwards, which
     * is why animateKeypadSwap clears their listeners before adding new ones.
     */
    private AnimatorSet flipOutAnimator = null;
    private AnimatorSet flipInAnimator = null;
    /**
     * Handle from the last fingerprint authenticate call; onPause cancels it, and
     * startFingerprintListening nulls it first so an early return leaves no earlier signal to
     * cancel.
     */
    private CancellationSignal cancelSignal = null;
    /**
     * Read from the arguments in onCreate; true selects checking against the stored PIN, false
     * selects creation with confirmation.
     */
    private boolean isCheck;
    private PinKeypadNew pinKeypad;
    private PinKeypadNew confirmKeypad;
    private MenuButton statusView;
    private ViewGroup keypadContainer;
    private FingerPrintView fingerprintView;
    /**
     * Taken unchanged from the arguments and passed back only through openAltFragment in
     * finishAuthentication.
     */
    private StringPair tokens;
    private Credentials credentials;
    /**
     * Creation step: 1 while the first PIN is typed, 2 while it is confirmed; restartPinEntry sets
     * it back to 1 and clears firstPin.
     */
    private int stage = 1;
    private String firstPin = "";
    /**
     * 0 means the keypads' camera distance has not been set yet; the first swap sets it to 4000,
     * so that setup runs only once.
     */
    private int cameraDistanceBase = 0;
    /**
     * Count of failed checks over this fragment's lifetime; only onPinChecked changes it, and it
     * selects both the lockout delay and the point at which the user is blocked.
     */
    private int attempts = 0;

    /**
     * Kept as fields so the same listener and runnable objects are reused; onCreatePinReady serves
     * both creation keypads and branches on stage.
     */
    private final Runnable restartRunnable=()->{restartPinEntry();};
    private final PinKeypadNew.PinListener onCreatePinReady = this::onPinEntered;
    private final PinKeypadNew.PinListener onCheckPinReady = this::onPinChecked;
    /**
     * Failures and errors only show an error state on the fingerprint view and leave PIN entry
     * usable; success closes the status menu and finishes authentication at once.
     */
    private final BiometricAuthenticator.AuthenticationCallback fingerprintCallback=new BiometricAuthenticator.AuthenticationCallback() {
        @Override
        public void onHelp(int helpCode, String helpString) {

        }

        @Override
        public void onFailure() {
            AppUtils.debugPrint("ERROR: "+"FAIL");
            if (PinFragment.this.fingerprintView != null)
                fingerprintView.showError();
        }

        @Override
        public void onError(int errorCode, String errorString) {
            AppUtils.debugPrint("ERROR: "+errorCode+" "+errorString);
            if (PinFragment.this.fingerprintView != null)
                fingerprintView.showError();
        }

        @Override
        public void onSuccess() {
            if (PinFragment.this.statusView != null)
                PinFragment.this.statusView.dismissMenu();
            finishAuthentication();
        }
    };

    /**
     * Posted from onPinEntered with a 700 ms delay; the getContext check stops the swap, which
     * needs resources and a context for the animators, if the fragment was detached during the
     * wait.
     */
    private void animateToConfirm() {
        if(getContext()==null)
            return;
        animateKeypadSwap(2);
    }

    private void onPinEntered(String arg) {
        // Stage 1: when the settings enable the rule, a too-simple PIN is rejected, stage stays 1,
        // and the entry is cleared 300 ms later.
        if (stage == 1) {
            if (SettingsManager.getInstance().isCreatePinCheck() && isSequentialPin(arg)) {
                listener.setTopMessageResId(StringRes.pinTooSimple);
                pinKeypad.reset();
                AppUtils.postDelayedOnMain(this::clearPin, 300);
                return;
            }
            // An accepted first PIN is remembered, the confirm keypad is emptied, and the flip to
            // it waits 700 ms.
            firstPin = arg;
            stage = 2;
            confirmKeypad.setPin("");
            confirmKeypad.postDelayed(this::animateToConfirm, 700);
        }
        else {
            // Mismatch: after 700 ms restartPinEntry discards the first PIN and flips back, so
            // both entries must be typed again.
            if (!firstPin.equals(arg)) {
                confirmKeypad.reset();
                listener.setTopMessageResId(StringRes.pinMismatch);
                AppUtils.postDelayedOnMain(restartRunnable, 700);
            }
            else {
                // Match: biometrics are enabled only when available and disabled otherwise, the
                // PIN is saved, the stored regCityId is reset to 0, and success is reported 400 ms
                // later; all of this is skipped when listener is null.
                if (listener != null) {
                    if (BiometricHelper.isAvailable())
                        BiometricHelper.enable();
                    else
                        BiometricHelper.disable();

                    Prefs.getInstance().savePin(arg);

                    Prefs.putLong("regCityId", 0L);

                    AppUtils.postDelayedOnMain(this::finishAuthentication, 400);
                }
            }
        }
    }

    private void clearPin() {
        pinKeypad.setPin("");
    }

    /**
     * Runs when a lockout from onPinChecked expires: hides the overlay, shows the unlocked text
     * and a dialog with the tries left, then re-enables input. Example: 5 allowed retries after 3
     * failures gives retriesLeft = 2.
     */
    private void unlockPinEntry(TextView pinAttemptsView) {
        if (getContext() == null)
            return;
        pinKeypad.reset();
        AppUtils.fadeToVisibility(keypadContainer, View.INVISIBLE);

        pinAttemptsView.setText(StringRes.pinUnlocked);
        int retriesLeft = SettingsManager.getInstance().getValidatePinRetries() - attempts;
        String appendValue = getString(StringRes.pinRetriesLeft, retriesLeft);
        listener.setTopMessageSticky(getString(StringRes.wrongPin) + "\n\n" + appendValue);

        pinKeypad.setPin("");
        pinKeypad.setInputEnabled(true);

    }

    /**
     * A correct PIN finishes after 400 ms. The first failure, or any failure while the timeout
     * setting is off, only shows a wrong-PIN message and clears the keypad 400 ms later.
     */
    private void onPinChecked(String arg) {
        if (Prefs.getInstance().checkPin(arg))
            AppUtils.postDelayedOnMain(this::finishAuthentication, 400);
        else {
            attempts++;
            // From the second failure with timeouts on, reaching the retry limit blocks the user;
            // otherwise input is locked behind the overlay for a delay that grows with attempts.
            if (SettingsManager.getInstance().isValidatePinTimeout() && attempts != 1) {
                if (attempts >= SettingsManager.getInstance().getValidatePinRetries()) {
                    listener.showError(getString(StringRes.pinAttemptsExceeded));
                    listener.showLogoutPrompt(true);
                }
                else {
                    final TextView pinAttemptsView = keypadContainer.findViewById(ViewIds.pinAttemptsViewId);
                    pinAttemptsView.setText(StringRes.pinLocked);
                    AppUtils.fadeToVisibility(keypadContainer, View.VISIBLE);
                    pinKeypad.setInputEnabled(false);

                    // Delay in milliseconds: attempt 2 waits 5 s, attempt 3 waits 20 s, attempt 4
                    // waits 60 s, and any later attempt below the limit waits 300 s. With a limit
                    // of 4, attempts 2 and 3 lock and attempt 4 blocks.
                    long timeout = 300000;
                    if (attempts == 2) timeout = 5000;
                    else if (attempts == 3) timeout = 20000;
                    else if (attempts == 4) timeout = 60000;
                    AppUtils.postDelayedOnMain(() -> unlockPinEntry(pinAttemptsView), timeout);
                }
            }
            else {
                pinKeypad.reset();
                listener.setTopMessageResId(StringRes.wrongPin);
                AppUtils.postDelayedOnMain(this::clearPin, 400);
            }
        }
    }

    /**
     * Menu click listener for PIN checking. Handles the ok/cancel items and the item that opens an external app.
     * @param menuItemId Menu ID
     * @return <code>true</code>
     */
    private boolean onCheckMenuItemClick(@IdRes int menuItemId) {
        // Acts only while attached and with a listener: ok and cancel unblock the listener, and
        // the open-app item launches a fixed package with the flags given. The click is always
        // reported as handled.
        if(getContext()!=null&&listener!=null) {
            if (menuItemId == ViewIds.cancelButtonId||menuItemId == ViewIds.okButtonId)
                listener.showLogoutPrompt(false);
            else if (menuItemId == ViewIds.openAppButtonId)
                listener.showErrorDialog(null, null, "com.saptco.android.afct", true, true, false, true, true);
        }
        return true;
    }

    /**
     * Menu click listener for PIN creation. Handles the ok item and the item that opens an external app.
     * @param menuItemId Menu ID
     * @return <code>true</code>
     */
    private boolean onCreateMenuItemClick(@IdRes int menuItemId) {
        // Creation-mode counterpart of onCheckMenuItemClick; it has no cancel item to handle.
        if(getContext()!=null&&listener!=null) {
            if (menuItemId == ViewIds.okButtonId)
                listener.showLogoutPrompt(false);
            else if (menuItemId == ViewIds.openAppButtonId)
                listener.showErrorDialog(null, null, "com.saptco.android.afct", true, true, false, true, true);
        }
        return true;
    }

    /**
     * Instantiates a new {@link PinFragment} object with specified parameters to be used in FragmentActivity.
     * @param isCheck Whether this fragment is used for PIN checking or PIN creation.
     * @param credentials Credentials to be passed back in {@link CountryListener#openAltFragment(Credentials, StringPair)} method.
     * @param tokens Tokens to be passed back in {@link CountryListener#openAltFragment(Credentials, StringPair)} method.
     * @return New PIN fragment.
     */
    public static PinFragment newInstance(boolean isCheck, Credentials credentials, StringPair tokens) {
        // The argument keys must match those read in onCreate; fragment arguments are kept when
        // the system re-creates the fragment, so the mode and data survive that.
        final PinFragment fragment = new PinFragment();
        final Bundle args = new Bundle();
        args.putBoolean("argIsCheck", isCheck);
        args.putParcelable("argTokens", tokens);
        args.putParcelable("argCredentials", credentials);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Listening and visibility change together, and listening stops before the view is hidden;
     * after the view has been released and nulled this does nothing.
     */
    private void setFingerprintActive(boolean enabledValue) {
        if (this.fingerprintView != null) {
            if (enabledValue) {
                fingerprintView.setVisibility(View.VISIBLE);
                fingerprintView.startListening();
            }
            else {
                fingerprintView.stopListening();
                fingerprintView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void startFingerprintListening() {
        // Needs biometrics available, enrolled fingerprints and a cipher from BiometricHelper; any
        // missing piece returns without listening, and a BiometricException is logged rather than
        // thrown.
        cancelSignal = null;
        if (getContext() == null || getActivity() == null || !BiometricHelper.isAvailable())
            return;
        else {
            FingerprintManager fingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager == null || !fingerprintManager.hasEnrolledFingerprints())
                return;
            try {
                final Cipher cipher = BiometricHelper.createCipher();
                if (cipher == null)
                    return;
                // The cipher is wrapped in a CryptoObject for the fingerprint request; results
                // arrive in fingerprintCallback.
                final FingerprintManager.CryptoObject cryptoObject=new FingerprintManager.CryptoObject(cipher);
                final BiometricAuthenticator biometricAuthenticator=new BiometricAuthenticator(getActivity());
                cancelSignal=biometricAuthenticator.authenticate(fingerprintManager,cryptoObject,fingerprintCallback);
            }
            catch (BiometricException e) {
                AppUtils.logException(e);
            }
        }
    }

    /**
     * keypadNo 2 flips from the entry keypad to the confirm keypad, and any other value flips
     * back. The new title is applied only when the flip-in ends.
     */
    private void animateKeypadSwap(int keypadNo) {
        View targetToHide;
        View targetToShow;
        String appendValue = getString((keypadNo == 2) ? StringRes.confirmPinTitle : StringRes.createPinTitle);

        if (flipOutAnimator == null)
            flipOutAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), AnimatorRes.flipOut);

        if (flipInAnimator == null)
            flipInAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), AnimatorRes.flipIn);

        // Camera distance is scaled by screen density and set on both keypads; for example,
        // density 2.0 gives 8000.
        if (cameraDistanceBase == 0) {
            cameraDistanceBase = 4000;
            final float distance = getResources().getDisplayMetrics().density * cameraDistanceBase;
            this.pinKeypad.setCameraDistance(distance);
            this.confirmKeypad.setCameraDistance(distance);
        }

        if (keypadNo == 2) {
            targetToHide=this.pinKeypad;
            targetToShow=this.confirmKeypad;
        }
        else {
            targetToHide=this.confirmKeypad;
            targetToShow=this.pinKeypad;
        }

        // Listeners are removed first because the animators are reused; otherwise handlers from
        // earlier swaps would accumulate and act on old targets.
        flipOutAnimator.setTarget(targetToHide);
        flipOutAnimator.removeAllListeners();
        flipOutAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                targetToHide.setVisibility(View.INVISIBLE);
            }

            // Both keypads reject input while the flip runs, so digits cannot reach a keypad that
            // is half hidden.
            @Override
            public void onAnimationStart(Animator animation) {
                PinFragment.this.pinKeypad.setInputEnabled(false);
                PinFragment.this.confirmKeypad.setInputEnabled(false);
            }
        });
        flipInAnimator.setTarget(targetToShow);
        flipInAnimator.removeAllListeners();
        flipInAnimator.addListener(new AnimatorListenerAdapter() {
            // Cancel is routed to onAnimationEnd so input is re-enabled and the title set even
            // when the flip is interrupted.
            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                targetToShow.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                PinFragment.this.pinKeypad.setInputEnabled(true);
                PinFragment.this.confirmKeypad.setInputEnabled(true);
                PinFragment.this.statusView.setTitle(appendValue);
            }
        });
        flipOutAnimator.start();
        flipInAnimator.start();
    }

    /**
     * Returns <code>true</code> for a PIN that is too simple: shorter than two digits,
     * made of one repeated digit, or an ascending run of digits (9 may be followed by 0).
     */
    private boolean isSequentialPin(String pinValue) {
        // A length of 0 or 1 counts as too simple, which also keeps the pinArray[0] read below in
        // range.
        if (pinValue.length() < 2)
            return true;

        char[] pinArray = pinValue.toCharArray();
        char digit = pinArray[0];

        boolean hasDifferentDigits = false;
        // A PIN of one repeated digit, such as 1111, is rejected.
        for (char pinDigit : pinArray) {
            if (pinDigit != digit) {
                hasDifferentDigits = true;
                break;
            }
        }

        if (!hasDifferentDigits)
            return true;

        // Each neighbouring pair must step up by one, and 9 may wrap to 0: 1234 and 7890 return
        // true, while 1357 and 4321 return false.
        boolean sequential = true;
        for (int i = 1; i < pinArray.length; i++) {
            char prev = pinArray[i - 1];
            char next = pinArray[i];
            if (!(prev == '9' && next == '0') && (( prev == '0' && next == '9') || (next - prev != 1))) {
                sequential = false;
                break;
            }
        }

        return sequential;

    }

    /**
     * Returns creation to stage 1 after a mismatch; the entry keypad is cleared before it flips
     * back into view.
     */
    private void restartPinEntry() {
        if (getContext() == null)
            return;
        firstPin = "";
        stage = 1;
        pinKeypad.setPin("");
        animateKeypadSwap(1);
    }

    /**
     * Finishes authentication immediately and calls {@link CountryListener#openAltFragment(Credentials, StringPair)} method with stored tokens and credentials.
     */
    public void finishAuthentication() {
        // Does nothing once detached. In check mode the fingerprint view is released and dropped
        // before success is reported.
        if (getContext() == null)
            return;

        if (isCheck && fingerprintView != null) {
            fingerprintView.release();
            fingerprintView = null;
        }
        listener.openAltFragment(credentials, tokens);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppUtils.debugPrint("FRAGMENT PIN ON ATTACH");
        Object attachedValue = context;
        if (!(context instanceof CountryListener)) {
            attachedValue = getParentFragment();
            if (!(attachedValue instanceof CountryListener))
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + CountryListener.class.getSimpleName() + " implementation.");
        }
        this.listener = (CountryListener) attachedValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.debugPrint("FRAGMENT PIN ON CREATE");
        // Without arguments the mode defaults to creation, and credentials and tokens stay null.
        if (getArguments() != null) {
            this.isCheck=getArguments().getBoolean("argIsCheck");
            this.tokens=getArguments().getParcelable("argTokens");
            this.credentials=getArguments().getParcelable("argCredentials");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.debugPrint("FRAGMENT PIN ON CREATE VIEW");
        return inflater.inflate(LayoutRes.fragmentPin, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        AppUtils.debugPrint("FRAGMENT PIN ON DETACH");
        this.listener = null;
        if (fingerprintView != null) {
            fingerprintView.release();
            fingerprintView = null;
        }
    }

    @Override
    public void onPause() {
        AppUtils.debugPrint("FRAGMENT PIN ON PAUSE");
        super.onPause();
        // Cancels any pending fingerprint authentication and, in check mode, stops and hides the
        // fingerprint view while paused.
        if (this.cancelSignal != null)
            this.cancelSignal.cancel();

        if (this.isCheck)
            setFingerprintActive(false);

        if (statusView != null)
            statusView.dismissMenu();
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        AppUtils.debugPrint("FRAGMENT PIN ON RESUME");
        super.onResume();
        // Fingerprint is offered only when checking and when biometrics are available and
        // enrolled; listening restarts on every resume because onPause cancelled it.
        if (isCheck&&BiometricHelper.isAvailable()&&BiometricHelper.isEnrolled()) {
            startFingerprintListening();
            setFingerprintActive(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppUtils.debugPrint("FRAGMENT PIN ON VIEW CREATED");
        // The status menu routes clicks by mode: onCheckMenuItemClick when checking,
        // onCreateMenuItemClick when creating.
        if (getView() == null)
            return;
        this.statusView = new MenuButton(getView().findViewById(ViewIds.statusViewId), "");
        statusView.setMenu(isCheck?MenuRes.pinCheck:MenuRes.pinCreate, (id)->{return isCheck?onCheckMenuItemClick(id):onCreateMenuItemClick(id);});

        this.fingerprintView = getView().findViewById(ViewIds.fingerprintViewId);
        this.keypadContainer = getView().findViewById(ViewIds.keypadContainerId);

        this.pinKeypad = getView().findViewById(ViewIds.pinKeypadId);
        // In check mode the entry keypad reports to onPinChecked with hidden digits; in creation
        // mode it reports to onPinEntered in stage 1. The confirm keypad always reports to
        // onPinEntered, which is in stage 2 by then.
        pinKeypad.setOnReadyListener(isCheck ? onCheckPinReady : onCreatePinReady);
        this.statusView.setTitle(getString(isCheck ? StringRes.enterPinTitle : StringRes.createPinTitle));
        pinKeypad.setPinSize(4);
        pinKeypad.setDisplay(isCheck?PinKeypadNew.PinDisplayMode.HIDDEN:PinKeypadNew.PinDisplayMode.SHORT);
        this.confirmKeypad = getView().findViewById(ViewIds.confirmKeypadId);
        confirmKeypad.setOnReadyListener(onCreatePinReady);
        confirmKeypad.setPinSize(4);
        confirmKeypad.setDisplay(PinKeypadNew.PinDisplayMode.SHORT);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
