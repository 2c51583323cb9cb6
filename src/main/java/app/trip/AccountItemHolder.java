/*
 * One row of the accounts list (R.layout.item_account, shared with the sign-in account list): the
 * account's name, its balance and its number. A tap on a selectable row opens the row's actions
 * (edit, transfer, details, delete), each handed to the AccountListener with the account id.
 */
package app.trip;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garratro.billet.commonlib.data.dto.Account;
import com.saptco.android.afct.R;

/**
 * accountId is replaced on each bind, so a view reused for another row reports the account it
 * currently shows in the menu callbacks.
 */
public class AccountItemHolder {

    public interface AccountListener {
        void onDelete(long accountId);

        void onEdit(long accountId);

        void onDetails(long accountId);

        void onTransfer(long accountId);
    }

    private final View itemView;
    private final TextView nameView;
    private final TextView balanceView;
    private final TextView numberView;
    private final AccountListener listener;
    private final boolean selectable;
    private long accountId;

    public AccountItemHolder(View itemView, AccountListener listener, boolean selectable) {
        this.itemView = itemView;
        this.listener = listener;
        this.selectable = selectable;
        // The shared layout's view ids are reused here: account_login shows the name, account_host
        // the balance and account_type the number.
        nameView = itemView.findViewById(R.id.account_login);
        balanceView = itemView.findViewById(R.id.account_host);
        numberView = itemView.findViewById(R.id.account_type);
        // Only selectable rows get the tap listener. setOnClickListener makes a view clickable, so
        // bind sets clickable again from selectable on each row.
        if (selectable) {
            itemView.setOnClickListener(this::showActions);
        }
    }

    public void bind(Account account) {
        accountId = account.getId();
        nameView.setText(account.getName());
        balanceView.setText(account.getFormattedBalance());
        numberView.setText(account.getNumber());
        itemView.setClickable(selectable);
    }

    private void showActions(View anchor) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        // The item ids 1 to 4 are both the switch cases below and the menu order, so the menu
        // reads edit, transfer, details, delete.
        menu.getMenu().add(Menu.NONE, 1, 1, R.string.f_accounts_action_edit);
        menu.getMenu().add(Menu.NONE, 2, 2, R.string.f_accounts_action_transfer);
        menu.getMenu().add(Menu.NONE, 3, 3, R.string.f_accounts_action_details);
        menu.getMenu().add(Menu.NONE, 4, 4, R.string.f_accounts_action_delete);
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    listener.onEdit(accountId);
                    return true;
                case 2:
                    listener.onTransfer(accountId);
                    return true;
                case 3:
                    listener.onDetails(accountId);
                    return true;
                case 4:
                    listener.onDelete(accountId);
                    return true;
                // Any other id is not handled, and returning false leaves it to the menu.
                default:
                    return false;
            }
        });
        menu.show();
    }
}
