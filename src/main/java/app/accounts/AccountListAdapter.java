/*
 * Shows the accounts of an AccountStore as list rows, each with login, host and account type, and
 * remembers which row was last tapped. Row text comes from the listener's AccountStore, which
 * splits each account name into its login and host parts. The tapped row is drawn on the primary
 * dark color and the other rows on a transparent background. Taps go back through Listener
 * together with the row's root view.
 */
package app.accounts;

import android.accounts.Account;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import databinding.AccountItemBinding;

import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.Pair;

import java.util.List;
import java.util.Objects;

import prefs.Prefs;

public final class AccountListAdapter extends ArrayAdapter<Account> {
    private final Listener listener;
    /**
     * Read once in the constructor, so a later theme change in Prefs only shows in a new adapter.
     */
    private final boolean darkTheme;
    private final LayoutInflater inflater;

    /**
     * -1 means no row has been tapped yet, so every row starts with the transparent background.
     */
    private int selectedPosition = -1;

    public AccountListAdapter(Context context, Listener listener, List<? extends Account> accounts) {
        // The cast is unchecked but holds for reading, since every element is an Account.
        super(context, android.R.layout.simple_list_item_1, (List<Account>) accounts);
        darkTheme = Prefs.isDarkTheme(context);
        this.listener = listener;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getPosition(Account item) {
        // A null item is never in the list, and returning -1 early keeps it away from the
        // AccountStore lookups.
        if (item == null) {
            return -1;
        }
        // Rows match on refresh token, login and type rather than on object identity, so an
        // Account built elsewhere with the same stored data is found; Objects.equals lets two
        // nulls match, e.g. two accounts with no stored login and equal tokens and types.
        for (int i = 0, count = getCount(); i < count; i++) {
            String itemRefreshToken = listener.getAccountStore().getRefreshToken(item);
            String itemLogin = listener.getAccountStore().getLogin(item);
            String itemType = item.type;

            String rt = listener.getAccountStore().getRefreshToken(getItem(i));
            String login = listener.getAccountStore().getLogin(getItem(i));
            String type = getItem(i).type;

            if (Objects.equals(itemRefreshToken, rt) && Objects.equals(itemLogin, login) && Objects.equals(itemType, type)) {
                return i;
            }
        }
        return -1;
    }

    public final void applyDarkTheme(View root) {
        // With the dark theme the text is #dddddd, otherwise black; the background is cleared so a
        // recycled row that was drawn as selected loses its highlight.
        int fg = darkTheme ? Color.parseColor("#dddddd") : Color.BLACK;
        ((TextView) root.findViewById(ViewIds.accountLogin)).setTextColor(fg);
        ((TextView) root.findViewById(ViewIds.accountHost)).setTextColor(fg);
        ((TextView) root.findViewById(ViewIds.accountType)).setTextColor(fg);
        root.findViewById(ViewIds.itemBackground).setBackgroundColor(Color.TRANSPARENT);
    }

    public final void applyLightTheme(View root) {
        int fg = Color.parseColor("#dddddd");
        ((TextView) root.findViewById(ViewIds.accountLogin)).setTextColor(fg);
        ((TextView) root.findViewById(ViewIds.accountHost)).setTextColor(fg);
        ((TextView) root.findViewById(ViewIds.accountType)).setTextColor(fg);
        // Used for the selected row: #dddddd text on the primary dark color from SettingsManager,
        // whatever the theme.
        root.findViewById(ViewIds.itemBackground).setBackgroundColor(SettingsManager.getInstance().getPrimaryDarkColor());
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View root;
        AccountItemBinding binding;
        // A recycled row is bound again rather than inflated; either way all texts, colors and the
        // click listener are set below, so nothing from the row's previous position remains.
        if (convertView == null) {
            binding = AccountItemBinding.inflate(inflater);
            root = binding.getRoot();
        } else {
            binding = AccountItemBinding.bind(convertView);
            root = convertView;
        }
        Account account = getItem(pos);

        // splitAccountName expects names in the form AccountStore.createAccount builds: login,
        // then host, separated by " / ".
        Pair<String, String> names = listener.getAccountStore().splitAccountName(account);
        binding.accountLogin.setText(names.first);
        binding.accountHost.setText(names.second);
        binding.accountType.setText(account.type);

        if (pos == selectedPosition) {
            applyLightTheme(root);
        } else {
            applyDarkTheme(root);
        }

        // pos and account are captured on each bind, so a recycled row always reports the account
        // it now shows; selectedPosition is updated before the listener runs and only changes the
        // styling of rows drawn afterwards.
        binding.itemLayout.setOnClickListener(view -> {
            selectedPosition = pos;
            listener.onAccountSelected(account, root);
        });
        return root;
    }

    /**
     * Implemented by the list's owner; the adapter keeps no AccountStore of its own and asks for
     * it on every lookup.
     */
    public interface Listener {
        void onAccountSelected(Account account, View v);

        AccountStore getAccountStore();
    }
}
