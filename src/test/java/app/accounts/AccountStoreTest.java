/*
 * Tests under Robolectric how AccountStore moves a login kept in Prefs and a password kept in the
 * secure storage into an Android account. A first migration creates one account, records its name
 * under "s20" and blanks the legacy login; a second run adds nothing. An existing account with the
 * matching name is reused and its plain password re-encoded. A migration that fails leaves the
 * legacy credentials in use. Saving null credentials removes the account, also with "b21" set.
 * Each test selects the same city first, and the expected account name and stored URL follow from
 * the server it selects.
 */
package app.accounts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import com.garratro.billet.commonlib.ResourceIds2;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.Credentials;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import prefs.Prefs;

/** Credentials kept in Prefs by older versions move into an Android account once. */
@RunWith(RobolectricTestRunner.class)
public class AccountStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Compared by content with assertArrayEquals, since the store hands back new byte arrays.
     */
    private final byte[] password = "Secret#2024".getBytes(StandardCharsets.UTF_8);

    @Before
    public void selectCity() {
        // The expected account name and the stored URL depend on the selected server, so every
        // test sets the same city first.
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
    }

    @Test
    public void legacyCredentialsMoveIntoAnAccountOnce() {
        Prefs.putString("loginClean", "966500000001");
        Prefs.getSecureStorage().setStoredPassword(password);

        AccountStore store = new AccountStore(context);
        store.migrateIfNeeded();

        // The migration records the account name in Prefs under "s20", and the lookup goes through
        // it.
        Account account = store.findAccount(Prefs.getString("s20"));
        assertNotNull(account);
        assertEquals("966500000001", store.getLogin(account));
        assertArrayEquals(password, store.getPasswordBytes(account));
        assertEquals("http://localhost:18080", store.getRefreshToken(account));
        // The legacy login is blanked once it has moved into the account.
        assertEquals("", Prefs.getString("loginClean"));
        Credentials credentials = store.reloadCredentials();
        assertEquals("966500000001", credentials.username);

        // A new legacy login on a second call still leaves a single account, so the migration does
        // not run again.
        Prefs.putString("loginClean", "someone-else");
        store.migrateIfNeeded();
        assertEquals(1, store.getAccounts().size());
    }

    @Test
    public void matchingAccountWithPlainPasswordIsReencodedAndReused() {
        AccountManager manager = AccountManager.get(context);
        // The name uses the same "login / host:port" form the migration produces, so this account
        // is the one it finds and reuses.
        Account existing = new Account("966500000001 / localhost:18080", context.getString(ResourceIds2.accountType));
        // The password is stored as plain text here. After migration it is expected as the Base64
        // (NO_WRAP) text of the password bytes.
        manager.addAccountExplicitly(existing, "Secret#2024", null);
        manager.setUserData(existing, "key_login", "966500000001");
        manager.setUserData(existing, "key_refresh_token", "http://localhost:18080");
        Prefs.putString("loginClean", "966500000001");
        Prefs.getSecureStorage().setStoredPassword(password);

        AccountStore store = new AccountStore(context);
        store.migrateIfNeeded();

        assertEquals(1, store.getAccounts().size());
        assertEquals(existing.name, Prefs.getString("s20"));
        assertEquals(Base64.encodeToString(password, Base64.NO_WRAP), manager.getPassword(existing));
    }

    @Test
    public void aMigrationThatFailsKeepsTheLegacyCredentials() {
        // An account left without a password makes the migration fail partway.
        AccountManager.get(context).addAccountExplicitly(
                new Account("966500000002 / localhost:18080", context.getString(ResourceIds2.accountType)), null, null);
        Prefs.putString("loginClean", "966500000001");
        Prefs.getSecureStorage().setStoredPassword(password);

        AccountStore store = new AccountStore(context);
        store.migrateIfNeeded();

        // After the failure no account is reported, and reloadCredentials still returns the login
        // and password from the legacy storage.
        assertEquals(0, store.getAccounts().size());
        Credentials credentials = store.reloadCredentials();
        assertEquals("966500000001", credentials.username);
        assertArrayEquals(password, credentials.password);
    }

    @Test
    public void signingOutRemovesTheCurrentAccount() {
        AccountStore store = new AccountStore(context);
        store.saveCredentials(Credentials.of("966500000001", password), null);
        assertEquals(1, store.getAccounts().size());
        // Saving null credentials signs out: the account count drops to 0 and nothing is reloaded.
        store.saveCredentials(null, null);
        assertEquals(0, store.getAccounts().size());
        assertNull(store.reloadCredentials());

        // also where b21 forces account mode
        Prefs.putBoolean("b21", true);
        // A fresh store is built after setting "b21" so the flag is read. A third store then
        // checks that nothing survives the sign-out.
        store = new AccountStore(context);
        store.saveCredentials(Credentials.of("966500000001", password), null);
        store.saveCredentials(null, null);
        assertNull(new AccountStore(context).reloadCredentials());
    }
}
