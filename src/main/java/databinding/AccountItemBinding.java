/*
 * One row of the account list (R.layout.item_account): login, host, account type and the row
 * background.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garratro.billet.commonlib.R;

public final class AccountItemBinding {
    private final View rootView;

    public final TextView accountLogin;
    public final TextView accountHost;
    public final TextView accountType;
    public final View itemLayout;

    /**
     * Only account_login is checked in bind, so accountHost, accountType and itemLayout are null
     * if the layout lacks their ids.
     */
    private AccountItemBinding(View rootView) {
        this.rootView = rootView;
        accountLogin = rootView.findViewById(R.id.account_login);
        accountHost = rootView.findViewById(R.id.account_host);
        accountType = rootView.findViewById(R.id.account_type);
        itemLayout = rootView.findViewById(R.id.account_item_background);
    }

    public View getRoot() {
        return rootView;
    }

    public static AccountItemBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent and without attaching, so the caller must add getRoot() to a
        // container itself.
        return bind(inflater.inflate(R.layout.item_account, null, false));
    }

    public static AccountItemBinding bind(View rootView) {
        // Fails early with the missing id in the message rather than returning a binding whose
        // login field is null.
        if (rootView.findViewById(R.id.account_login) == null) {
            throw new NullPointerException("Missing required view with ID: account_login");
        }
        return new AccountItemBinding(rootView);
    }
}
