/*
 * Collects a six-digit code and, in one of two modes, either confirms a registration or logs in to
 * change a password. Mode and phone number come from the arguments. The code is typed on the
 * keypad or filled in automatically from an incoming SMS. Each submission generates a fresh random
 * secret and sends it together with the code and phone number; on success the host receives the
 * phone number plus that secret as credentials. A background timer keeps the resend button
 * disabled until a timeout has passed since the last code request, which is stored in preferences.
 * In register mode, resending first resolves a city id.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import callbacks.CountryListener;
import contract.PhoneNumberProvider;

import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.PinKeypadNew;
import com.garratro.billet.commonlib.control.MenuButton;
import com.garratro.billet.commonlib.data.FieldDto;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.transport.retrofit.UserApiClient;
import com.garratro.billet.commonlib.utils.Credentials;
import com.garratro.billet.commonlib.utils.StringPair;
import com.garratro.billet.commonlib.utils.ViewUtils;

import app.ui.binding.PinKeypadBinding;

import prefs.Prefs;

import app.network.SmsRetrievedReceiver;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePasswordFragment extends Fragment implements PhoneNumberProvider {
    /**
     * Selects the server calls. CHANGE_PASSWORD uses login and requestPasswordReset. REGISTER uses
     * confirmRegistration and, on resend, a city lookup followed by checkRegistration.
     */
    public enum OtpMode {
        REGISTER,
        CHANGE_PASSWORD,
    }

    private String phoneNumber;

    private PinKeypadNew pinKeypad;
    private View progressView;

    private OtpMode mode;
    private CountryListener listener;

    private String pin = "";
    private Task<Void> smsTask;

    /**
     * Both fields are volatile because CountdownTask reads them on the Timer's thread while the
     * main thread also writes them.
     */
    private volatile Timer timer;
    private volatile CommonButtonRightIcon resendButton;

    /**
     * Replaced on every submission. The same bytes go to the server and, on success, become the
     * password part of Credentials.
     */
    private byte[] passwordBytes = new byte[0];

    /** True from submission until a failed result re-enables input. */
    private boolean verifying;

    public static ChangePasswordFragment newInstance(final OtpMode mode, final String number) {
        final ChangePasswordFragment fragment = new ChangePasswordFragment();
        final Bundle args = new Bundle();

        args.putString("argNumber", number);
        args.putString("argMode", mode.name());

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Takes the first six consecutive digits found anywhere in the text, e.g. "Code 123456 valid"
     * gives "123456", and fills and submits them exactly as if they had been typed. A message
     * without six consecutive digits is ignored.
     */
    private void onSmsReceived(final String text) {
        final Pattern pattern = Pattern.compile("\\d{6}");
        final Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            final String code = text.substring(matcher.start(), matcher.end());
            if (pinKeypad != null && !verifying) {
                pinKeypad.setPin(code);
                pinListener.onPinReady(code);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver is registered only after onCreateView has started the retriever task.
        // onStop unregisters it, so messages that arrive while the fragment is stopped are not
        // handled.
        if (smsTask != null && getContext() != null) {
            SmsRetrievedReceiver.register(getContext(), this::onSmsReceived);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (getContext() != null) {
            SmsRetrievedReceiver.unregister(getContext());
        }
    }

    /**
     * Any previous timer is cancelled first, so only one countdown runs at a time. The first tick
     * comes after 100 ms and the rest every second.
     */
    private void startCountdown() {
        stopCountdown();
        timer = new Timer();
        timer.schedule(new CountdownTask(), 100, 1000);
    }

    private void stopCountdown() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Handles the result of login or confirmRegistration and does nothing if the fragment is
     * detached. An error or a null response shows a message, and any status other than "OK" marks
     * the code as wrong; both of these paths then re-enable input, clear the pin and hide the
     * progress view so the user can retry. On "OK" the method returns early with the keypad still
     * disabled. Tokens are passed on only when both are non-empty; otherwise the host gets null.
     */
    private void onVerifyResult(final UserApiClient.AuthResponse response, final AuthException error) {
        if (getContext() == null || listener == null) {
            return;
        }
        if (error != null || response == null) {
            final String message = error != null
                    ? error.toUserMessage(getContext())
                    : getString(ResourceIds2.unknownError);
            listener.showError(message);
        } else if ("OK".equals(response.status)) {
            StringPair tokens = null;
            if (!TextUtils.isEmpty(response.accessToken) && !TextUtils.isEmpty(response.refreshToken)) {
                tokens = StringPair.of(response.accessToken, response.refreshToken);
            }
            listener.openCredentialsSetup(Credentials.of(phoneNumber, passwordBytes), tokens);
            return;
        } else {
            pinKeypad.markInvalid();
            listener.setTopMessageResId(ResourceIds2.wrongCodeError);
        }
        verifying = false;
        pinKeypad.setInputEnabled(true);
        pinKeypad.setPin("");
        ViewUtils.fadeToVisibility(progressView, View.INVISIBLE);
    }

    /**
     * Input is disabled and progress shown before the request, so a second code cannot be
     * submitted while one is pending; onVerifyResult reverses this on failure.
     */
    private void submitCode() {
        final RetrofitClient.ApiCallback<UserApiClient.AuthResponse> callback = this::onVerifyResult;

        verifying = true;
        pinKeypad.setInputEnabled(false);
        ViewUtils.fadeToVisibility(progressView, View.VISIBLE);

        passwordBytes = generatePassword();

        if (mode == OtpMode.CHANGE_PASSWORD) {
            UserApiClient.fromSettings().confirmPasswordOrLogin(pin, phoneNumber, passwordBytes, callback);
        } else {
            // This city id is the one onCitiesLoaded stored during a register-mode resend.
            long cityId = Prefs.getLong("regCityId");
            UserApiClient.fromSettings().confirmRegistration(pin, phoneNumber, passwordBytes, cityId,  null, callback);
        }
    }

    private static void onSmsRetrieverError(final Exception e) {
        ViewUtils.debugPrint("--- ERROR starting sms retriever task");
        AuditEvent.reportError(e);
        ViewUtils.logException(e);
    }

    /**
     * Resend chain for register mode: fetch the "city" field list, resolve the id in
     * onCitiesLoaded, then call checkRegistration, whose result goes to onOtpSent.
     */
    private void loadCityList() {
        final RetrofitClient.ApiCallback<UserApiClient.AuthResponse> otpCallback = this::onOtpSent;
        final RetrofitClient.ApiCallback<Paged<FieldDto>> fieldsCb = (response, error) -> onCitiesLoaded(otpCallback, response, error);
        UserApiClient.fromSettings().getFields(false, Collections.singletonList("city"), fieldsCb);
    }

    private void onOtpSent(final UserApiClient.AuthResponse response, final AuthException error) {
        if (getContext() == null) {
            return;
        }
        if (error == null) {
            // The countdown is measured from this timestamp: remaining time = timeout × 1000 +
            // this time − now.
            Prefs.putLong("lastOtpTime", new Date().getTime());
            startCountdown();
        } else {
            // On failure the button is enabled again right away and no countdown starts.
            resendButton.setEnabled(true);
            listener.showError(error.toUserMessage(getContext()));
        }
    }

    private void onCitiesLoaded(final RetrofitClient.ApiCallback<UserApiClient.AuthResponse> callback,
                                final Paged<FieldDto> response, final AuthException error) {
        if (getContext() == null) {
            return;
        }
        final String selectedCity = SettingsManager.getInstance()
                .getCityNameEnFromSelection(SettingsManager.getInstance().getSelectedCountryAndCity().second);
        // The id stays 0 when no city is selected, the request failed, or no list entry matches.
        // That 0 is still stored and sent. A matched city.id must be a decimal number, because
        // Long.parseLong requires one.
        long cityId = 0L;
        if (!TextUtils.isEmpty(selectedCity) && error == null && response != null && response.content != null) {
            final FieldDto city = FieldDto.getCity(selectedCity, response.content);
            if (city != null) {
                cityId = Long.parseLong(city.id);
            }
        }
        Prefs.putLong("regCityId", cityId);
        UserApiClient.fromSettings().checkRegistration(phoneNumber, cityId, callback);
    }

    /**
     * Builds a random secret of four upper-case letters, two digits,
     * four lower-case letters and two symbols.
     */
    public static byte[] generatePassword() {
        // The character classes always appear in the same order, giving 12 characters such as
        // "KQZA07mxpt#&". Each character is drawn uniformly from its set by SecureRandom.
        final Random random = new SecureRandom();
        final StringBuilder text = new StringBuilder();
        String symbols = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        for (int i = 0; i < 4; ++i) {
            text.append(symbols.charAt(random.nextInt(symbols.length())));
        }
        symbols = "0123456789";
        for (int i = 0; i < 2; ++i) {
            text.append(symbols.charAt(random.nextInt(symbols.length())));
        }
        symbols = "abcdefghijklmnopqrstuvwxyz";
        for (int i = 0; i < 4; ++i) {
            text.append(symbols.charAt(random.nextInt(symbols.length())));
        }
        symbols = "!@#$%^&";
        for (int i = 0; i < 2; ++i) {
            text.append(symbols.charAt(random.nextInt(symbols.length())));
        }
        return ViewUtils.builderToBytes(text, true);
    }

    /**
     * Called when the keypad holds a full code; the code is submitted straight away with no
     * confirmation step.
     */
    private void onPinEntered(final String pin) {
        this.pin = pin;
        submitCode();
    }

    private boolean onMenuAction(final int menuResId) {
        if (getContext() != null && listener != null && menuResId == ViewIds.openAppButtonId) {
            listener.showErrorDialog(null, null, "com.example.tickets.app", true, true, false, true, false);
        }
        return true;
    }

    private void onResendClicked(final View v) {
        final RetrofitClient.ApiCallback<UserApiClient.AuthResponse> callback = this::onOtpSent;
        // Disabled first so repeated taps cannot send several requests. It is enabled again by a
        // failure callback or when the countdown runs out.
        resendButton.setEnabled(false);
        if (mode == OtpMode.CHANGE_PASSWORD) {
            UserApiClient.fromSettings().requestPasswordReset(phoneNumber, false, callback);
        } else {
            loadCityList();
        }
    }

    /**
     * Runs on the Timer's thread and posts all button changes to the main thread. It stops itself
     * when the fragment is detached, the button is gone, or the button is already enabled.
     */
    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            if (getContext() == null || resendButton == null || resendButton.isEnabled()) {
                stopCountdown();
                return;
            }
            // Example: with a 60 s timeout and the last code sent 45.5 s ago, diff is 14500 ms and
            // the label reads "... (14)". Once diff is negative the timer stops and the button is
            // restored.
            final long diff = SettingsManager.getInstance().getSmsTimer() * 1000L + Prefs.getLong("lastOtpTime")
                    - new Date().getTime();
            if (diff < 0) {
                stopCountdown();
                ViewUtils.runOnMainThread(this::resetResendButton);
            } else {
                final String text = getString(ResourceIds2.resendCode) + " (" + diff / 1000 + ")";
                ViewUtils.runOnMainThread(() -> showCountdown(text));
            }
        }

        private void resetResendButton() {
            resendButton.setText(getString(ResourceIds2.resendCode));
            resendButton.setEnabled(true);
        }

        private void showCountdown(final String text) {
            resendButton.setText(text);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        Object candidate = context;
        if (!(context instanceof CountryListener)) {
            candidate = getParentFragment();
            if (!(candidate instanceof CountryListener)) {
                candidate = null;
            }
        }
        if (candidate instanceof CountryListener) {
            listener = (CountryListener) candidate;
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + CountryListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // valueOf throws if the mode string is missing or is not a constant name; newInstance
            // always stores mode.name().
            mode = OtpMode.valueOf(getArguments().getString("argMode"));
            phoneNumber = getArguments().getString("argNumber");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final PinKeypadBinding binding = PinKeypadBinding.inflate(inflater);

        new MenuButton(binding.getRoot().findViewById(ViewIds.statusViewId), getString(ResourceIds2.smsCodeTitle))
                .setMenu(MenuRes.mainMenu, this::onMenuAction);

        pinKeypad = binding.pinKeypad;
        // Six positions, matching the six-digit pattern that onSmsReceived looks for.
        pinKeypad.setPinSize(6);
        pinKeypad.setDisplay(PinKeypadNew.PinDisplayMode.ALWAYS);
        pinKeypad.setOnReadyListener(pinListener);

        resendButton = binding.backButton;
        // The button starts disabled. The countdown started just after enables it once the timeout
        // since lastOtpTime has passed, which can happen on the first tick if the stored time is
        // old.
        resendButton.setEnabled(false);
        resendButton.setOnClickListener(resendListener);
        ViewUtils.runOnMainThread(this::startCountdown);

        // Retriever failures are only logged and reported; manual entry still works. Once smsTask
        // is set here, onStart registers the receiver.
        smsTask = SmsRetriever.getClient(pinKeypad.getContext()).startSmsRetriever();
        smsTask.addOnFailureListener(ChangePasswordFragment::onSmsRetrieverError);

        progressView = binding.keypadLayout;
        return binding.getRoot();
    }

    @Override
    public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores a partly typed code saved by onSaveInstanceState under the same key.
        if (savedInstanceState != null) {
            final String text = savedInstanceState.getString("fo_keySms");
            if (!TextUtils.isEmpty(text) && pinKeypad != null) {
                pinKeypad.setPin(text);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pinKeypad != null) {
            outState.putString("fo_keySms", pinKeypad.getPin());
        }
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    private final PinKeypadNew.PinListener pinListener = this::onPinEntered;
    private final View.OnClickListener resendListener = this::onResendClicked;
}
