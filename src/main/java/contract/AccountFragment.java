/*
 * A screen that works on one login in one recovery mode; HostActivity's back navigation reads
 * both to choose the previous step.
 */
package contract;

import com.garratro.billet.commonlib.AccountRecoveryFragment;

public interface AccountFragment {
    String getLogin();

    AccountRecoveryFragment.RecoveryMode getRecoveryMode();
}
