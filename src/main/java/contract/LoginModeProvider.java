/*
 * A number-check screen; back navigation branches on its login mode.
 */
package contract;

import com.garratro.billet.commonlib.PhoneLoginFragment2;

public interface LoginModeProvider {
    PhoneLoginFragment2.LoginMode getMode();
}
