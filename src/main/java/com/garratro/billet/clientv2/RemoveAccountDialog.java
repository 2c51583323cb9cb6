/*
 * Deletes the user's account in two steps with a confirmation code. The first continue click calls
 * removeUserCode. On success the code field expands and continue is rewired to verify, which sends
 * a six-character code to deleteUserAccount and, on success, dismisses the dialog and notifies the
 * listener. smsSent records which step is active and is saved and restored with the typed code.
 * setButtonsEnabled switches the buttons around each request.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.ExpandableLinearLayout;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.transport.retrofit.AuthException;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;
import com.garratro.billet.commonlib.utils.AppUtils;
import com.saptco.android.afct.R;

import prefs.Prefs;

public class RemoveAccountDialog extends AppCompatDialogFragment {

    private RemoveAccountListener listener;

    private MessageBar errorBar;
    private ExpandableLinearLayout codeContainer;
    private CommonButtonLightAccent cancelButton;
    private CommonButtonLight continueButton;
    private CommonText codeText;

    /**
     * False while the continue button requests a code, true once a code has been sent and continue
     * verifies it.
     */
    private boolean smsSent = false;

    /**
     * Ignored until onCreateView has found the error bar.
     */
    private void showErrorResource(int resource) {
        if (errorBar != null) {
            errorBar.setText(resource);
        }
    }

    /**
     * Result of deleteUserAccount; it does nothing once detached. subCode 4 means a wrong code,
     * and every other error gets the neutral message. On success the dialog is dismissed before
     * the listener is told.
     */
    private void onCodeVerified(Void data, AuthException error) {
        if (getContext() == null) {
            return;
        }
        setButtonsEnabled(true);
        if (error != null) {
            showErrorResource(error.subCode == 4 ? R.string.err_invalid_verification_code : R.string.err_server_neutral);
            setButtonsEnabled(true);
        } else {
            dismiss();
            if (listener != null) {
                listener.onVerified();
            }
        }
    }

    private final View.OnClickListener verifyClickListener = this::onVerifyClick;

    private void onVerifyClick(View v) {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        // The whole text must be exactly six characters; otherwise only a highlight is shown and
        // no request is sent.
        if (codeText.getText().length() != 6) {
            codeText.highlightError();
        } else {
            final RetrofitClient.ApiCallback<Void> neutralCallback = this::onCodeVerified;
            setButtonsEnabled(false);

            RetrofitClient.getInstance().deleteUserAccount(codeText.getText(), neutralCallback);
        }
    }

    /**
     * On error the send listener stays in place, so another continue click asks for a new code. On
     * success the code field expands and continue switches to verification.
     */
    private void onSendCodeResult(Void voidResult, AuthException error) {
        if (getContext() == null) {
            return;
        }
        setButtonsEnabled(true);
        if (error != null) {
            showErrorResource(R.string.err_server_neutral);
        } else {
            codeContainer.expand();
            smsSent = true;
            continueButton.setOnClickListener(verifyClickListener);
        }
    }

    /**
     * Starts a code request with the buttons in their loading state.
     */
    private final View.OnClickListener sendClickListener = view -> {
        final RetrofitClient.ApiCallback<Void> neutralCallback = this::onSendCodeResult;
        setButtonsEnabled(false);

        RetrofitClient.getInstance().removeUserCode(neutralCallback);
    };

    private void onCancelClick(View v) {
        dismiss();
    }

    public static RemoveAccountDialog newInstance() {
        Bundle arguments = new Bundle();
        RemoveAccountDialog fragment = new RemoveAccountDialog();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * true re-enables cancel and continue; false disables cancel and puts continue into its
     * progress state.
     */
    private void setButtonsEnabled(boolean enabled) {
        cancelButton.setEnabled(enabled);
        if (enabled) {
            continueButton.setEnabled(true);
        } else {
            continueButton.showProgress();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity is checked before the parent fragment; if neither implements the
        // listener, attaching throws.
        Object host = context instanceof RemoveAccountListener ?
                context : getParentFragment() instanceof RemoveAccountListener ?
                getParentFragment() : null;

        if (host != null) {
            listener = (RemoveAccountListener) host;
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + RemoveAccountListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.MainDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.dialog_remove_account, null);
        errorBar = result.findViewById(R.id.common_msg_error);
        codeContainer = result.findViewById(R.id.d_remove_account_container_code);
        codeText = result.findViewById(R.id.d_remove_account_code);
        // When the stored numberUseAlpha preference is "1", the code field is labelled as a code
        // sent by email.
        if ("1".equals(Prefs.getString("numberUseAlpha"))) {
            codeText.setLabel(R.string.d_remove_account_label_code_email);
        }
        cancelButton = result.findViewById(R.id.d_remove_account_btn_cancel);
        cancelButton.setOnClickListener(this::onCancelClick);
        continueButton = result.findViewById(R.id.d_remove_account_btn_continue);
        // Every new view starts on the send step; verification is wired in onSendCodeResult or
        // onViewStateRestored.
        continueButton.setOnClickListener(sendClickListener);

        return result;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The typed code is saved as entered.
        outState.putString("keyCode", String.valueOf(codeText.getText()));
        outState.putBoolean("keySms", smsSent);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            codeText.setText(savedInstanceState.getString("keyCode"));
            smsSent = savedInstanceState.getBoolean("keySms");
        }
        // The container's height is set directly, to 0 or wrap content according to smsSent, so a
        // recreated dialog shows the code field only if a code was already sent.
        codeContainer.getLayoutParams().height = smsSent ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        codeContainer.requestLayout();
        if (smsSent) {
            // Restores the verify step, so continue does not request a second code after
            // recreation.
            continueButton.setOnClickListener(verifyClickListener);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Implemented by the host activity or parent fragment; called once the account deletion has
     * succeeded and the dialog has been dismissed.
     */
    public interface RemoveAccountListener {
        void onVerified();
    }
}
