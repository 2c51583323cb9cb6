/*
 * The code-and-password step used when passwords are not generated automatically: the user types
 * the code from the SMS and a new password twice. In REGISTER mode the code confirms a new
 * registration; in CHANGE_PASSWORD and RESTORE_ACCOUNT it confirms the new password of an existing
 * account. On success the host gets the login with the new password and the tokens; a refused code
 * shows the server's message.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import callbacks.CountryListener;

import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CommonPassword;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MenuButton;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.transport.retrofit.UserApiClient;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.garratro.billet.commonlib.utils.Credentials;
import com.garratro.billet.commonlib.utils.StringPair;

import contract.AccountFragment;

import java.util.Arrays;

import prefs.Prefs;

/**
 * Must be attached to a CountryListener host, either the activity or a parent fragment. The host
 * receives the messages, the errors and the final credentials; mode and login are read from the
 * arguments that newInstance writes.
 */
public class AccountRecoveryFragment extends Fragment implements AccountFragment {
    /**
     * Chooses the server call on submit: REGISTER calls confirmRegistration, and the other two
     * modes call confirmPasswordOrLogin.
     */
    public enum RecoveryMode {
        REGISTER,
        CHANGE_PASSWORD,
        RESTORE_ACCOUNT,
    }

    /**
     * Set in onAttach and cleared in onDetach. onConfirmResult checks it because the server reply
     * can arrive after the fragment has been detached.
     */
    private CountryListener listener;
    private String login;
    private RecoveryMode mode;

    private CommonText codeInput;
    private CommonPassword passwordInput;
    private CommonPassword repeatInput;
    private CommonButtonRightIcon submitButton;
    /** The password sent with the code; it becomes the stored password on success. */
    private byte[] password = new byte[0];

