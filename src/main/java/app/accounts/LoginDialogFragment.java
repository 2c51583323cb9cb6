/*
 * Full-screen dialog that asks for a login, a password and a host, signs in against the chosen
 * host and hands the result to a LoginListener. onAttach finds the listener in the host context or
 * the parent fragment. onCreateView fills the host spinner from the endpoint map and preselects
 * the current host. A login tap checks the fields and starts an asynchronous password login with
 * UserApiClient, whose callback either shows the error and re-enables the button or closes the
 * dialog and reports the credentials, the host URL as refresh token, and the access token.
 */
package app.accounts;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;

import databinding.LoginDialogBinding;

import com.garratro.billet.commonlib.StyleIds;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonPassword;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.UserApiClient;
import com.garratro.billet.commonlib.utils.Credentials;
import com.garratro.billet.commonlib.utils.Triplet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Dialog for user authentication.
 */
public class LoginDialogFragment extends AppCompatDialogFragment {

    private MessageBar messageBar;
    private CommonButtonLight loginButton;
    private LoginListener listener;
    /**
     * Created once with the fragment, so the same listener instance goes on the login button each
     * time the view is built.
     */
    private final View.OnClickListener clickListener = this::onLoginClicked;
    private SpinnerString hostSpinner;
    /**
     * Maps display name to endpoint data; the first element of each value is the host URL used
     * both for login and for matching the current host.
     */
    private Map<String, Triplet<String, String, String>> hostMap;
    private CommonText loginField;
    private CommonPassword passwordField;
    /**
     * Credentials taken from the fields when the current login request started.
     */
    private Credentials pendingCredentials;

    private void onLoginResult(String login, String refreshToken, UserApiClient.AuthResult result) {
        // The result may arrive after the fragment is detached; without a context there is no view
        // to update, so the result is dropped.
        if (getContext() == null) {
            return;
        }
        if (result.error != null) {
            // A bad password and a locked account get sticky messages; any other error shows the
            // server's message through setText.
            if (result.error.isBadPassword()) {
                messageBar.setTextSticky("Bad username or password. Phone number must include country code without '+' sign.");
            } else if (result.error.isAccountLocked()) {
                messageBar.setTextSticky("Account locked, unlock from server console.");
            } else {
                messageBar.setText(result.error.message);
            }
            // Re-enabled so the user can try again after the loading state that onLoginClicked
            // started.
            loginButton.setEnabled(true);

        } else {
            dismiss();
            // The credentials are the ones kept when the request started, and the
            // host URL is passed as the refresh token.
            listener.onCredentialsChosen(pendingCredentials, refreshToken, result.accessToken);
        }
    }

    private void onLoginClicked(View button) {
        String login = loginField.getText();
        // Both fields are checked before any network call; an empty value only shows a message and
        // leaves the button enabled.
        if (TextUtils.isEmpty(login)) {
            messageBar.setText("Enter email or phone number (digits only!)");
            return;
        }
        if (com.garratro.billet.commonlib.utils.AppUtils.isNullOrEmpty(passwordField.getTextBytes())) {
            messageBar.setText("Enter password");
            return;
        }

        loginButton.setEnabled(false);

        // The host is fixed when the request starts, so changing the spinner during the request
        // does not change what onLoginResult reports.
        String host = hostMap.get(hostSpinner.getItem()).first;
        pendingCredentials = Credentials.of(login, passwordField.getTextBytes());
        UserApiClient.AuthCallback callback = result -> onLoginResult(login, host, result);
        UserApiClient client = new UserApiClient(host);
        client.loginWithPassword(login, passwordField.getTextBytes(), callback);
    }

    private void onCancelClicked(View button) {
        listener.onLoginCancelled();
    }

    public static LoginDialogFragment newInstance() {
        Bundle args = new Bundle();
        LoginDialogFragment fragment = new LoginDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is preferred; a parent fragment is used only when the context does not
        // implement LoginListener, and with neither the attach fails.
        Object maybe = context;
        if (!(maybe instanceof LoginListener)) {
            if (getParentFragment() instanceof LoginListener) {
                maybe = getParentFragment();
            } else {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " +
                        LoginListener.class.getSimpleName() + " implementation.");
            }
        }
        listener = (LoginListener) maybe;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Shown without a title, in the full-screen dialog style.
        setStyle(STYLE_NO_TITLE, StyleIds.fullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LoginDialogBinding binding = LoginDialogBinding.inflate(inflater);
        String hostUrl = SettingsManager.getInstance().getHostUrl();
        binding.hostCaption.setText(String.format("Current host: %s", hostUrl));

        messageBar = binding.messageBar;

        loginField = binding.loginInput;
        passwordField = binding.passwordInput;

        binding.cancelButton.setOnClickListener(this::onCancelClicked);
        loginButton = binding.loginButton;
        loginButton.setOnClickListener(clickListener);

        hostMap = com.garratro.billet.commonlib.SettingsDialogFragment.loadEndpointMap();
        hostSpinner = binding.hostSpinner;
        hostSpinner.setLabel("Choose account host");
        // Names are sorted for display; the loop below preselects the entry whose host equals the
        // current one and leaves the spinner's default when none does.
        List<String> endpointNames = new ArrayList<>(hostMap.keySet());
        Collections.sort(endpointNames);
        hostSpinner.setItems(endpointNames);
        for (Map.Entry<String, Triplet<String, String, String>> entry : hostMap.entrySet()) {
            if (hostUrl.equals(entry.getValue().first)) {
                hostSpinner.selectItem(entry.getKey());
                break;
            }
        }

        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the listener after it detaches.
        listener = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public interface LoginListener {
        void onCredentialsChosen(Credentials credentials, String refreshToken, String accessToken);

        void onLoginCancelled();
    }
}
