/*
 * Collects a phone number, or a text login when that mode is chosen, and starts the login flow for
 * the host. A text watcher formats digits as they are typed, shows a country flag and enables the
 * next button only for numbers that pass the mobile check or one of the special prefixes. Pressing
 * next validates the input and applies the OTP wait window stored in Prefs. It then either checks
 * registration or requests a one-time password; the registration check may first run an integrity
 * check and a city lookup. Server replies end in finishAuth, which tells the host whether an
 * account exists, and a background timer keeps the wait message current.
 */
package com.garratro.billet.commonlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import callbacks.CountryListener;
import contract.LoginModeProvider;

import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MenuButton;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.data.FieldDto;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.transport.retrofit.UserApiClient;
import com.garratro.billet.commonlib.utils.PlayIntegrityChecker;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.garratro.billet.countrypicker.Country;
import com.garratro.billet.countrypicker.CountryPicker;

import app.ui.binding.ProfileFormBinding;

import io.michaelrocks.libphonenumber.android.AsYouTypeFormatter;
import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;

import prefs.Prefs;

/**
 * Fragment for entering phone number.
 * Host must implement {@link CountryListener}.
 */
public class PhoneLoginFragment2 extends Fragment implements LoginModeProvider {

    /**
     * Keys for saved instance state (first three) and for creation arguments (last two); KEY_MODE
     * holds a LoginMode name that is read back with valueOf.
     */
    private static final String KEY_ACCOUNT_TYPE = "fn_keyAccountType";
    private static final String KEY_PHONE = "fn_keyPhone";
    private static final String KEY_NAME = "fn_keyName";
    private static final String KEY_MODE = "argMode";
    private static final String KEY_PHONE_ARG = "argPhone";

    /**
     * Auth mode values.
     */
    public enum LoginMode {
        CHECK_NUMBER, CHANGE_PASSWORD,
    }

    /**
     * Host callbacks.
     */
    private CountryListener host;
    /**
     * Value sent to the server: digits only in phone mode (for example "966501234567"), or the
     * trimmed text in alphanumeric mode. It is set from the arguments in onCreate and overwritten
     * in onNextClicked.
     */
    private String phone;
    private LoginMode mode;
    /* country flags lookup */
    private CountryPicker countryPicker;
    private PhoneNumberUtil phoneUtil;

    private EditText phoneInput;
    private CommonText nameInput;
    private TextView timerText;
    private LinearLayout phoneContainer;
    private ImageView flagView;
    private MenuButton header;
    private CommonButtonRightIcon nextButton;
    private TextView hostInfo;
    private SwitchAccent autoPasswordSwitch;
    /**
     * Guards showOptionsMenu so repeated taps open only one popup; onMenuDismissed clears it.
     */
    private boolean menuOpen = false;
    /**
     * Volatile because it is replaced on the main thread and cleared from the timer's own thread
     * by CountdownTask.
     */
    private volatile Timer timer;

    /**
     * True when the login is typed as text into nameInput instead of as a phone number; persisted
     * as "numberUseAlpha" and in saved state.
     */
    private boolean useAlpha = false;
    /**
     * Cancelled before each new request and again in onDestroy.
     */
    Call<UserApiClient.AuthResponse> call;

    /**
     * True once the integrity check has passed.
     */
    private boolean integrityPassed = false;

    /**
     * Kept as a field so the button always gets the same listener instance.
     */
    private final View.OnClickListener nextClickListener = this::onNextClicked;

    /**
     * onCreate overwrites this value from the arguments.
     */
    public PhoneLoginFragment2() {
        phone = "";
    }