    /**
     * The mode is stored by its enum name and parsed back with valueOf in onCreate, so it survives
     * when the fragment is recreated from its arguments.
     */
    public static AccountRecoveryFragment newInstance(RecoveryMode mode, String login) {
        AccountRecoveryFragment fragment = new AccountRecoveryFragment();
        Bundle args = new Bundle();
        args.putString("argMode", mode.name());
        args.putString("argLogin", login);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getLogin() {
        return login;
    }

    @Override
    public RecoveryMode getRecoveryMode() {
        return mode;
    }

    /**
     * The checks run in order and stop at the first failure: an empty code, then a password
     * shorter than six, then two differing passwords. Only when all pass is the request sent.
     */
    private void onSubmitClicked(View v) {
        // Only what AppUtils.extractDigits keeps of the typed code is sent. An empty result is
        // reported as a wrong code.
        String code = AppUtils.extractDigits(codeInput.getText());
        byte[] first = passwordInput.getTextBytes();
        byte[] second = repeatInput.getTextBytes();
        if (TextUtils.isEmpty(code)) {
            codeInput.showInvalid();
            listener.setTopMessageResId(R.string.txt_wrong_code);
            return;
        }
        // The minimum length counts the bytes returned by getTextBytes, not characters.
        if (AppUtils.isNullOrEmpty(first) || first.length < 6) {
            passwordInput.highlightError();
            listener.setTopMessageResId(R.string.recovery_password_short);
            return;
        }
        if (!Arrays.equals(first, second)) {
            repeatInput.highlightError();
            listener.setTopMessageResId(R.string.recovery_passwords_differ);
            return;
        }
        // Kept in the field so that onConfirmResult builds the credentials from the same bytes the
        // server just accepted.
        password = first;
        AppUtils.hideKeyboard(repeatInput);
        // The progress indicator stays on until onConfirmResult hides it.
        submitButton.showProgress();
        RetrofitClient.ApiCallback<UserApiClient.AuthResponse> callback = this::onConfirmResult;
        if (mode == RecoveryMode.REGISTER) {
            // Registration also sends the city id stored in Prefs under "regCityId".
            UserApiClient.fromSettings().confirmRegistration(code, login, password, Prefs.getLong("regCityId"), null, callback);
        } else {
            UserApiClient.fromSettings().confirmPasswordOrLogin(code, login, password, callback);
        }
    }

    /**
     * The outcomes are checked in this order. A transport error shows its user message. A missing
     * body shows empty_response. A status other than "OK" shows the server's message, or the
     * wrong-code text if the message is empty. "OK" hands the login and the new password to the
     * host.
     */
    private void onConfirmResult(UserApiClient.AuthResponse response, AuthException error) {
        // Returns before touching any view when the fragment has lost its context or its listener.
        if (getContext() == null || listener == null) {
            return;
        }
        submitButton.hideProgress();
        if (error != null) {
            listener.showError(error.toUserMessage(getContext()));
        } else if (response == null) {
            listener.setTopMessageResId(R.string.empty_response);
        } else if (!"OK".equals(response.status)) {
            if (!TextUtils.isEmpty(response.message)) {
                listener.showError(response.message);
            } else {
                listener.setTopMessageResId(R.string.txt_wrong_code);
            }
        } else {
            StringPair tokens = null;
            // Tokens are passed only when both are non-empty. Otherwise the host gets null and has
            // only the credentials.
            if (!TextUtils.isEmpty(response.accessToken) && !TextUtils.isEmpty(response.refreshToken)) {
                tokens = StringPair.of(response.accessToken, response.refreshToken);
            }
            listener.openCredentialsSetup(Credentials.of(login, password), tokens);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // An activity host is tried first and a parent fragment that implements the interface
        // second. Any other host fails when the fragment is attached.
        if (context instanceof CountryListener) {
            listener = (CountryListener) context;
        } else if (getParentFragment() instanceof CountryListener) {
            listener = (CountryListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + CountryListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mode and login stay null. onSubmitClicked then takes the
        // confirmPasswordOrLogin branch, because mode is not REGISTER.
        if (getArguments() != null) {
            mode = RecoveryMode.valueOf(getArguments().getString("argMode"));
            login = getArguments().getString("argLogin");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_account_recovery, container, false);
        new MenuButton(root.findViewById(ViewIds.statusViewId), getString(R.string.recovery_title));
        codeInput = root.findViewById(R.id.recovery_code_input);
        codeInput.setLabel(R.string.recovery_code);
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        passwordInput = root.findViewById(R.id.recovery_password_input);
        passwordInput.setLabel(R.string.recovery_password);
        repeatInput = root.findViewById(R.id.recovery_password_repeat);
        repeatInput.setLabel(R.string.recovery_password_repeat);
        submitButton = root.findViewById(R.id.recovery_submit_button);
        submitButton.setText(R.string.recovery_submit);
        submitButton.setOnClickListener(this::onSubmitClicked);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Returns the simple class name, "AccountRecoveryFragment", whatever the mode or login.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * A national id (or residence id) is ten digits starting with 1 or 2 whose Luhn sum ends in 0;
     * anything else is invalid.
     */
    public static boolean isInvalidNationalId(CharSequence id) {
        // Returns true, meaning invalid, as soon as the length or the first digit is wrong, before
        // any digit is summed.
        if (id == null || id.length() != 10 || (id.charAt(0) != '1' && id.charAt(0) != '2')) {
            return true;
        }
        int sum = 0;
        for (int i = 0; i < 10; i++) {
            char c = id.charAt(i);
            // Any non-digit character makes the id invalid, whatever the digits before it summed
            // to.
            if (c < '0' || c > '9') {
                return true;
            }
            int digit = c - '0';
            // Digits at even indexes (the first, third and so on) are doubled, and 9 is subtracted
            // when the result is over 9. Example "1000000008": index 0 gives 2 and index 9 adds 8,
            // for a total of 10, so the method returns false.
            if (i % 2 == 0) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 != 0;
    }
}
