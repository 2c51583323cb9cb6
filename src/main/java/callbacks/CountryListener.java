/*
 * What the onboarding and login screens ask of their host (HostActivity, or a parent fragment):
 * the next screen of the flow, the top message bar, the error report and the session store. The
 * names are HostActivity's own.
 */
package callbacks;

import app.accounts.AccountStore;

import com.garratro.billet.commonlib.PhoneLoginFragment2;
import com.garratro.billet.commonlib.data.FieldDto;
import com.garratro.billet.commonlib.utils.Credentials;
import com.garratro.billet.commonlib.utils.StringPair;

public interface CountryListener {
    AccountStore getSession();

    String getClientId();

    void onBackPressed();

    void openHomeDeferred();

    void proceedAfterAccountCheck();

    void startRegistrationFlow();

    void acceptLicenseAndProceed(String phone);

    void openAuthFragment(String identifier, boolean available, PhoneLoginFragment2.LoginMode mode);

    void openAccountLogin(String newNumber);

    void openChangePassword(String phone);

    void confirmPasswordReset(String phone);

    void openCredentialsSetup(Credentials accountInfo, StringPair tokens);

    void openUserSetup(Credentials accountInfo, StringPair tokens);

    void openAltFragment(Credentials accountInfo, StringPair tokens);

    void onBlockFieldUpdated(boolean hasUserBlockAddCardField, boolean isField, FieldDto fieldBlockAddCard);

    void openExitFragment();

    void showLogoutPrompt(boolean confirmed);

    void showErrorDialog(String msg, String address, String userEmail, boolean sendLog, boolean sendConfig,
                         boolean sendLogin, boolean sendEmailCheckbox, boolean chooseApp);

    void showError(String errorMessage);

    void setTopMessageResId(int resourceId);

    void setTopMessageSticky(String text);

    void showLoading(String message);
}
