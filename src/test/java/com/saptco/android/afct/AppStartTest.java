package com.saptco.android.afct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.model.settings.SettingsManager;
import com.garratro.billet.commonlib.transport.retrofit.RetrofitClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application as the manifest names it: store, settings and the server from settings. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationOpensStoreLoadsSettingsAndReachesServerFromSettings() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertNotNull(App.getBoxStore());
        assertNotNull(App.getRequestQueue());
        assertTrue(SettingsManager.isInitialized());

        TestSupport.server();
        SettingsManager.getInstance().selectCity("SA", "Riyadh");
        assertEquals("http://localhost:18080", SettingsManager.getInstance().getHostUrl());
        // issueTokens gives the access token and then the refresh token; only the access token is
        // needed for this call.
        App.setAccessToken(TestSupport.server().state.issueTokens(TestSupport.USER)[0]);

        Object[] outcome = TestSupport.<UserProfile>await(cb -> RetrofitClient.getInstance().getUserProfile(cb));
        assertNull(TestSupport.error(outcome));
        assertEquals("Sara", ((UserProfile) outcome[0]).firstName);
    }
}
