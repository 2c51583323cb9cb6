/*
 * What the country picker and the e-mail/phone code login ask of their host activity.
 */
package contract;

import com.garratro.billet.commonlib.utils.Credentials;
import com.garratro.billet.commonlib.utils.StringPair;

public interface ListenerActivityBase {
    void proceedWithPhoneNumber(String phone);

    void openCredentialsSetup(Credentials accountInfo, StringPair tokens);

    void openNumberFragment(String phone);

    void openExitFragment();

    void setTopMessageResId(int resourceId);
}
