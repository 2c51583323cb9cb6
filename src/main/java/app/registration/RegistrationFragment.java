/*
 * Collects three text inputs and three checkbox states for a registration step and validates them
 * on submit. Depending on the OTP countdown, it either sends the user straight to the OTP login
 * screen or asks the server to check the registration first. A background Timer drives the
 * countdown from the stored "lastOtpTime", and remainingSeconds feeds both the on-screen countdown
 * and the submit decision. Inputs and checkbox states persist through Prefs: onStop writes the
 * fields, onViewStateRestored reads them back and wires the buttons, and onCreateView restores the
 * checkboxes. All messages and navigation go through the CountryListener found in onAttach.
 */
package app.registration;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import callbacks.CountryListener;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.HtmlDialogFragment;
import com.garratro.billet.commonlib.PhoneLoginFragment2;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.MenuRes;
import com.garratro.billet.commonlib.RawRes;
import com.garratro.billet.commonlib.StringIds;
import com.garratro.billet.commonlib.control.MenuButton;
import com.garratro.billet.commonlib.data.dto.ServerCity;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.transport.retrofit.UserApiClient;
import com.garratro.billet.commonlib.utils.AppUtils;

import app.ui.binding.RegistrationBinding;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import prefs.Prefs;

public class RegistrationFragment extends Fragment implements HtmlDialogFragment.DismissListener {
    /**
     * Written from the main thread by startCountdown and from the timer thread through
     * stopCountdown, hence volatile; null whenever no countdown is running.
     */
    private volatile Timer timer = null;
    /**
     * Read from the "argAccessToken" argument in onCreate. It is shown through formatPhoneNumber,
     * compared with the "s16" preference, sent to checkRegistration and saved as "s16" after a
     * successful response.
     */
    private String accessToken;
    private RegistrationBinding binding;
    private CountryListener listener;
    /**
     * Cancelled before a new registration check and again in onStop, in both cases only when
     * non-null.
     */
    Call<UserApiClient.AuthResponse> pendingCall;

    /**
     * Runs once a second on the Timer's thread. It stops itself when the fragment has lost its
     * context or view binding, refreshes the text while time remains, and otherwise cancels the
     * timer and fades the timer view out.
     */
    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            if (getContext() == null || binding == null) {
                stopCountdown();
                return;
            }

