/*
 * Password login screen for an account number passed in through the arguments. onCreate formats
 * the number for the title. Submitting an empty password highlights the field and shows an error;
 * otherwise a progress state is shown and loginWithPassword is called. onPasswordResponse then
 * sends the host one of four outcomes: account locked, wrong password, a generic error, or
 * authorized with credentials (number plus password bytes) and tokens. The menu offers password
 * help and an open-app action.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import callbacks.CountryListener;
import contract.AccountNumberProvider;

import com.garratro.billet.commonlib.control.CommonButtonRightIcon;
import com.garratro.billet.commonlib.control.CommonPassword;
import com.garratro.billet.commonlib.control.MenuButton;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.UserApiClient;
import com.garratro.billet.commonlib.utils.Credentials;
import com.garratro.billet.commonlib.utils.StringPair;
import com.garratro.billet.commonlib.utils.ViewUtils;

import app.ui.binding.PasswordFormBinding;

import prefs.Prefs;

public class NumberFragment extends Fragment implements AccountNumberProvider {
    private String number;
    private String formattedNumber;

    private CountryListener listener;
    private CommonPassword passwordField;
    /**
     * Credentials taken from the fields when the current login request started.
     */
    private Credentials pendingCredentials;
    private CommonButtonRightIcon submitButton;

    public static NumberFragment newInstance(final String number) {
        final NumberFragment fragment = new NumberFragment();
        final Bundle args = new Bundle();

        args.putString("argNumber", number);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keyboard action handler. An empty field keeps focus and is highlighted; otherwise focus is
     * dropped and the keyboard hidden. It never submits.
     */
    private void onPasswordDone() {
        if (TextUtils.isEmpty(passwordField.getText())) {
            passwordField.focusInput();
            passwordField.highlightError();
        } else {
            passwordField.clearFocus();
            ViewUtils.hideKeyboard(passwordField);
        }
    }

    /**
     * The help item notifies the host with the number and also sets the "hsPassword" preference.
     * The method returns true for every id.
     */
    private boolean onMenuAction(final int menuResId) {
        if (getContext() != null && listener != null) {
            if (menuResId == ViewIds.passwordHelpItemId) {
                listener.openChangePassword(number);
                Prefs.putBoolean("hsPassword", true);
            } else if (menuResId == ViewIds.openAppButtonId) {
                listener.showErrorDialog(null, null, "com.example.tickets.app", true, true, false, true, true);
            }
        }
        return true;
    }

    /**
     * Emptiness is checked on the raw password bytes. The request is built from the host URL in
     * settings, and the submit button shows progress until onPasswordResponse runs.
     */
    private void onSubmitClicked(final View v) {
        if (ViewUtils.isNullOrEmpty(passwordField.getTextBytes())) {
            passwordField.highlightError();
            listener.setTopMessageResId(ResourceIds2.emptyPasswordError);
        } else {
            passwordField.clearFocus();
            passwordField.setHighlighted(false);
            final UserApiClient.AuthCallback callback = this::onPasswordResponse;

            submitButton.showProgress();
            pendingCredentials = Credentials.of(number, passwordField.getTextBytes());
            new UserApiClient(SettingsManager.getInstance().getHostUrl())
                    .loginWithPassword(number, passwordField.getTextBytes(), callback);
        }
    }

    private void onPasswordResponse(final UserApiClient.AuthResult result) {
        // Skips responses that arrive after the view or context is gone.
        if (getContext() == null || passwordField == null || submitButton == null) {
            return;
        }
        if (result.error != null) {
            // Re-enabled so the user can try again after any error.
            submitButton.setEnabled(true);
            AuditEvent.reportError(result.error);
            ViewUtils.logException(result.error);
            // Account locked is checked before bad password, so a response marked as both is
            // reported as locked. Every error is reported and logged before the host is told.
            if (result.error.isAccountLocked()) {
                listener.confirmPasswordReset(number);
            } else if (result.error.isBadPassword()) {
                listener.setTopMessageResId(ResourceIds2.wrongPasswordError);
            } else {
                listener.showError(result.error.toUserMessage(getContext()));
            }
        } else {
            ViewUtils.hideKeyboard(passwordField);
            // The credentials are the ones kept when the request started.
            listener.openCredentialsSetup(pendingCredentials, StringPair.of(result.accessToken, result.refreshToken));
        }
    }

    @Override
    public String getAccountNumber() {
        return number;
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
            number = getArguments().getString("argNumber");
            // Formatted once here and reused as the title text in onCreateView.
            formattedNumber = ViewUtils.formatPhoneNumber(App.getContext(), number);
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final PasswordFormBinding binding = PasswordFormBinding.inflate(inflater);
        String text = formattedNumber;
        // For Arabic UI, spaces first become no-break spaces so the number stays on one line, and
        // then '+' becomes a plain space, e.g. "+7 900" becomes " 7" + U+00A0 + "900".
        if ("ar".equals(getString(ResourceIds2.languageCode))) {
            text = text.replace(' ', '\u00A0');
            text = text.replace('+', ' ');
        }

        new MenuButton(binding.getRoot().findViewById(ViewIds.statusViewId), getString(ResourceIds2.passwordTitle, text))
                .setMenu(MenuRes.passwordMenu, this::onMenuAction);

        passwordField = binding.passwordField;
        passwordField.setOnImeAction(EditorInfo.IME_ACTION_NEXT, this::onPasswordDone);
        submitButton = binding.helpButton;
        submitButton.setOnClickListener(submitListener);

        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that a login response arriving after detach does not reach the old host.
        listener = null;
    }

    private final View.OnClickListener submitListener = this::onSubmitClicked;
}
