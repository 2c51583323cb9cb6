/*
 * Keeps the signed-in user's credentials either as Android accounts of the app's account type or,
 * in legacy mode, as a login in Prefs plus a password in the secure storage. The constructor picks
 * the mode from SettingsManager and the flags b35 and b21, then loads the current credentials.
 * migrateIfNeeded runs once: it moves clean credentials into an account or, in legacy mode, drops
 * all accounts. Each account keeps its login and host URL as user data under key_login and
 * key_refresh_token and its password as Base64, and Prefs s20 names the current account.
 */
package app.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.ResourceIds2;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.Credentials;
import com.garratro.billet.commonlib.utils.Pair;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import prefs.Prefs;

public class AccountStore {

    private final String accountType;
    private final String syncAuthority;
    private final AccountManager accountManager;
    /**
     * Cached result of the last reload or save; getCurrentLogin reads it without touching storage.
     */
    private Credentials currentCredentials;
    private boolean legacyStorage;

    public AccountStore(Context context) {
        accountType = context.getString(ResourceIds2.accountType);
        syncAuthority = context.getString(ResourceIds2.syncAuthority);
        accountManager = AccountManager.get(context);
        // b21 is checked last, so it wins: with b21 set, account mode is used even in safe mode or
        // after a failed migration set b35.
        legacyStorage = SettingsManager.getInstance().isCredentialsSafeMode() || Prefs.getBoolean("b35");
        if (Prefs.getBoolean("b21")) {
            legacyStorage = false;
        }
        currentCredentials = reloadCredentials();
    }

    private void migrateLegacyAccounts() {
        // The clean credentials are read first and their Prefs entries are cleared only once the
        // migration has succeeded, so a failed migration still has them for the fallback.
        Credentials clean = loadCleanCredentials();
        try {
            boolean createNew = true;
            for (Account account : getAccounts()) {
                String s_v = accountManager.getUserData(account, "s0");
                byte[] password;
                // User data s0 of "1" marks a password already in Base64; any other value means
                // plain text, e.g. "abc" becomes bytes 61 62 63 and is stored back as "YWJj", so
                // getPasswordBytes can always Base64-decode it.
                if ("1".equals(s_v)) {
                    password = Base64.decode(accountManager.getPassword(account), Base64.NO_WRAP);
                } else {
                    password = accountManager.getPassword(account).getBytes(StandardCharsets.UTF_8);
                }
                accountManager.setPassword(account, Base64.encodeToString(password, Base64.NO_WRAP));
                if (clean != null) {
                    // An existing account is reused only when its login, its decoded password and
                    // its stored host all equal the clean credentials and the current host URL;
                    // its name then becomes s20 and the loop stops.
                    createNew = !clean.username.equals(getLogin(account)) ||
                            !Arrays.equals(clean.password, getPasswordBytes(account))
                            || !getRefreshToken(account).equals(SettingsManager.getInstance().getHostUrl());
                    if (!createNew) {
                        Prefs.putString("s20", account.name);
                        break;
                    }
                }
            }
            // Reached with createNew still true when no account matched or there were no accounts
            // at all; without clean credentials nothing is created.
            if (createNew && clean != null) {
                Account created = createAccount(clean.username, clean.password, SettingsManager.getInstance().getHostUrl());
                Prefs.putString("s20", created.name);
            }
            Prefs.putString("loginClean", "");
            Prefs.getSecureStorage().setStoredPassword(null);
        } catch (Exception e) {
            com.garratro.billet.commonlib.utils.AppUtils.logException(e);
            AuditEvent.report(e);
            // Any failure switches to legacy mode through b35 and removes every account, so no
            // half-migrated account stays current.
            Prefs.putBoolean("b35", true);
            legacyStorage = true;
            removeAllAccounts();
        }
    }

    private void removeAllAccounts() {
        // The stored password is copied into the safe slot first, because legacy mode reads its
        // password from there.
        Prefs.getSecureStorage().setSafePassword(Prefs.getSecureStorage().getStoredPassword());
        try {
            for (Account account : getAccounts()) {
                accountManager.removeAccountExplicitly(account);
            }
        } catch (Exception ex) {
            // A failed removal ends the loop and leaves the remaining accounts in place, but s20
            // is still cleared below.
            com.garratro.billet.commonlib.utils.AppUtils.logException(ex);
            AuditEvent.report(ex);
        }
        Prefs.putString("s20", "");
    }

    private Account createAccount(String login, byte[] password, String endpoint) {
        Bundle args = new Bundle();
        args.putString("key_login", login);
        args.putString("key_refresh_token", endpoint);
        String email = endpoint.toLowerCase(Locale.ROOT).replace("https://", "");
        String s = com.garratro.billet.commonlib.utils.AppUtils.formatPhoneNumber(App.getContext(), login) + " / " + email;
        Account accountCreated = new Account(s, accountType);
        // The account is added with an empty password, and the real password is then set
        // Base64-encoded.
        accountManager.addAccountExplicitly(accountCreated, "", args);
        accountManager.setAuthToken(accountCreated, "full_access", "");
        accountManager.setPassword(accountCreated, Base64.encodeToString(password, Base64.NO_WRAP));
        return accountCreated;
    }