            long timerSeconds = remainingSeconds();
            // remainingSeconds returns whole seconds, so 0 (under one second left) also ends the
            // countdown here, just like -1.
            if (timerSeconds > 0) {
                updateCountdown(timerSeconds);
            } else {
                stopCountdown();
                AppUtils.fadeToVisibility(binding.timerView, View.INVISIBLE);
            }
        }
    }

    /**
     * One listener shared by all three checkboxes; it ignores which box changed and rewrites all
     * three states at once.
     */
    private final CompoundButton.OnCheckedChangeListener checkListener = this::saveCheckboxState;

    private final View.OnClickListener infoClickListener = this::showInfoDialog;

    private final View.OnClickListener submitClickListener = this::submitRegistration;


    /**
     * Checks the three inputs in order and stops at the first failure with a message and an error
     * highlight. While the countdown still runs, a token equal to the saved "s16" value goes
     * straight to the login screen without a server call. If the settings enforce the SMS timer,
     * any other token is refused with an error naming the saved number. Otherwise the current city
     * id is saved, any previous call is cancelled, the buttons are locked, and checkRegistration
     * reports to handleRegisterResponse.
     */
    private void submitRegistration(View v) {
        if (!AppUtils.isValidEmail(binding.firstInput.getText())) {
            listener.setTopMessageResId(StringIds.invalidFirstInput);
            binding.firstInput.showInvalid();
            return;
        }

        if (TextUtils.isEmpty(binding.secondInput.getText())) {
            listener.setTopMessageResId(StringIds.emptySecondInput);
            binding.secondInput.showInvalid();
            return;
        }

        if (TextUtils.isEmpty(binding.thirdInput.getText())) {
            listener.setTopMessageResId(StringIds.emptyThirdInput);
            binding.thirdInput.showInvalid();
            return;
        }

        long timerSeconds = remainingSeconds();
        if (timerSeconds > 0) {
            // Таймер не истек
            if (isSavedCity(accessToken)) {
                sendOtp(accessToken);
                return;
            }
            // When enforcement is off, control falls through and a fresh check starts even though
            // the timer has not run out.
            if (SettingsManager.getInstance().isSmsTimerEnforce()) {
                String message = getString(StringIds.otpAlreadySent, AppUtils.formatPhoneNumber(App.getContext(), Prefs.getString("s16")));
                listener.showError(message);
                return;
            }
        }

        RetrofitClient.ApiCallback<UserApiClient.AuthResponse> callback = this::handleRegisterResponse;

        final long cityId = ServerCity.getCurrentCityId();
        // Stored under "regCityId" before the request is sent, whatever the request's outcome.
        Prefs.putLong("regCityId", cityId);

        if (pendingCall != null) {
            pendingCall.cancel();
        }
        // Stays locked until handleRegisterResponse re-enables both buttons on a failure path.
        binding.submitButton.showProgress();
        binding.backButton.setEnabled(false);
        pendingCall = UserApiClient.fromSettings().checkRegistration(accessToken, cityId, callback);
    }

    /**
     * Only openAppButtonId does anything, and only while a context and listener exist. Every id
     * returns true, so every item counts as handled.
     */
    private boolean onOptionSelected(int optionId) {
        if (getContext() != null && listener != null) {
            if (optionId == ViewIds.openAppButtonId) {
                listener.showErrorDialog(null, null, "com.saptco.android.afct", true, true, false, true, false);
            }
        }
        return true;
    }

    private void onBackClick(View v) {
        listener.onBackPressed();
    }

    private void setTimerText(String text) {
        binding.timerView.setText(text);
    }

    /**
     * Resets the "b22" flag to false, then has the listener open the login screen in CHECK_NUMBER
     * mode with the given value.
     */
    private void sendOtp(final @Nullable String cityId) {
        Prefs.putBoolean("b22", false);

        listener.openAuthFragment(cityId, false, PhoneLoginFragment2.LoginMode.CHECK_NUMBER);
    }

    /**
     * Builds the text from the saved "s16" number and the seconds left, and posts it to the main
     * thread because the Timer thread also calls it. Values below 1, including the -1 returned
     * once expired, leave the text unchanged.
     */
    private void updateCountdown(long seconds) {
        if (seconds < 1) {
            return;
        }

        String phoneNumber = AppUtils.formatPhoneNumber(App.getContext(), Prefs.getString("s16"));
        final String text = getString(StringIds.otpCountdown, phoneNumber, seconds);
        AppUtils.runOnMainThread(() -> setTimerText(text));
    }

    private void startCountdown() {
        // Cancels any earlier timer first, so repeated onResume calls do not stack tasks. The
        // first tick runs at once and later ticks every 1000 ms.
        stopCountdown();
        timer = new Timer();
        timer.schedule(new CountdownTask(), 0, 1000);
    }

    private void stopCountdown() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        // Setting null after cancelling lets later calls see that no countdown is running.
        timer = null;
    }

    /**
     * Measures from "lastOtpTime" to the SMS timeout. For example, with a 60 s timer and the last
     * code sent 45 500 ms ago, 14 500 ms remain, returned as 14 by integer division; sent 60 500
     * ms ago gives -500 ms, returned as -1.
     */
    private long remainingSeconds() {
        long timeout = SettingsManager.getInstance().getSmsTimer() * 1000L;
        long timerSeconds = Prefs.getLong("lastOtpTime") + timeout - new Date().getTime();
        return timerSeconds < 0 ? -1 : timerSeconds / 1000; // для отрицательных всегда только -1
    }

    /**
     * equals is called on the saved value, so a null argument simply yields false.
     */
    private boolean isSavedCity(String cityId) {
        return Prefs.getString("s16").equals(cityId);
    }

    /**
     * Encodes the boxes as three '1'/'0' characters in box order, for example first and third
     * checked gives "101". onCreateView decodes this from "s38".
     */
    private void saveCheckboxState(CompoundButton button, boolean checked) {
        String stringBuilder = new StringBuilder()
                .append(binding.checkbox1.isChecked() ? '1' : '0')
                .append(binding.checkbox2.isChecked() ? '1' : '0')
                .append(binding.checkbox3.isChecked() ? '1' : '0')
                .toString();
        Prefs.putString("s38", stringBuilder);
    }

    /**
     * Nothing is shown when the raw resource read returns null. The dialog is tagged with its
     * class's canonical name.
     */
    private void showInfoDialog(View v) {
        Context context = v.getContext();
        String htmlText = AppUtils.readRawResource(context, RawRes.secondStringRes);
        if (htmlText != null) {
            HtmlDialogFragment.newInstance(getString(StringIds.infoDialogTitle), htmlText)
                    .show(getChildFragmentManager(), HtmlDialogFragment.class.getCanonicalName());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Object recipient = context;
        if (!(context instanceof CountryListener)) {
            Fragment parentFragment = getParentFragment();
            if (parentFragment instanceof CountryListener) {
                recipient = getParentFragment();
            } else {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached " +
                        "only to " + CountryListener.class.getSimpleName() +
                        " implementation.");
            }
        }
        listener = (CountryListener) recipient;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // accessToken stays null when there are no arguments or the key is absent.
        if (getArguments() != null){
            accessToken = getArguments().getString("argAccessToken");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = RegistrationBinding.inflate(inflater);
        MenuButton button = new MenuButton(binding.getRoot().findViewById(ViewIds.statusViewId),
                getString(StringIds.registrationTitle));

        button.setMenu(MenuRes.registrationMenu, this::onOptionSelected);

        binding.cityView.setText(AppUtils.formatPhoneNumber(requireContext(), accessToken));

        long timerSeconds = remainingSeconds();
        // Only sets the initial countdown text; the Timer itself starts in onResume.
        updateCountdown(timerSeconds);

        String value = Prefs.getString("s38");
        // A stored value that is not exactly three characters resets all boxes to unchecked.
        // Otherwise any character other than '0' counts as checked.
        if (value.length() != 3) {
            value = "000";
        }
        // Each state is set before its listener is attached, so restoring does not write back to
        // "s38".
        binding.checkbox1.setChecked(value.charAt(0) != '0');
        binding.checkbox1.setOnCheckedChangeListener(checkListener);

        binding.checkbox2.setChecked(value.charAt(1) != '0');
        binding.checkbox2.setOnCheckedChangeListener(checkListener);

        binding.checkbox3.setChecked(value.charAt(2) != '0');
        binding.checkbox3.setOnCheckedChangeListener(checkListener);

        AppUtils.underlineText(binding.infoView);
        binding.infoView.setOnClickListener(infoClickListener);

        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, onOptionSelected's null check keeps late menu callbacks from using the
        // listener.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the countdown only when time remains and the view exists; otherwise the timer
        // view is faded out if there is one.
        long timerSeconds = remainingSeconds();
        if (timerSeconds > 0 && binding != null) {
            startCountdown();
            AppUtils.fadeToVisibility(binding.timerView, View.VISIBLE);
        } else {
            if (binding == null) {
                return;
            }
            AppUtils.fadeToVisibility(binding.timerView, View.INVISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the timer so it does not keep running after the fragment stops. It then saves the
        // inputs under "s31", "s34" and "s32", the keys onViewStateRestored reads back.
        stopCountdown();
        Prefs.putString("s31", binding.secondInput.getText());
        Prefs.putString("s34", binding.thirdInput.getText());
        Prefs.putString("s32", binding.firstInput.getText());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending request is dropped only when the screen goes away, as its reply is what
        // unlocks the buttons.
        if (pendingCall != null){
            pendingCall.cancel();
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Overwrites what the framework restored with the values saved in onStop. The submit and
        // back handlers are attached only here, so the buttons do nothing before this runs.
        binding.firstInput.setText(Prefs.getString("s32"));
        binding.thirdInput.setText(Prefs.getString("s34"));
        binding.secondInput.setText(Prefs.getString("s31"));

        binding.submitButton.setOnClickListener(submitClickListener);
        binding.backButton.setOnClickListener(this::onBackClick);
    }

    // Здесь необходимо получить ответ в виде AuthResponse
    private void handleRegisterResponse(UserApiClient.AuthResponse authResponse, AuthException error) {
        // Ignored once the fragment has no context. On "OK", the current time and token are saved
        // as "lastOtpTime" and "s16", which opens a new countdown window, and the OTP login opens.
        // A non-"OK" status whose message contains both "User " and " already exist" maps to
        // userAlreadyExists; other failures map to a generic error.
        if (getContext() == null) {
            return;
        }

        if (error != null) {
            listener.showError(error.toUserMessage(getContext()));
        } else if (authResponse != null) {
            if (!"OK".equals(authResponse.status)) {
                if (authResponse.message == null) {
                    // Replacing null with an empty string keeps the contains checks from throwing;
                    // such a message falls to the generic error.
                    authResponse.message = "";
                }
                if (authResponse.message.contains("User ") && authResponse.message.contains(" already exist")) {
                    listener.setTopMessageResId(StringIds.userAlreadyExists);
                } else {
                    listener.setTopMessageResId(StringIds.registrationError);
                }
                binding.submitButton.setEnabled(true);
                binding.backButton.setEnabled(true);
            } else {
                Prefs.putLong("lastOtpTime", new Date().getTime());
                Prefs.putString("s16", accessToken);
                sendOtp(accessToken);
            }
            // Both the success and non-OK branches return here, so only the error and
            // empty-response paths reach the shared re-enable below.
            return;
        } else {
            listener.setTopMessageResId(StringIds.emptyResponse);
        }
        binding.submitButton.setEnabled(true);
        binding.backButton.setEnabled(true);
    }

    @Override
    public void onSheetDismissed() {

    }
}
