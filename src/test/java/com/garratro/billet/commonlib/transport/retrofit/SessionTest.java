package com.garratro.billet.commonlib.transport.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.common.AccountRaw;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.utils.Credentials;
import com.saptco.android.afct.TestSupport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.accounts.AccountStore;
import prefs.Prefs;
import stub.server.StubServer;

/** Session: tokens from sign-in, a 401 refreshes or signs in again, an ended session is reported. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void signIn() throws Exception {
        server = TestSupport.freshServer();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        AtomicReference<UserApiClient.AuthResult> result = new AtomicReference<>();
        UserApiClient.fromSettings().loginWithPassword(TestSupport.USER, TestSupport.PASSWORD.getBytes(StandardCharsets.UTF_8), result::set);
        // The login result arrives through a callback, so the main looper is run until it is set.
        TestSupport.waitFor(() -> result.get() != null);
        assertNull(result.get().error);
        App.setAccessToken(result.get().accessToken);
        Prefs.putString("s26", result.get().refreshToken);
        // The stored credentials are what lets the client sign in again when the refresh also
        // fails.
        new AccountStore(context).saveCredentials(Credentials.of(TestSupport.USER, TestSupport.PASSWORD.getBytes(StandardCharsets.UTF_8)), null);
    }

    @Test
    public void wrongPasswordIsRefusedAsBadPassword() throws Exception {
        AtomicReference<UserApiClient.AuthResult> result = new AtomicReference<>();
        UserApiClient.fromSettings().loginWithPassword(TestSupport.USER, "wrong".getBytes(StandardCharsets.UTF_8), result::set);
        TestSupport.waitFor(() -> result.get() != null);
        assertTrue(result.get().error.isBadPassword());
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallGoesThrough() throws Exception {
        String before = App.getAccessToken();
        server.state.expireAccessTokens(TestSupport.USER);
        Object[] outcome = TestSupport.<List<AccountRaw>>await(cb -> RetrofitClient.getInstance().getAccounts(cb));
        assertNull(TestSupport.error(outcome));
        // The call succeeding while the access token changes shows that a refresh happened and the
        // call went through with the new token.
        assertNotEquals(before, App.getAccessToken());
    }

    @Test
    public void failedRefreshSignsInAgainWithStoredCredentials() throws Exception {
        server.state.expireAccessTokens(TestSupport.USER);
        server.state.expireRefreshTokens(TestSupport.USER);
        Object[] outcome = TestSupport.<List<AccountRaw>>await(cb -> RetrofitClient.getInstance().getAccounts(cb));
        // With both tokens expired, success here relies on signing in again with the stored
        // credentials.
        assertNull(TestSupport.error(outcome));
    }

    @Test
    public void endedSessionIsReportedAsExpired() throws Exception {
        ExpiredEvents subscriber = new ExpiredEvents();
        EventBus.getDefault().register(subscriber);
        try {
            server.state.endSessions(TestSupport.USER);
            Object[] outcome = TestSupport.<List<AccountRaw>>await(cb -> RetrofitClient.getInstance().getAccounts(cb));
            assertEquals(401, TestSupport.error(outcome).code);
            // Exactly one session-expired event is expected for the failed call.
            assertEquals(1, subscriber.count.get());
        } finally {
            // Unregistering in finally keeps the subscriber off the default bus for later tests,
            // even when an assertion fails.
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /** Counts the session-expired events RetrofitClient posts. */
    public static class ExpiredEvents {
        /**
         * Atomic because EventBus may deliver on the thread that posts, which need not be the
         * test's.
         */
        final java.util.concurrent.atomic.AtomicInteger count = new java.util.concurrent.atomic.AtomicInteger();

        @Subscribe
        public void onExpired(IntParcelable event) {
            count.incrementAndGet();
        }
    }

    @Test
    public void authenticatorGivesATokenForTheStoredAccount() throws Exception {
        AccountStore store = new AccountStore(context);
        Account account = store.findAccount(Prefs.getString("s20"));
        // Only the account and the token type are given; the answer must hold a token under
        // KEY_AUTHTOKEN.
        Bundle answer = new AuthAccountAuthenticator(context).getAuthToken(null, account, "full_access", null);
        assertNotNull(answer.getString(AccountManager.KEY_AUTHTOKEN));
    }
}
