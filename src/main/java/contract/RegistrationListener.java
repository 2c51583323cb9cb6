/*
 * The host side of the onboarding and login flow, as HostActivity offers it: the screen changes
 * the flow moves through, the message bars, the error report and the session store.
 */
package contract;

import app.accounts.AccountStore;

import com.garratro.billet.commonlib.PhoneLoginFragment2;
import com.garratro.billet.commonlib.data.FieldDto;
import com.garratro.billet.commonlib.utils.Credentials;
import com.garratro.billet.commonlib.utils.StringPair;

public interface RegistrationListener {
    /**
     * Gives callers the session store that the flow works with.
     */
    AccountStore getSession();

    String getPhonePrefix();

    /**
     * These five methods (proceedWithPhoneNumber, openCredentialsSetup, openNumberFragment,
     * openExitFragment, setTopMessageResId) have the same signatures as in ListenerActivityBase,
     * so one class can implement both interfaces with a single method for each.
     */
    void acceptLicenseAndProceed(String phone);

    void confirmPasswordReset(String phone);

    void onBlockFieldUpdated(boolean hasUserBlockAddCardField, boolean isField, FieldDto fieldBlockAddCard);

    void onEmptyAction();

    void openAccountLogin(String newNumber);

    void openAltFragment(Credentials auth, StringPair pair);

    /**
     * Takes the same LoginMode type that LoginModeProvider.getMode returns, so a mode read from a
     * number-check screen can be passed straight through.
     */
    void openAuthFragment(String identifier, boolean available, PhoneLoginFragment2.LoginMode mode);

    void openChangePassword(String phone);

    void openCredentialsSetup(Credentials accountInfo, StringPair editFieldArgument);

    void openExitFragment();

    void openHomeDeferred();

    void openNumberEntry(String accountNumber, boolean alphaNumUse);

    void openNumberFragment(String phone);

    void openUserSetup(Credentials accountInfo, StringPair editFieldArgument);

    void proceedAfterAccountCheck();

    void proceedWithPhoneNumber(String phone);

    void returnToCheckNumber();

    void showLogoutPrompt(boolean confirmed);

    void startRegistrationFlow();

    /**
     * Six booleans follow the message, address and e-mail, and only their position tells them
     * apart; callers must keep this exact order.
     */
    void showErrorDialog(String msg, String address, String userEmail, boolean sendLog, boolean sendConfig,
                         boolean sendLogin, boolean sendEmailCheckbox, boolean chooseApp);

    void setKeepScreenOn(boolean keepScreenOn);

    void setMessageColors(int textColor, int bgColor);

    void showError(String errorMessage);

    /**
     * Each message bar (top, middle, bottom) has text, resource-id, sticky and action setters; the
     * ResId forms take Android string resource ids and the action forms also take a Runnable.
     */
    void setTopMessageResId(int resourceId);

    void setTopMessageSticky(String text);

    void setTopMessageStickyResId(int resourceId);

    void showTopMessageAction(int resourceId, Runnable runnable);

    void setMiddleMessageText(String text);

    void setMiddleMessageResId(int resourceId);

    void setMiddleMessageSticky(String text);

    void setMiddleMessageStickyResId(int resourceId);

    void setMiddleMessageAction(int resourceId, Runnable toRun);

    void showMiddleMessageAction(String text, Runnable toRun);

    void setBottomMessageText(String text);

    void setBottomMessageResId(int resourceId);

    void setBottomMessageSticky(String text);

    void setBottomMessageAction(int resourceId, Runnable toRun);

    void showBottomMessageAction(int resourceId, Runnable toRun);
}