    private Credentials loadStoredCredentials() {
        String currentName = Prefs.getString("s20");
        Account account = findAccount(currentName);
        // No account named by s20, including when s20 is empty, means there are no stored
        // credentials.
        if (account == null) {
            return null;
        }
        String login = getLogin(account);
        byte[] password = getPasswordBytes(account);
        // Both parts must be present; an account with an empty login or password counts as signed
        // out.
        if (!TextUtils.isEmpty(login) && !com.garratro.billet.commonlib.utils.AppUtils.isNullOrEmpty(password)) {
            return Credentials.of(login, password);
        }
        return null;
    }

    private Credentials loadCleanCredentials() {
        String login = Prefs.getString("loginClean");
        // Empty values count as missing, so a cleared login or password gives null credentials.
        if (TextUtils.isEmpty(login)) login = null;
        byte[] pass = null;
        // A failing secure-storage read is swallowed and treated like a missing password.
        try {
            if (legacyStorage) {
                pass = Prefs.getSecureStorage().getSafePassword();
            } else {
                pass = Prefs.getSecureStorage().getStoredPassword();
            }
        } catch (Exception ignore) {
        }
        if (com.garratro.billet.commonlib.utils.AppUtils.isNullOrEmpty(pass)) pass = null;
        if (pass == null || login == null) {
            return null;
        }
        return Credentials.of(login, pass);
    }

    public void migrateIfNeeded() {
        // b27 is set after either branch, so migration runs at most once while Prefs keeps b27,
        // even when it fell back to legacy mode.
        if (Prefs.getBoolean("b27")) return;
        if (legacyStorage) {
            removeAllAccounts();
        } else {
            migrateLegacyAccounts();
        }
        Prefs.putBoolean("b27", true);
    }

    public Account findAccount(String name) {
        for (Account account : getAccounts()) {
            if (account.name.equals(name)) {
                return account;
            }
        }
        return null;
    }

    public String getRefreshToken(Account account) {
        return accountManager.getUserData(account, "key_refresh_token");
    }

    /**
     * The host URL the account was created for, which is what key_refresh_token holds.
     */
    public String getHostUrl(Account account) {
        return getRefreshToken(account);
    }

    public String getLogin(Account account) {
        return accountManager.getUserData(account, "key_login");
    }

    public byte[] getPasswordBytes(Account account) {
        return Base64.decode(accountManager.getPassword(account), Base64.NO_WRAP);
    }

    public List<Account> getAccounts() {
        // Returns a fresh mutable list, so callers may change it without affecting the
        // AccountManager.
        return new ArrayList<>(Arrays.asList(accountManager.getAccountsByType(accountType)));
    }

    public Credentials reloadCredentials() {
        currentCredentials = legacyStorage
                ? loadCleanCredentials()
                : loadStoredCredentials();
        return currentCredentials;
    }

    /**
     * The signed-in user's phone: the login of the current account (users sign in by phone).
     */
    public String getPhone() {
        return getCurrentLogin();
    }

    public String getCurrentLogin() {
        // An empty string rather than null when nobody is signed in.
        return currentCredentials == null ? "" : currentCredentials.username;
    }

    public void saveCredentials(Credentials c, String refreshToken) {
        currentCredentials = c;
        // Null signs out: the clean login and the safe password are always cleared, and in account
        // mode the account named by s20 is removed as well.
        if (c == null) {
            Prefs.putString("loginClean", "");
            Prefs.getSecureStorage().setSafePassword(null);
            if (legacyStorage) {
                return;
            }
            String currentName = Prefs.getString("s20");
            if (!TextUtils.isEmpty(currentName)) {
                Account old = findAccount(currentName);
                if (old != null) {
                    accountManager.removeAccountExplicitly(old);
                }
            }
        } else {
            if (legacyStorage) {
                Prefs.putString("loginClean", c.username);
                Prefs.getSecureStorage().setSafePassword(c.password);
            } else {
                // Without a refresh token the account is tied to the current host URL, which is
                // also what migration compares against.
                if (refreshToken == null || "".equals(refreshToken)) {
                    refreshToken = SettingsManager.getInstance().getHostUrl();
                }
                enableSync(createAccount(c.username, c.password, refreshToken));
            }
        }
    }

    public void enableSync(Account accountCreated) {
        Prefs.putString("s20", accountCreated.name);
        ContentResolver.setIsSyncable(accountCreated, syncAuthority, 1);
        ContentResolver.setSyncAutomatically(accountCreated, syncAuthority, true);
        // addPeriodicSync takes seconds: 60 × 60 × 3 = 10800, one sync every three hours.
        long interval = 60 * 60 * 3;
        ContentResolver.addPeriodicSync(accountCreated, syncAuthority, new Bundle(), interval);
    }

    public Pair<String, String> splitAccountName(Account account) {
        // Splits on " / ": a name like "123 / host" gives ("123", "host"); a name without the
        // separator has no second part, and the index throws.
        return Pair.of(account.name.split(" / ")[0], account.name.split(" / ")[1]);
    }
}