    /**
     * Runs after every edit of the phone field: it picks the flag, enables next for possible
     * mobile numbers or the special prefixes, and then reformats the digits unless only separators
     * changed.
     */
    private final TextWatcher phoneWatcher = new TextWatcher() {

        /** Flag to prevent recursion. */
        boolean suppressNext = false;
        // Text as it was before the last reformatting; only its digits are compared when deciding
        // whether to format again.
        String lastText = null;

        @Override
        @SuppressLint("SetTextI18n")
        public void afterTextChanged(Editable s) {
            // The setText below re-enters this method, so this flag makes that call only move the
            // cursor to the end and reset itself.
            if (suppressNext) {
                suppressNext = false;
                phoneInput.setSelection(s.length());
                return;
            }

            // Empty input leaves the flag and the button state as they are.
            if (TextUtils.isEmpty(s)) return;
            String text = s.toString();

            String numberOnlyString = ViewUtils.extractDigits(text);
            // Demo user check
            if(numberOnlyString.startsWith("506") && numberOnlyString.contains("3333333333")) {
                // Only the exact demo number enables the button; any other 506 number containing
                // that run of threes disables it, and neither case reaches formatting.
                nextButton.setEnabled(numberOnlyString.equals("5063333333333"));
                return;
            }
            // Для Кот-д-Ивуара номер должен состоять из 13 цифр.
            if(numberOnlyString.startsWith("225")) {
                // A 225 number is accepted by length alone (13 digits in all), the flag is forced
                // to CI, and no library check or formatting follows.
                nextButton.setEnabled(numberOnlyString.length() == 13);
                flagView.setImageResource(countryPicker.getCountryByIso("CI").getFlagResId());
                return;
            }

            // The picker's own prefix match wins, and the library's region is used only when the
            // picker finds nothing.
            Country country = countryPicker.findCountryByNumber(numberOnlyString);
            Phonenumber.PhoneNumber number = null;
            try {
                // With a leading plus and no default region, the first digits are read as a
                // country code; a parse failure leaves number null and clears the flag.
                number = phoneUtil.parse("+" + numberOnlyString, null);
                String locale = number != null ? phoneUtil.getRegionCodeForCountryCode(number.getCountryCode()) : null;
                // Skip the unknown region "ZZ"
                if (country == null && locale != null && locale.length() == 2 && !"ZZ".equals(locale)) {
                    country = countryPicker.getCountryByIso(locale);
                }
            } catch (NumberParseException ignored) {}

            if (country != null) {
                flagView.setImageResource(country.getFlagResId());
            } else {
                flagView.setImageDrawable(null);
            }
            // Ensure that only mobile numbers can be used
            if (number != null) {
                // When parsing fails, the button keeps the state set by the last successful parse.
                nextButton.setEnabled(phoneUtil.isPossibleNumberForType(number, PhoneNumberUtil.PhoneNumberType.MOBILE));
            }

            // If only separators changed, for example a deleted space, the text is left as typed
            // instead of being reformatted.
            if ((lastText != null) && ViewUtils.extractDigits(lastText).equals(numberOnlyString)) {
                // Phone number is not changed, skip the formatting
                return;
            }

            lastText = text;
            // The formatter is fed '+' first so it treats the input as an international number. It
            // then gets every digit of the text in order; non-digits are dropped and the last
            // returned string is the full result.
            AsYouTypeFormatter formatter =
                    phoneUtil.getAsYouTypeFormatter(Locale.getDefault().getCountry());
            String formatted = formatter.inputDigit('+');
            char[] chars = text.toCharArray();
            for (char c : chars) {
                if ((c >= '0') && (c <= '9')) {
                    formatted = formatter.inputDigit(c);
                }
            }

            // Formatted text differs from original: set it and skip the next callback.
            if (!formatted.equals(text)) {
                // Set before setText because setText calls afterTextChanged again at once.
                suppressNext = true;
                phoneInput.setText(formatted);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    /**
     * Requests a one-time password.
     */
    private void requestOtp() {
        if(call != null) {
            call.cancel();
        }
        nextButton.startLoading();
        // The reply arrives in onOtpResponse, which re-enables the button.
        call = UserApiClient.fromSettings().requestPasswordReset(phone, autoPasswordSwitch.isChecked(), this::onOtpResponse);
    }

    /**
     * Request to check if phone is already registered in user base.
     */
    private void checkRegistration() {
        // The chain runs an optional integrity check, then the city field lookup, then the
        // registration check, ending in onCheckNumberResponse.
        final RetrofitClient.ApiCallback<UserApiClient.AuthResponse> callback = this::onCheckNumberResponse;
        final RetrofitClient.ApiCallback<Paged<FieldDto>> cityCallback = (paged, error) -> onCitiesLoaded(callback, paged, error);
        if(call != null) {
            call.cancel();
        }
        nextButton.startLoading();
        // The integrity check runs only when the setting is non-zero and only until it has once
        // passed (fetchCities sets integrityPassed); otherwise the city lookup starts at once.
        if (!integrityPassed && SettingsManager.getInstance().getIntegrityProtection2() != 0) {
            PlayIntegrityChecker.getInstance().start(() -> fetchCities(cityCallback));
        } else {
            UserApiClient.fromSettings().getFields(false, Collections.singletonList("city"), cityCallback);
        }
    }

    /** Number of remaining seconds until OTP can be retried. */
    private long getOtpRemainingSeconds() {
        // Example: with an SMS timer of 60 and the last OTP sent 15 500 ms ago, 60 000 + last -
        // now = 44 500 ms, so 44 is returned. A remainder of 0 to 999 ms gives 0, which callers
        // treat as expired, just like -1.
        long last = Prefs.getLong("lastOtpTime");
        long now = (new Date()).getTime();
        long remain = SettingsManager.getInstance().getSmsTimer() * 1000L + last - now;
        if (remain < 0) return -1;

        // in sec
        return remain / 1000;
    }

    /** Checks if phone value is the same as saved one. */
    private boolean isSamePhone(String phone) {
        // Compares against the phone stored under "s16" after the last successful request.
        return Prefs.getString("s16").equals(phone);
    }

    /** Checks if user has enabled automatic password. */
    public static boolean isAutoPasswordEnabled() {
        // Setting 2 forces auto password on and 0 forces it off; any other value defers to the
        // user's toggle saved under "autoPassword".
        if (SettingsManager.getInstance().getAutoPassword() == 2) {
            return true;
        } else if (SettingsManager.getInstance().getAutoPassword() == 0){
            return false;
        } else {
            return Prefs.getBoolean("autoPassword");
        }
    }

    private void onOtpResponse(UserApiClient.AuthResponse auth, AuthException error) {
        // Returns when the fragment is detached, since the reply may arrive after the user has
        // left.
        if (getContext() == null) return;
        nextButton.setEnabled(true);
        if (error != null) {
            host.showError(error.toUserMessage(getContext()));
            return;
        }
        if (auth == null) {
            return;
        }

        // A not-OK status with a "User ... not found" message means the number has no account.
        // With auto password the flow continues as a new user; otherwise the unregistered message
        // is shown. The generic SMS confirmation error then follows for every not-OK status.
        if(!"OK".equals(auth.status)) {
            // A null message becomes an empty one so the contains checks cannot throw.
            if(auth.message == null) auth.message =  "";
            if(auth.message.contains("User ") && auth.message.contains(" not found")) {
                if (isAutoPasswordEnabled()) {
                    finishAuth(false);
                } else {
                    String m = getString(R.string.auth_number_unregistered, ViewUtils.formatPhoneNumber(App.getContext(), phone));
                    host.showError(m);
                }
            }
            host.setTopMessageResId(R.string.error_list_sms_confirm);
            return;
        }
        // reset OTP timer
        Prefs.putLong("lastOtpTime", (new Date()).getTime());
        // save phone
        Prefs.putString("s16", phone);
        // The OTP was sent for an existing account, so the host is told that one exists.
        finishAuth(true);
    }

    /**
     * Fetches city list from remote server.
     * @param callback request callback
     */
    private void fetchCities(RetrofitClient.ApiCallback<Paged<FieldDto>> callback) {
        // Called by the integrity checker; does nothing if the fragment detached in the meantime.
        if (getContext() == null) return;
        if (PlayIntegrityChecker.getInstance().isTertiaryCheckPassed()) {
            // integrityPassed is set only when the check passed, so a failed check runs again on
            // the next press; the failure is reported only while an activity is attached.
            integrityPassed = true;
            UserApiClient.fromSettings().getFields(false, Collections.singletonList("city"), callback);
        } else if (getActivity() != null) {
            host.openExitFragment();
        }
    }

    private void onCheckNumberResponse(UserApiClient.AuthResponse auth, AuthException error) {
        if (getContext() == null) return;
        nextButton.setEnabled(true);
        if (error != null) {
            host.showError(error.toUserMessage(getContext()));
            return;
        }
        if (auth == null) {
            return;
        }

        // For this check an OK status means the number is free: the wait window and phone are
        // stored and the host is told there is no account. An "already exist" message means an
        // account exists; with auto password a fresh OTP is requested, otherwise the host goes on
        // at once.
        if(!"OK".equals(auth.status)) {
            if(auth.message == null) auth.message =  "";
            if(auth.message.contains("User ") && auth.message.contains(" already exist")) {
                if (isAutoPasswordEnabled()) {
                    requestOtp();
                } else {
                    finishAuth(true);
                }
            } else {
                host.setTopMessageResId(R.string.check_reg_failed);
            }
            return;
        }
        // reset OTP timer
        Prefs.putLong("lastOtpTime", (new Date()).getTime());
        // save phone
        Prefs.putString("s16", phone);
        finishAuth(false);
    }

    private void onCitiesLoaded(RetrofitClient.ApiCallback<UserApiClient.AuthResponse> callback,
                                Paged<FieldDto> fields, AuthException error) {
        if (getContext() == null) {
            return;
        }
        // Stays 0 when no city is selected, the lookup failed, the list is missing or no entry
        // matches the selected city's English name.
        Long cityId = 0L;
        String cityLatin = SettingsManager.getInstance()
                .getCityNameEnFromSelection(SettingsManager.getInstance().getSelectedCountryAndCity().second);
        if (!TextUtils.isEmpty(cityLatin) && error == null && fields != null) {
            List<FieldDto> fieldsList = fields.content;
            if (fieldsList != null) {
                FieldDto city = FieldDto.getCity(cityLatin, fieldsList);
                if (city != null) {
                    // Example: a matching entry with id "42" gives a cityId of 42.
                    cityId = Long.parseLong(city.id);
                }
            }
        }
        // store selected city id
        Prefs.putLong("regCityId", cityId);
        // The chosen id, or 0, is stored as "regCityId" before the registration check that uses
        // it.
        call = UserApiClient.fromSettings().checkRegistration(phone, cityId, callback);
    }

    /**
     * Validates the input, applies the OTP wait rules and then dispatches by mode to
     * checkRegistration or requestOtp.
     */
    private void onNextClicked(View v) {
        ViewUtils.debugPrint("----- NEXT!");
        if (useAlpha) {
            // Writes the trimmed text back so the field and phone hold the same value.
            nameInput.setValue(nameInput.getText().trim(), true);
            nameInput.clearFocus();
            phone = nameInput.getText();
            if (phone.length() < 1) {
                nameInput.showInvalid();
                return;
            }
            // Non-empty text must also pass the alpha-number rule.
            if(!ViewUtils.isValidAlphaNumber(phone)) {
                host.setTopMessageResId(R.string.number_alpha_invalid);
                nameInput.showInvalid();
                return;
            }
        } else {
            // check user input
            phoneInput.clearFocus();
            // Strips the separators added by the watcher, so phone holds digits only.
            phone = ViewUtils.extractDigits(phoneInput.getText().toString());
            Phonenumber.PhoneNumber number = null;
            try {
                number = phoneUtil.parse("+" + phone, null);
            } catch (NumberParseException ignored) {}

            // skip the check for demo user or Ivory Coast mobile user
            if ((!phone.equals("5063333333333"))
                    && !(phone.startsWith("225") && phone.length() == 13)) {
                // drop the leading zero after country code 966
                if (phone.startsWith("9660")) {
                    // Example: "9660501234567" becomes "966" + "501234567" = "966501234567"; the
                    // field is reformatted and the mobile check is skipped in this case.
                    phone = phone.substring(0, 3) + phone.substring(4);
                    phoneInput.setText(ViewUtils.formatPhoneNumber(phoneInput.getContext(), phone));
                } else {
                    // ensure that only mobile numbers can be used
                    if (number == null || !phoneUtil.isPossibleNumberForType(number, PhoneNumberUtil.PhoneNumberType.MOBILE)) {
                        host.setTopMessageResId(R.string.error_list_sms_phone);
                        return;
                    }
                }
            }
        }
        ViewUtils.hideKeyboard(useAlpha ? nameInput : phoneInput);
        // check OTP wait time
        if (getOtpRemainingSeconds() > 0) {
            // same phone: reuse the saved account flag
            if (isSamePhone(phone)) {
                // No request is sent; the flag that finishAuth stored last time decides the next
                // step.
                boolean hasAccount = Prefs.getBoolean("b22");
                finishAuth(hasAccount);
                return;
            } else {
                // cannot go further
                if (SettingsManager.getInstance().isSmsTimerEnforce()) {
                    // The message names the phone that started the window; without enforcement, a
                    // different phone goes on to the request below.
                    host.showError(getString(R.string.error_sms_timeout,
                            ViewUtils.formatPhoneNumber(App.getContext(), Prefs.getString("s16"))));
                    return;
                }
            }
        }
        nextButton.startLoading();
        // Any other mode, that is CHANGE_PASSWORD, goes straight to the OTP request.
        if (LoginMode.CHECK_NUMBER.equals(mode)) {
            checkRegistration();
        } else {
            requestOtp();
        }
    }

    private static void onAutoPasswordChanged(CompoundButton view, boolean on) {
        Prefs.putBoolean("autoPassword", on);
    }

    /**
     * Returning true consumes the long press; together with the emptied selection menus, this
     * keeps copy and paste off the phone field.
     */
    private static boolean consumeLongClick(View view) {
        return true;
    }

    private boolean onMenuItemSelected(MenuItem item) {
        // Ids 3, 4 and 5 are the ones added in showOptionsMenu; 3 and 4 switch the input mode and
        // persist it as "0" or "1".
        if (item.getItemId() == 3) {
            useAlpha = false;
            applyInputMode(false);
            Prefs.putString("numberUseAlpha", "0");
            return true;
        } else if (item.getItemId() == 4) {
            useAlpha = true;
            applyInputMode(true);
            Prefs.putString("numberUseAlpha", "1");
            return true;
        } else if (item.getItemId() == 5) {
            // open the external app
            host.showErrorDialog(null, null, "com.example.android.app", true, true, false, true, true);
        }
        // Item 5 falls through to false after asking the host to open another app.
        return false;
    }

    private void onMenuDismissed(PopupMenu popupMenu) {
        menuOpen = false;
    }

    private void setTimerText(String msg) {
        timerText.setText(msg);
    }

    /** Creates fragment with given login mode. */
    public static PhoneLoginFragment2 newInstance(LoginMode mode, String prevPhone) {
        // The mode is stored by name and parsed back in onCreate; prevPhone prefills the input.
        PhoneLoginFragment2 f = new PhoneLoginFragment2();
        Bundle args = new Bundle();
        args.putString(KEY_MODE, mode.name());
        args.putString(KEY_PHONE_ARG, prevPhone);
        f.setArguments(args);
        return f;
    }

    /** Notifies host and activates submit button. */
    private void finishAuth(boolean hasAccount) {
        // Persisted so onNextClicked can reuse it for the same phone inside the OTP wait window.
        Prefs.putBoolean("b22", hasAccount);
        nextButton.setEnabled(true);
        host.openAuthFragment(phone, hasAccount, mode);
    }

    private void showOptionsMenu() {
        if(menuOpen || getContext() == null)
            return;

        menuOpen = true;
        PopupMenu popupMenu = new PopupMenu(getContext(), header.getActionButton());
        // Mode switching is offered only for a login type above 1, and only as the item for the
        // mode not in use; item 5 is always added.
        if (SettingsManager.getInstance().getLoginType() > 1) {
            if (useAlpha) {
                popupMenu.getMenu().add(0, 3, 3, R.string.number_mode_phone);
            } else {
                popupMenu.getMenu().add(0, 4, 4, getString(R.string.number_mode_extend));
            }
        }

        popupMenu.getMenu().add(0, 5, 5, getString(R.string.cancel_exam));

        popupMenu.setOnMenuItemClickListener(this::onMenuItemSelected);
        popupMenu.setOnDismissListener(this::onMenuDismissed);
        popupMenu.show();
    }

    /**
     * Shows host URL and client id.
     */
    private void updateHostInfo() {
        // The scheme prefix is dropped, so the footer shows the rest of the URL followed by the
        // host's client id.
        String hostName = SettingsManager.getInstance().getHostUrl().replace("https://", "")
                .replace("http://", "");
        hostInfo.setText(hostName + " / " + host.getClientId());
    }

    /**
     * The parameter drives visibility while the title reads the field; every caller sets the field
     * to the same value first.
     */
    private void applyInputMode(boolean useAlpha) {
        if (useAlpha) {
            phoneContainer.setVisibility(View.GONE);
            nameInput.setVisibility(View.VISIBLE);
            // Alpha mode enables next at once, since the watcher validates only the phone field.
            nextButton.setEnabled(true);
        } else {
            phoneContainer.setVisibility(View.VISIBLE);
            nameInput.setVisibility(View.GONE);
        }
        int title = mode == LoginMode.CHANGE_PASSWORD
                ? this.useAlpha ? R.string.profile_change_password_alpha : R.string.profile_change_password
                : this.useAlpha ? R.string.number_mode_alpha : R.string.number_mode_digits;
        header.setTitle(getString(title));
        // When email OTP is not allowed, the switch keeps whatever visibility it already has.
        if (SettingsManager.getInstance().isAllowEmailOtp()) {
            autoPasswordSwitch.setVisibility(!useAlpha && mode == LoginMode.CHANGE_PASSWORD ? View.VISIBLE : View.GONE);
        }
    }

    private void updateTimer(long remain) {
        // Values below one second are ignored, leaving the last text shown; hiding is left to the
        // callers.
        if (remain < 1) return;
        String savedPhone = ViewUtils.formatPhoneNumber(App.getContext(), Prefs.getString("s16"));
        // Fills the message with the saved phone and the whole seconds left.
        String msg = getString(R.string.demo_message1, savedPhone, remain);
        // update on UI thread
        ViewUtils.runOnMainThread(() -> setTimerText(msg));
    }

    private void startCountdown() {
        // Any earlier timer is cancelled first so only one countdown runs; the first tick fires at
        // once, then one follows every second.
        stopCountdown();
        timer = new Timer();
        timer.schedule(new CountdownTask(), 0, 1000);
    }

    private void stopCountdown() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        // Cleared so the field never points to a cancelled timer.
        timer = null;
    }

    @Override
    public LoginMode getMode() {
        return mode;
    }

    /** Checks if can attach to host. */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is preferred; a parent fragment is used only when the activity does not
        // implement CountryListener.
        if (context instanceof CountryListener) {
            host = (CountryListener) context;
        } else if (getParentFragment() instanceof CountryListener) {
            host = (CountryListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + CountryListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The stored name must match a LoginMode constant, or valueOf throws.
            mode = LoginMode.valueOf(args.getString(KEY_MODE));
            phone = args.getString(KEY_PHONE_ARG);
        } else {
            // Without arguments, phone is null and the mode defaults to CHECK_NUMBER.
            phone = null;
            mode = LoginMode.CHECK_NUMBER;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        ProfileFormBinding binding = ProfileFormBinding.inflate(inflater);

        // ------ Header -------
        header = new MenuButton(binding.getRoot().findViewById(R.id.statusView), "");
        header.setClickAction(this::showOptionsMenu);
        // A long press on the header sets "b21" and hands the current phone to the host's extended
        // login.
        header.setLongPressAction(() -> {
            Prefs.putBoolean("b21", true);
            host.showError("Extended login enabled");
            host.showLoading(null);
            host.openAccountLogin(phone);
        });

        nameInput = binding.infoText;
        timerText = binding.footerText;

        phoneContainer = binding.rowLayout;
        flagView = binding.iconImage;

        // ------ Bottom button ------
        nextButton = binding.actionButton;
        nextButton.setOnClickListener(nextClickListener);
        // Stays disabled until the watcher or alpha mode enables it.
        nextButton.setEnabled(false);

        phoneInput = binding.inputField;
        phoneInput.addTextChangedListener(phoneWatcher);
        // Both menu callbacks empty the selection menu and creation returns false, so no text
        // action mode starts on this field.
        phoneInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                menu.clear();
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                menu.clear();
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        });
        phoneInput.setOnLongClickListener(PhoneLoginFragment2::consumeLongClick);
        // Created before the initial setText below, because that call runs the watcher, which uses
        // phoneUtil and countryPicker.
        phoneUtil = PhoneNumberUtil.createInstance(App.getContext());
        countryPicker = new CountryPicker(getContext());
        autoPasswordSwitch = binding.secondSwitch;

        // The saved input mode decides which field receives the initial phone.
        useAlpha = "1".equals(Prefs.getString("numberUseAlpha"));
        applyInputMode(useAlpha);
        if (useAlpha) {
            nameInput.setText(phone);
        } else {
            // Setting the text here runs the watcher, which formats the number, shows the flag and
            // sets the button state.
            phoneInput.setText(phone);
        }

        SwitchAccent autoPasswordView = binding.toggleSwitch;
        // Automatic generation of password.
        if (SettingsManager.getInstance().getAutoPassword() == 1) {
            // Only setting 1 lets the user choose; under any other setting the stored choice is
            // forced off, and isAutoPasswordEnabled ignores it anyway.
            autoPasswordView.setVisibility(View.VISIBLE);
            binding.label.setVisibility(View.VISIBLE);
            autoPasswordView.setChecked(Prefs.getBoolean("autoPassword"));
            autoPasswordView.setOnCheckedChangeListener(PhoneLoginFragment2::onAutoPasswordChanged);
        } else {
            Prefs.putBoolean("autoPassword", false);
        }
        // Footer
        hostInfo = binding.subtitleText;
        updateHostInfo();
        // Fills the wait message when the view opens; onResume decides whether it is visible and
        // starts the ticks.
        updateTimer(getOtpRemainingSeconds());
        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the response callbacks check getContext before they use it.
        host = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The countdown runs only while the fragment is resumed, and onStop cancels it.
        if (getOtpRemainingSeconds() > 0) {
            startCountdown();
            ViewUtils.setVisibility(timerText, View.VISIBLE);
        } else {
            ViewUtils.setVisibility(timerText, View.INVISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (phoneInput != null) {
            // Both field texts are saved, but onViewStateRestored restores only the one for the
            // saved mode.
            state.putString(KEY_PHONE, phoneInput.getText().toString());
        }
        if (nameInput != null) {
            state.putString(KEY_NAME, nameInput.getText());
        }
        state.putBoolean(KEY_ACCOUNT_TYPE, useAlpha);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The timer is stopped so no tick reaches the view after the fragment stops.
        stopCountdown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending request is dropped only when the screen goes away, as its reply is what
        // unlocks the button.
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public void onViewStateRestored(Bundle state) {
        super.onViewStateRestored(state);
        if (state != null) {
            useAlpha = state.getBoolean(KEY_ACCOUNT_TYPE);
            if (useAlpha) {
                String name = state.getString(KEY_NAME);
                if (!TextUtils.isEmpty(name)) {
                    nameInput.setText(name);
                    nameInput.getEditText().setSelection(name.length());
                }
            } else {
                String fieldText = state.getString(KEY_PHONE);
                if (!TextUtils.isEmpty(fieldText)) {
                    phoneInput.setText(fieldText);
                    phoneInput.setSelection(fieldText.length());
                }
            }
        }
        // Reapplied because the restored mode may differ from the one set in onCreateView.
        applyInputMode(useAlpha);
        // Reset host override
        if (Prefs.getBoolean("overrideHostEnable")
                || !TextUtils.isEmpty(Prefs.getString("overrideHostUrl"))) {
            // Any host override is cleared and the client reset, so later requests and the footer
            // use the configured host.
            Prefs.putBoolean("overrideHostEnable", false);
            Prefs.putString("overrideHostUrl", "");
            RetrofitClient.getInstance().clearInstance();
            updateHostInfo();
        }
    }

    /**
     * Checks for remaining OTP timeout.
     */
    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread and stops itself when the fragment has no context or no
            // view yet.
            if (getContext() == null || timerText == null) {
                stopCountdown();
                return;
            }
            long remain = getOtpRemainingSeconds();
            updateTimer(remain);
            // At zero the countdown ends and the message is hidden.
            if (remain < 1) {
                stopCountdown();
                ViewUtils.setVisibility(timerText, View.INVISIBLE);
            }
        }
    }
}
